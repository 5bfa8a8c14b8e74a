/*
 * Draws five translucent grey squares that rise from below the view's bottom edge to above its
 * top, then start again at new random columns and sizes. The first onDraw call sets the start
 * positions and starts a background thread that moves the five vertical offsets held in the inner
 * Rects object every few milliseconds. onDraw reads those offsets and the column fields, then
 * calls invalidate so that it runs again on the next frame. The thread keeps running until
 * animLoop is set to false.
 */
package com.mp.vago.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.Random;

public class MyAnimation extends View {
	/**
	 * Copied from getWidth and getHeight on each draw; the animation thread reads them for its
	 * reset bound and its column range.
	 */
	private int width=0,height=0;
	private Random random = new Random();
	/**
	 * False until the first draw, so the start positions are set and the thread is started once
	 * per instance.
	 */
	private boolean state  = false;
	/**
	 * Per-step increments in pixels: each square rises at its own speed, and all five drop to
	 * speedSlow once their offset passes minHeight.
	 */
	private float speedSlow = (float) 0.6,speedMedium = (float) 0.8,speedFast = (float) 0.9,speedFaster = 1,speedFastest = (float) 1.1,speedMax = (float) 1.1;
	private Rects bars;
	private int[]colors = {Color.parseColor("#f0444444"),Color.parseColor("#80444444"),Color.parseColor("#40444444")};

	/**
	 * sizeSet is 0 to 4 and picks which square is drawn at 80 pixels; it is chosen again at random
	 * on each reset.
	 */
	private int sizeSet = random.nextInt(5),minHeight = 0;
	private int barX1,barX2,barX3,barX4,barX5;

	/**
	 * Volatile so that a false written from the UI thread is seen by the animation thread, which
	 * then leaves its loop.
	 */
	public volatile boolean animLoop = true;

	public MyAnimation(Context context) {
		super(context);
	}

