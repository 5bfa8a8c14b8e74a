/*
 * Shows a left-side menu overlay that animates in when it opens and animates out before it leaves.
 * initAttr runs once from onCreate: it finds the views and reads the intent extras and the
 * "editpermit" preference. It then starts the entry animations and wires the same exit sequence to
 * five menu items, the outer area, the central menu panel and the Back key. The exit fades the
 * central menu out and shows the second menu layer. When a chosen exit animation ends, a listener
 * either opens the matching screen and finishes, or simply finishes. onResume and onPause report
 * the screen's visible period to Umeng analytics.
 */
package com.mp.vago;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.umeng.analytics.MobclickAgent;

public class IndexLeft extends Activity{
	
	private RelativeLayout index_left_outside;
	/**
	 * Central menu panel: every exit sequence fades it with alpha_have_none and sets it GONE when
	 * the fade ends; it is also a tap target that closes the overlay.
	 */
	private RelativeLayout index_left_menu;
	/**
	 * Badge for unread notices, shown or hidden from the countnewnotice extra and hidden again
	 * just before the Notice screen opens.
	 */
	private ImageView index_left_notice_new;
	/**
	 * Horizontal line images that get their movement animations once, during entry.
	 */
	private ImageView index_left_line1;
	private ImageView index_left_line2;
	private ImageView index_left_set;
	private ImageView index_left_myschool;
	private ImageView index_left_my;
	private RelativeLayout index_left_notice;
	private ImageView index_left_write;
	/**
	 * Second menu layer: each exit path makes it VISIBLE before the central menu starts to fade,
	 * so it is already on screen while the fade runs.
	 */
	private LinearLayout index_left_menu2;
	/**
	 * Line images animated only as part of the exit sequence, paired with index_left_line23.
	 */
	private ImageView index_left_line21;
	private ImageView index_left_line23;
	
	/**
	 * These initial values only last until initAttr overwrites them with the intent extras, which
	 * are null when an extra is absent.
	 */
	private String countnewnotice="0";
	/**
	 * Map centre coordinates, kept as strings and passed unchanged to Write when the write item is
	 * used.
	 */
	private String centerlongitude="";
	private String centerlatitude="";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.index_left);
		// Sets the transition used as this activity arrives; each finish below sets its own alpha
		// pair for leaving.
		overridePendingTransition(R.anim.alpha_none_have, R.anim.alpha_have_have);
		// Must run after setContentView, because the findViewById calls inside it only find views
		// once the layout is inflated.
		initAttr();
	}

	/**
	 * 初始化页面控件
	 */
	private void initAttr(){
		index_left_outside=(RelativeLayout)findViewById(R.id.index_left_outside);
		index_left_menu=(RelativeLayout)findViewById(R.id.index_left_menu);
		index_left_notice_new=(ImageView)findViewById(R.id.index_left_notice_new);
		index_left_line1=(ImageView)findViewById(R.id.index_left_line1);
		index_left_line2=(ImageView)findViewById(R.id.index_left_line2);
		index_left_set=(ImageView)findViewById(R.id.index_left_set);
		index_left_myschool=(ImageView)findViewById(R.id.index_left_myschool);
		index_left_my=(ImageView)findViewById(R.id.index_left_my);
		index_left_notice=(RelativeLayout)findViewById(R.id.index_left_notice);
		index_left_write=(ImageView)findViewById(R.id.index_left_write);
		index_left_menu2=(LinearLayout)findViewById(R.id.index_left_menu2);
		index_left_line21=(ImageView)findViewById(R.id.index_left_line21);
		index_left_line23=(ImageView)findViewById(R.id.index_left_line23);
		
		// Reads a private preference file; the "" default means a missing key leaves the school
		// item as the layout declares it.
		SharedPreferences editpermit=getSharedPreferences("editpermit", MODE_PRIVATE);
        String state=editpermit.getString("state", "");
        // Only the exact string "1" makes the school item visible; any other value, including the
        // empty default, skips this branch.
        if(state.equals("1")){
        	index_left_myschool.setVisibility(View.VISIBLE);
        }
		
        // The launching intent must carry countnewnotice, because equals is called on the value
        // with no null check.
        countnewnotice=getIntent().getStringExtra("countnewnotice");
        centerlongitude=getIntent().getStringExtra("centerlongitude");
        centerlatitude=getIntent().getStringExtra("centerlatitude");
        
		// Any value other than the string "0" counts as unread. For example, "3" shows the badge,
		// while "0" hides it with GONE so it takes no layout space.
		if(!countnewnotice.equals("0")){
			index_left_notice_new.setVisibility(View.VISIBLE);
		}else{
			index_left_notice_new.setVisibility(View.GONE);
		}
		
		//横线移动;
    	Animation anim_left_line1 = AnimationUtils.loadAnimation(this, R.anim.index_left_line1);
		// Entry animations start once, from onCreate; the exit code later replaces each of these
		// views' animations with its own exit animation.
		index_left_line1.startAnimation(anim_left_line1);
		Animation anim_left_line2 = AnimationUtils.loadAnimation(this, R.anim.index_left_line2);
		index_left_line2.startAnimation(anim_left_line2);
		//入场动画;
		Animation anim_left_myschool = AnimationUtils.loadAnimation(this, R.anim.index_left_myschool);
		index_left_myschool.startAnimation(anim_left_myschool);
		Animation anim_left_set = AnimationUtils.loadAnimation(this, R.anim.index_left_set);
		index_left_set.startAnimation(anim_left_set);
		Animation anim_left_my = AnimationUtils.loadAnimation(this, R.anim.index_left_my);
		index_left_my.startAnimation(anim_left_my);
		Animation anim_left_notice = AnimationUtils.loadAnimation(this, R.anim.index_left_notice);
		index_left_notice.startAnimation(anim_left_notice);
		Animation anim_left_write = AnimationUtils.loadAnimation(this, R.anim.index_left_write);
		index_left_write.startAnimation(anim_left_write);
		
		//我的学校;
		index_left_myschool.setOnClickListener(new OnClickListener() {
			// Runs the shared exit sequence, then opens AddAddr once the notice item's exit
			// animation has finished.
			public void onClick(View arg0) {
				//二级菜单;
				index_left_menu2.setVisibility(View.VISIBLE);
				// A fresh Animation is loaded on every tap, so the listener attached below belongs
				// only to this run of the sequence.
				Animation anim_left_menu22 = AnimationUtils.loadAnimation(IndexLeft.this, R.anim.alpha_have_none);
				index_left_menu.startAnimation(anim_left_menu22);
				// The listener can be attached after startAnimation because the animation only
				// advances on later draw passes on the UI thread, so onAnimationEnd still fires.
				// Setting GONE afterwards keeps the panel hidden and stops it from taking taps.
				anim_left_menu22.setAnimationListener(new AnimationListener(){
	                public void onAnimationEnd(Animation arg0) {
	                	index_left_menu.setVisibility(View.GONE);
	                }
					public void onAnimationRepeat(Animation arg0) {}
					public void onAnimationStart(Animation arg0) {}
	            });
				//横线移动;
		    	Animation anim_left_line21 = AnimationUtils.loadAnimation(IndexLeft.this, R.anim.index_left_line21);
		    	Animation anim_left_line23 = AnimationUtils.loadAnimation(IndexLeft.this, R.anim.index_left_line23);
				// The two exit lines start together in the same pass, so both move in step with
				// the item exits below.
				index_left_line21.startAnimation(anim_left_line21);
				index_left_line23.startAnimation(anim_left_line23);
				//退场动画;
				Animation anim_left_myschool2 = AnimationUtils.loadAnimation(IndexLeft.this, R.anim.index_left_myschool2);
				// Each item gets its own exit animation, but only one of them (notice2 here) has a
				// listener, so that animation alone sets when navigation happens.
				index_left_myschool.startAnimation(anim_left_myschool2);
				Animation anim_left_set2 = AnimationUtils.loadAnimation(IndexLeft.this, R.anim.index_left_set2);
				index_left_set.startAnimation(anim_left_set2);
				Animation anim_left_my2 = AnimationUtils.loadAnimation(IndexLeft.this, R.anim.index_left_my2);
				index_left_my.startAnimation(anim_left_my2);
				Animation anim_left_notice2 = AnimationUtils.loadAnimation(IndexLeft.this, R.anim.index_left_notice2);
				index_left_notice.startAnimation(anim_left_notice2);
				Animation anim_left_write2 = AnimationUtils.loadAnimation(IndexLeft.this, R.anim.index_left_write2);
				index_left_write.startAnimation(anim_left_write2);
				
				// Navigation waits for the notice item's exit to end; if that animation's duration
				// changes, the moment the next screen appears changes with it.
				anim_left_notice2.setAnimationListener(new AnimationListener(){
	                public void onAnimationEnd(Animation arg0) {
	            		// The next screen starts before this one finishes, and
	            		// overridePendingTransition is called straight after finish so that
	            		// leaving uses the alpha_have_have and alpha_have_none fades.
	            		startActivity(new Intent(IndexLeft.this,AddAddr.class));
	        			finish();
	        			overridePendingTransition(R.anim.alpha_have_have, R.anim.alpha_have_none);
	                }
					public void onAnimationRepeat(Animation arg0) {}
					public void onAnimationStart(Animation arg0) {}
	            });
			}
		});
		//设置;
		index_left_set.setOnClickListener(new OnClickListener() {
			// Same exit sequence as the school item; only the destination differs, opening Set.
			public void onClick(View arg0) {
				//二级菜单;
				index_left_menu2.setVisibility(View.VISIBLE);
				Animation anim_left_menu22 = AnimationUtils.loadAnimation(IndexLeft.this, R.anim.alpha_have_none);
				index_left_menu.startAnimation(anim_left_menu22);
				anim_left_menu22.setAnimationListener(new AnimationListener(){
	                public void onAnimationEnd(Animation arg0) {
	                	index_left_menu.setVisibility(View.GONE);
	                }
					public void onAnimationRepeat(Animation arg0) {}
					public void onAnimationStart(Animation arg0) {}
	            });
				//横线移动;
		    	Animation anim_left_line21 = AnimationUtils.loadAnimation(IndexLeft.this, R.anim.index_left_line21);
		    	Animation anim_left_line23 = AnimationUtils.loadAnimation(IndexLeft.this, R.anim.index_left_line23);
				index_left_line21.startAnimation(anim_left_line21);
				index_left_line23.startAnimation(anim_left_line23);
				//退场动画;
				Animation anim_left_myschool2 = AnimationUtils.loadAnimation(IndexLeft.this, R.anim.index_left_myschool2);
				index_left_myschool.startAnimation(anim_left_myschool2);
				Animation anim_left_set2 = AnimationUtils.loadAnimation(IndexLeft.this, R.anim.index_left_set2);
				index_left_set.startAnimation(anim_left_set2);
				Animation anim_left_my2 = AnimationUtils.loadAnimation(IndexLeft.this, R.anim.index_left_my2);
				index_left_my.startAnimation(anim_left_my2);
				Animation anim_left_notice2 = AnimationUtils.loadAnimation(IndexLeft.this, R.anim.index_left_notice2);
				index_left_notice.startAnimation(anim_left_notice2);
				Animation anim_left_write2 = AnimationUtils.loadAnimation(IndexLeft.this, R.anim.index_left_write2);
				index_left_write.startAnimation(anim_left_write2);
				
				anim_left_notice2.setAnimationListener(new AnimationListener(){
	                public void onAnimationEnd(Animation arg0) {
	            		// Opened with no extras once the notice exit animation has ended.
	            		Intent intent=new Intent(IndexLeft.this,Set.class);
	        			startActivity(intent);
	        			finish();
	        			overridePendingTransition(R.anim.alpha_have_have, R.anim.alpha_have_none);
	                }
					public void onAnimationRepeat(Animation arg0) {}
					public void onAnimationStart(Animation arg0) {}
	            });
			}
		});
		//我的;
		index_left_my.setOnClickListener(new OnClickListener() {
			// Same exit sequence again, opening My when the notice item's exit animation ends.
			public void onClick(View arg0) {
				//二级菜单;
				index_left_menu2.setVisibility(View.VISIBLE);
				Animation anim_left_menu22 = AnimationUtils.loadAnimation(IndexLeft.this, R.anim.alpha_have_none);
				index_left_menu.startAnimation(anim_left_menu22);
				anim_left_menu22.setAnimationListener(new AnimationListener(){
	                public void onAnimationEnd(Animation arg0) {
	                	index_left_menu.setVisibility(View.GONE);
	                }
					public void onAnimationRepeat(Animation arg0) {}
					public void onAnimationStart(Animation arg0) {}
	            });
				//横线移动;
		    	Animation anim_left_line21 = AnimationUtils.loadAnimation(IndexLeft.this, R.anim.index_left_line21);
		    	Animation anim_left_line23 = AnimationUtils.loadAnimation(IndexLeft.this, R.anim.index_left_line23);
				index_left_line21.startAnimation(anim_left_line21);
				index_left_line23.startAnimation(anim_left_line23);
				//退场动画;
				Animation anim_left_myschool2 = AnimationUtils.loadAnimation(IndexLeft.this, R.anim.index_left_myschool2);
				index_left_myschool.startAnimation(anim_left_myschool2);
				Animation anim_left_set2 = AnimationUtils.loadAnimation(IndexLeft.this, R.anim.index_left_set2);
				index_left_set.startAnimation(anim_left_set2);
				Animation anim_left_my2 = AnimationUtils.loadAnimation(IndexLeft.this, R.anim.index_left_my2);
				index_left_my.startAnimation(anim_left_my2);
				Animation anim_left_notice2 = AnimationUtils.loadAnimation(IndexLeft.this, R.anim.index_left_notice2);
				index_left_notice.startAnimation(anim_left_notice2);
				Animation anim_left_write2 = AnimationUtils.loadAnimation(IndexLeft.this, R.anim.index_left_write2);
				index_left_write.startAnimation(anim_left_write2);
				
				anim_left_notice2.setAnimationListener(new AnimationListener(){
	                public void onAnimationEnd(Animation arg0) {
	                    Intent intent=new Intent(IndexLeft.this,My.class);
	        			startActivity(intent);
	        			finish();
	        			overridePendingTransition(R.anim.alpha_have_have, R.anim.alpha_have_none);
	                }
					public void onAnimationRepeat(Animation arg0) {}
					public void onAnimationStart(Animation arg0) {}
	            });
			}
		});
		//通知;
		index_left_notice.setOnClickListener(new OnClickListener() {
			// Same exit sequence, opening Notice; the badge is also cleared on the way out.
			public void onClick(View arg0) {
				//二级菜单;
				index_left_menu2.setVisibility(View.VISIBLE);
				Animation anim_left_menu22 = AnimationUtils.loadAnimation(IndexLeft.this, R.anim.alpha_have_none);
				index_left_menu.startAnimation(anim_left_menu22);
				anim_left_menu22.setAnimationListener(new AnimationListener(){
	                public void onAnimationEnd(Animation arg0) {
	                	index_left_menu.setVisibility(View.GONE);
	                }
					public void onAnimationRepeat(Animation arg0) {}
					public void onAnimationStart(Animation arg0) {}
	            });
				//横线移动;
		    	Animation anim_left_line21 = AnimationUtils.loadAnimation(IndexLeft.this, R.anim.index_left_line21);
		    	Animation anim_left_line23 = AnimationUtils.loadAnimation(IndexLeft.this, R.anim.index_left_line23);
				index_left_line21.startAnimation(anim_left_line21);
				index_left_line23.startAnimation(anim_left_line23);
				//退场动画;
				Animation anim_left_myschool2 = AnimationUtils.loadAnimation(IndexLeft.this, R.anim.index_left_myschool2);
				index_left_myschool.startAnimation(anim_left_myschool2);
				Animation anim_left_set2 = AnimationUtils.loadAnimation(IndexLeft.this, R.anim.index_left_set2);
				index_left_set.startAnimation(anim_left_set2);
				Animation anim_left_my2 = AnimationUtils.loadAnimation(IndexLeft.this, R.anim.index_left_my2);
				index_left_my.startAnimation(anim_left_my2);
				Animation anim_left_notice2 = AnimationUtils.loadAnimation(IndexLeft.this, R.anim.index_left_notice2);
				index_left_notice.startAnimation(anim_left_notice2);
				Animation anim_left_write2 = AnimationUtils.loadAnimation(IndexLeft.this, R.anim.index_left_write2);
				index_left_write.startAnimation(anim_left_write2);
				
				anim_left_notice2.setAnimationListener(new AnimationListener(){
	                public void onAnimationEnd(Animation arg0) {
	            		// Hides the badge before the activity finishes, so the overlay no longer
	            		// shows the unread marker at the moment it leaves.
	            		if(index_left_notice_new.getVisibility()==View.VISIBLE){
	            			index_left_notice_new.setVisibility(View.GONE);
	            		}
	        			Intent intent=new Intent(IndexLeft.this,Notice.class);
	        			startActivity(intent);
	        			finish();
	        			overridePendingTransition(R.anim.alpha_have_have, R.anim.alpha_have_none);
	                }
					public void onAnimationRepeat(Animation arg0) {}
					public void onAnimationStart(Animation arg0) {}
	            });
			}
		});
		//发表心情;
		index_left_write.setOnClickListener(new OnClickListener() {
			// Same exit sequence, opening Write; this is the only destination that gets extras.
			public void onClick(View arg0) {
				//二级菜单;
				index_left_menu2.setVisibility(View.VISIBLE);
				Animation anim_left_menu22 = AnimationUtils.loadAnimation(IndexLeft.this, R.anim.alpha_have_none);
				index_left_menu.startAnimation(anim_left_menu22);
				anim_left_menu22.setAnimationListener(new AnimationListener(){
	                public void onAnimationEnd(Animation arg0) {
	                	index_left_menu.setVisibility(View.GONE);
	                }
					public void onAnimationRepeat(Animation arg0) {}
					public void onAnimationStart(Animation arg0) {}
	            });
				//横线移动;
		    	Animation anim_left_line21 = AnimationUtils.loadAnimation(IndexLeft.this, R.anim.index_left_line21);
		    	Animation anim_left_line23 = AnimationUtils.loadAnimation(IndexLeft.this, R.anim.index_left_line23);
				index_left_line21.startAnimation(anim_left_line21);
				index_left_line23.startAnimation(anim_left_line23);
				//退场动画;
				Animation anim_left_myschool2 = AnimationUtils.loadAnimation(IndexLeft.this, R.anim.index_left_myschool2);
				index_left_myschool.startAnimation(anim_left_myschool2);
				Animation anim_left_set2 = AnimationUtils.loadAnimation(IndexLeft.this, R.anim.index_left_set2);
				index_left_set.startAnimation(anim_left_set2);
				Animation anim_left_my2 = AnimationUtils.loadAnimation(IndexLeft.this, R.anim.index_left_my2);
				index_left_my.startAnimation(anim_left_my2);
				Animation anim_left_notice2 = AnimationUtils.loadAnimation(IndexLeft.this, R.anim.index_left_notice2);
				index_left_notice.startAnimation(anim_left_notice2);
				Animation anim_left_write2 = AnimationUtils.loadAnimation(IndexLeft.this, R.anim.index_left_write2);
				index_left_write.startAnimation(anim_left_write2);
				
				anim_left_notice2.setAnimationListener(new AnimationListener(){
	                public void onAnimationEnd(Animation arg0) {
	            		Intent intent=new Intent(IndexLeft.this,Write.class);
		    			// Forwards the coordinates exactly as they came in; if the launcher left
		    			// them out they are null here.
		    			intent.putExtra("centerlongitude", centerlongitude);
		    			intent.putExtra("centerlatitude", centerlatitude);
		    			startActivity(intent);
		    			finish();
		    			overridePendingTransition(R.anim.alpha_have_have, R.anim.alpha_have_none);
	                }
					public void onAnimationRepeat(Animation arg0) {}
					public void onAnimationStart(Animation arg0) {}
	            });
			}
		});
		//外围部分;
		index_left_outside.setOnClickListener(new OnClickListener() {
			// Tapping outside the menu closes the overlay with no new screen opened, using the
			// same exit animations as the items.
			public void onClick(View arg0) {
				//二级菜单;
				index_left_menu2.setVisibility(View.VISIBLE);
				Animation anim_left_menu22 = AnimationUtils.loadAnimation(IndexLeft.this, R.anim.alpha_have_none);
				index_left_menu.startAnimation(anim_left_menu22);
				anim_left_menu22.setAnimationListener(new AnimationListener(){
	                public void onAnimationEnd(Animation arg0) {
	                	index_left_menu.setVisibility(View.GONE);
	                }
					public void onAnimationRepeat(Animation arg0) {}
					public void onAnimationStart(Animation arg0) {}
	            });
				//横线移动;
		    	Animation anim_left_line21 = AnimationUtils.loadAnimation(IndexLeft.this, R.anim.index_left_line21);
		    	Animation anim_left_line23 = AnimationUtils.loadAnimation(IndexLeft.this, R.anim.index_left_line23);
				index_left_line21.startAnimation(anim_left_line21);
				index_left_line23.startAnimation(anim_left_line23);
				//退场动画;
				Animation anim_left_myschool2 = AnimationUtils.loadAnimation(IndexLeft.this, R.anim.index_left_myschool2);
				index_left_myschool.startAnimation(anim_left_myschool2);
				Animation anim_left_set2 = AnimationUtils.loadAnimation(IndexLeft.this, R.anim.index_left_set2);
				index_left_set.startAnimation(anim_left_set2);
				Animation anim_left_my2 = AnimationUtils.loadAnimation(IndexLeft.this, R.anim.index_left_my2);
				index_left_my.startAnimation(anim_left_my2);
				Animation anim_left_notice2 = AnimationUtils.loadAnimation(IndexLeft.this, R.anim.index_left_notice2);
				index_left_notice.startAnimation(anim_left_notice2);
				Animation anim_left_write2 = AnimationUtils.loadAnimation(IndexLeft.this, R.anim.index_left_write2);
				index_left_write.startAnimation(anim_left_write2);
				
				// The close paths key off the set item's exit animation instead of the notice one,
				// so the finishing moment follows anim_left_set2's duration.
				anim_left_set2.setAnimationListener(new AnimationListener(){
	                public void onAnimationEnd(Animation arg0) {
	            		// Only finishes; the screen underneath in the back stack shows again after
	            		// the fade transition.
	            		finish();
	        			overridePendingTransition(R.anim.alpha_have_have, R.anim.alpha_have_none);
	                }
					public void onAnimationRepeat(Animation arg0) {}
					public void onAnimationStart(Animation arg0) {}
	            });
			}
		});
		//中间灰色部分;
		index_left_menu.setOnClickListener(new OnClickListener() {
			// Tapping the central panel runs the same close path as tapping outside it.
			public void onClick(View arg0) {
				//二级菜单;
				index_left_menu2.setVisibility(View.VISIBLE);
				Animation anim_left_menu22 = AnimationUtils.loadAnimation(IndexLeft.this, R.anim.alpha_have_none);
				index_left_menu.startAnimation(anim_left_menu22);
				anim_left_menu22.setAnimationListener(new AnimationListener(){
	                public void onAnimationEnd(Animation arg0) {
	                	index_left_menu.setVisibility(View.GONE);
	                }
					public void onAnimationRepeat(Animation arg0) {}
					public void onAnimationStart(Animation arg0) {}
	            });
				//横线移动;
		    	Animation anim_left_line21 = AnimationUtils.loadAnimation(IndexLeft.this, R.anim.index_left_line21);
		    	Animation anim_left_line23 = AnimationUtils.loadAnimation(IndexLeft.this, R.anim.index_left_line23);
				index_left_line21.startAnimation(anim_left_line21);
				index_left_line23.startAnimation(anim_left_line23);
				//退场动画;
				Animation anim_left_myschool2 = AnimationUtils.loadAnimation(IndexLeft.this, R.anim.index_left_myschool2);
				index_left_myschool.startAnimation(anim_left_myschool2);
				Animation anim_left_set2 = AnimationUtils.loadAnimation(IndexLeft.this, R.anim.index_left_set2);
				index_left_set.startAnimation(anim_left_set2);
				Animation anim_left_my2 = AnimationUtils.loadAnimation(IndexLeft.this, R.anim.index_left_my2);
				index_left_my.startAnimation(anim_left_my2);
				Animation anim_left_notice2 = AnimationUtils.loadAnimation(IndexLeft.this, R.anim.index_left_notice2);
				index_left_notice.startAnimation(anim_left_notice2);
				Animation anim_left_write2 = AnimationUtils.loadAnimation(IndexLeft.this, R.anim.index_left_write2);
				index_left_write.startAnimation(anim_left_write2);
				
				anim_left_set2.setAnimationListener(new AnimationListener(){
	                public void onAnimationEnd(Animation arg0) {
	            		finish();
	        			overridePendingTransition(R.anim.alpha_have_have, R.anim.alpha_have_none);
	                }
					public void onAnimationRepeat(Animation arg0) {}
					public void onAnimationStart(Animation arg0) {}
	            });
			}
		});
	}
	
	/**
	 * 拦截返回键的方式
	 */
	public boolean dispatchKeyEvent(KeyEvent keyEvent){
	      // Intercepts the Back key so it plays the exit animation before closing, instead of
	      // closing at once.
	      boolean b = false;
	      // Only the Back key is handled here; every other key code goes to the else branch below.
	      if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK){
	         // Only the press (ACTION_DOWN) starts the exit, so one Back press runs the sequence
	         // once and not again on release.
	         if ( keyEvent.getAction() == KeyEvent.ACTION_DOWN){
	        	 //二级菜单;
	 			index_left_menu2.setVisibility(View.VISIBLE);
	 			Animation anim_left_menu22 = AnimationUtils.loadAnimation(IndexLeft.this, R.anim.alpha_have_none);
	 			index_left_menu.startAnimation(anim_left_menu22);
	 			anim_left_menu22.setAnimationListener(new AnimationListener(){
	 	            public void onAnimationEnd(Animation arg0) {
	 	            	index_left_menu.setVisibility(View.GONE);
	 	            }
	 				public void onAnimationRepeat(Animation arg0) {}
	 				public void onAnimationStart(Animation arg0) {}
	 	        });
	 			//横线移动;
	 	    	Animation anim_left_line21 = AnimationUtils.loadAnimation(IndexLeft.this, R.anim.index_left_line21);
	 	    	Animation anim_left_line23 = AnimationUtils.loadAnimation(IndexLeft.this, R.anim.index_left_line23);
	 			index_left_line21.startAnimation(anim_left_line21);
	 			index_left_line23.startAnimation(anim_left_line23);
	 			//退场动画;
	 			Animation anim_left_myschool2 = AnimationUtils.loadAnimation(IndexLeft.this, R.anim.index_left_myschool2);
	 			index_left_myschool.startAnimation(anim_left_myschool2);
	 			Animation anim_left_set2 = AnimationUtils.loadAnimation(IndexLeft.this, R.anim.index_left_set2);
	 			index_left_set.startAnimation(anim_left_set2);
	 			Animation anim_left_my2 = AnimationUtils.loadAnimation(IndexLeft.this, R.anim.index_left_my2);
	 			index_left_my.startAnimation(anim_left_my2);
	 			Animation anim_left_notice2 = AnimationUtils.loadAnimation(IndexLeft.this, R.anim.index_left_notice2);
	 			index_left_notice.startAnimation(anim_left_notice2);
	 			Animation anim_left_write2 = AnimationUtils.loadAnimation(IndexLeft.this, R.anim.index_left_write2);
	 			index_left_write.startAnimation(anim_left_write2);
	 			
	 			// As in the outside and panel taps, finishing waits for the set item's exit
	 			// animation, which gives Back the same timing as tapping off the menu.
	 			anim_left_set2.setAnimationListener(new AnimationListener(){
	 	            public void onAnimationEnd(Animation arg0) {
	 	        		finish();
	 	    			overridePendingTransition(R.anim.alpha_have_have, R.anim.alpha_have_none);
	 	            }
	 				public void onAnimationRepeat(Animation arg0) {}
	 				public void onAnimationStart(Animation arg0) {}
	 	        });
	            // Returning true marks the press as consumed, so the default Back handling does
	            // not finish the activity before the animation ends.
	            b = true;
	         }else
	        	b = super.dispatchKeyEvent(keyEvent);
	      }else {
	         // Non-Back keys pass through unchanged, so their default behaviour is kept.
	         b = super.dispatchKeyEvent(keyEvent);
	      }
	      return b;
	}
    
	public void onResume() {
	 super.onResume();
	 // The Umeng session call follows super.onResume, so the analytics period starts each time the
	 // overlay becomes visible.
	 MobclickAgent.onResume(this);
	}
	public void onPause() {
	 super.onPause();
	 // Paired with the onResume call above, so each visible period is closed when the overlay is
	 // paused or finishes.
	 MobclickAgent.onPause(this);
	}
	
}