	public MyAnimation(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyAnimation(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		width = getWidth();
		height = getHeight();
		// Offsets above height-50 mean the top edge (height minus offset) is less than 50 pixels
		// from the top of the view, where the squares slow down.
		minHeight = height - 50;
		Paint paint = new Paint();
		paint.reset();
		paint.setColor(Color.parseColor("#60444444"));
		Paint paint2 = new Paint();
		paint2.reset();
		paint2.setColor(Color.parseColor("#40444444"));
		Paint paint3 = new Paint();
		paint3.reset();
		paint3.setColor(Color.parseColor("#20444444"));
		if(state==false){
			state = true;
			bars = new Rects();
			// Offsets start between -600 and -301, so each top edge begins 301 to 600 pixels below
			// the bottom of the view.
			bars.setY(random.nextInt(300)-600);
			bars.setY2(random.nextInt(300)-600);
			bars.setY3(random.nextInt(300)-600);
			bars.setY4(random.nextInt(300)-600);
			bars.setY5(random.nextInt(300)-600);
			// Columns fall between 1 and width-10; nextInt needs width-10 above zero, so the view
			// must be wider than 10 pixels at its first draw.
			barX1 = random.nextInt(width-10)+1;
			barX2 = random.nextInt(width-10)+1;
			barX3 = random.nextInt(width-10)+1;
			barX4 = random.nextInt(width-10)+1;
			barX5 = random.nextInt(width-10)+1;
			new Thread(){
				@Override
				public void run() {
					while(animLoop){
						try {
							// The 3 ms sleep sets the step rate; an interrupt is only logged and
							// the loop goes on.
							Thread.sleep(3);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						// Only the first square's offset decides the reset, and all five restart
						// together once its top is more than 300 pixels above the view. Example
						// with height 800: a square starting at -450 rises by 0.8 per step and
						// reaches 750 after 1500 steps, then rises by 0.6 until it passes 1100,
						// about 584 more steps.
						if(bars.getY()>(height+300)){
							bars.setY(random.nextInt(300)-600);
							bars.setY2(random.nextInt(300)-600);
							bars.setY3(random.nextInt(300)-600);
							bars.setY4(random.nextInt(300)-600);
							bars.setY5(random.nextInt(300)-600);
							barX1 = random.nextInt(width-10)+1;
							barX2 = random.nextInt(width-10)+1;
							barX3 = random.nextInt(width-10)+1;
							barX4 = random.nextInt(width-10)+1;
							barX5 = random.nextInt(width-10)+1;
							sizeSet = random.nextInt(5);
						}else{
							// The offset only grows, so the square's top edge (height minus
							// offset) moves up the screen.
							if(bars.getY()>minHeight){
								bars.setY(bars.getY()+speedSlow);
							}else{ 
								bars.setY(bars.getY()+speedMedium);
							}
							if(bars.getY2()>minHeight){
								bars.setY2(bars.getY2()+speedSlow);
							}else{
								bars.setY2(bars.getY2()+speedFast);
							}
							if(bars.getY3()>minHeight){
								bars.setY3(bars.getY3()+speedSlow);
							}else{
								bars.setY3(bars.getY3()+speedFaster);
							}
							if(bars.getY4()>minHeight){
								bars.setY4(bars.getY4()+speedSlow);
							}else{
								bars.setY4(bars.getY4()+speedFastest);
							}
							if(bars.getY5()>minHeight){
								bars.setY5(bars.getY5()+speedSlow);
							}else{
								bars.setY5(bars.getY5()+speedMax);
							}
						}
					}
				};
			}.start();
		}
		// sizeSet picks which square gets the 80-pixel size; every case uses the same paints, so
		// only the sizes change.
		if(sizeSet==0){
			// Each rectangle is a square: the left edge is its column, the top edge is height
			// minus offset, and both right and bottom add the chosen size.
			canvas.drawRect(barX1, height-bars.getY() , barX1+80 , height+80-bars.getY(), paint);
			canvas.drawRect(barX2, height-bars.getY2() , barX2+50 , height+50-bars.getY2(), paint2);
			canvas.drawRect(barX3, height-bars.getY3() , barX3+60 , height+60-bars.getY3(), paint3);
			canvas.drawRect(barX4, height-bars.getY4() , barX4+70 , height+70-bars.getY4(), paint2);
			canvas.drawRect(barX5, height-bars.getY5() , barX5+40 , height+40-bars.getY5(), paint3);
		}else if(sizeSet == 1){
			canvas.drawRect(barX1, height-bars.getY() , barX1+40 , height+40-bars.getY(), paint);
			canvas.drawRect(barX2, height-bars.getY2() , barX2+80 , height+80-bars.getY2(), paint2);
			canvas.drawRect(barX3, height-bars.getY3() , barX3+60 , height+60-bars.getY3(), paint3);
			canvas.drawRect(barX4, height-bars.getY4() , barX4+70 , height+70-bars.getY4(), paint2);
			canvas.drawRect(barX5, height-bars.getY5() , barX5+50 , height+50-bars.getY5(), paint3);
		}else if(sizeSet == 2){
			canvas.drawRect(barX1, height-bars.getY() , barX1+40 , height+40-bars.getY(), paint);
			canvas.drawRect(barX2, height-bars.getY2() , barX2+50 , height+50-bars.getY2(), paint2);
			canvas.drawRect(barX3, height-bars.getY3() , barX3+80 , height+80-bars.getY3(), paint3);
			canvas.drawRect(barX4, height-bars.getY4() , barX4+70 , height+70-bars.getY4(), paint2);
			canvas.drawRect(barX5, height-bars.getY5() , barX5+60 , height+60-bars.getY5(), paint3);
		}else if(sizeSet == 3){
			canvas.drawRect(barX1, height-bars.getY() , barX1+40 , height+40-bars.getY(), paint);
			canvas.drawRect(barX2, height-bars.getY2() , barX2+50 , height+50-bars.getY2(), paint2);
			canvas.drawRect(barX3, height-bars.getY3() , barX3+60 , height+60-bars.getY3(), paint3);
			canvas.drawRect(barX4, height-bars.getY4() , barX4+80 , height+80-bars.getY4(), paint2);
			canvas.drawRect(barX5, height-bars.getY5() , barX5+70 , height+70-bars.getY5(), paint3);
		}else if(sizeSet == 4){
			canvas.drawRect(barX1, height-bars.getY() , barX1+40 , height+40-bars.getY(), paint);
			canvas.drawRect(barX2, height-bars.getY2() , barX2+50 , height+50-bars.getY2(), paint2);
			canvas.drawRect(barX3, height-bars.getY3() , barX3+60 , height+60-bars.getY3(), paint3);
			canvas.drawRect(barX4, height-bars.getY4() , barX4+70 , height+70-bars.getY4(), paint2);
			canvas.drawRect(barX5, height-bars.getY5() , barX5+80 , height+80-bars.getY5(), paint3);
		}
		
		// Asks for another draw straight away, so the view is redrawn every frame with the
		// thread's latest offsets.
		invalidate();
	}
	
	
	/**
	 * Holds the five squares' vertical offsets in pixels; the animation thread writes them and
	 * onDraw reads them.
	 */
	private class Rects {
		float y,y2,y3,y4,y5;
		public float getY() {
			return y;
		}
		public void setY(float y) {
			this.y = y;
		}
		public float getY2() {
			return y2;
		}
		public void setY2(float y2) {
			this.y2 = y2;
		}
		public void setY3(float y3) {
			this.y3 = y3;
		}
		public float getY3() {
			return y3;
		}
		public void setY4(float y4) {
			this.y4 = y4;
		}
		public float getY4() {
			return y4;
		}
		public void setY5(float y5) {
			this.y5 = y5;
		}
		public float getY5() {
			return y5;
		}
	}

	
}
