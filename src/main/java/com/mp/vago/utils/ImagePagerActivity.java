/*
 * A full-screen viewer for the picture addresses passed in the intent, showing one picture at a
 * time in a single ImageView. pagerPosition holds the current index. showPicture sets it, updates
 * the counter and the spinner, and loads the picture through the ImageLoader that MyApplication
 * sets up. Flings on the image step the index and a single tap toggles the top bar. The save
 * button writes the bitmap now on screen to a JPEG file.
 */
package com.mp.vago.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mp.vago.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Shows pictures full size, starting at image_index of image_urls. A fling goes to the next or
 * the previous picture, a tap hides or shows the top bar; the bar's button saves the picture
 * shown into the app's picture folder.
 */
public class ImagePagerActivity extends Activity {
	/**
	 * These keys are the ones CommonUtil.imageBrowser uses to fill the intent.
	 */
	public static final String EXTRA_IMAGE_URLS = "image_urls";
	public static final String EXTRA_IMAGE_INDEX = "image_index";

	private String[] urls;
	private int pagerPosition;
	private ImageView image;
	private ProgressBar loading;
	private TextView image_detail_pager_text;
	private View image_detail_pager_top;
	private GestureDetector gestureDetector;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_detail_pager);
		urls = getIntent().getStringArrayExtra(EXTRA_IMAGE_URLS);
		// With no index extra, the viewer starts at the first picture.
		pagerPosition = getIntent().getIntExtra(EXTRA_IMAGE_INDEX, 0);
		FrameLayout pager = (FrameLayout) findViewById(R.id.pager);
		// The fragment layout is inflated into the pager frame, and image and loading come from
		// it, so this must run before those lookups.
		View.inflate(this, R.layout.image_detail_fragment, pager);
		image = (ImageView) findViewById(R.id.image);
		loading = (ProgressBar) findViewById(R.id.loading);
		image_detail_pager_text = (TextView) findViewById(R.id.image_detail_pager_text);
		image_detail_pager_top = findViewById(R.id.image_detail_pager_top);
		findViewById(R.id.image_detail_pager_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.image_detail_pager_save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				savePicture();
			}
		});
		gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Returning true for the down event is what lets the detector go on to report taps
				// and flings for the same gesture.
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				// Switches between VISIBLE and GONE, so a hidden bar also gives up its space.
				image_detail_pager_top.setVisibility(image_detail_pager_top.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// A negative velocityX is a leftward fling and shows the next picture. The ends
				// stop it: with 3 urls at index 2, a left fling does nothing.
				if (velocityX < 0 && pagerPosition < urls.length - 1) {
					showPicture(pagerPosition + 1);
				} else if (velocityX > 0 && pagerPosition > 0) {
					showPicture(pagerPosition - 1);
				}
				return true;
			}
		});
		image.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning the detector's result lets the image consume the touch stream it
				// handles.
				return gestureDetector.onTouchEvent(event);
			}
		});
		showPicture(pagerPosition);
	}

	private void showPicture(int position) {
		pagerPosition = position;
		// The counter is 1-based: index 0 of 3 shows "1/3".
		image_detail_pager_text.setText((position + 1) + "/" + urls.length);
		// The spinner stays up until the loader reports either completion or failure.
		loading.setVisibility(View.VISIBLE);
		ImageLoader.getInstance().displayImage(urls[position], image, new SimpleImageLoadingListener() {
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				loading.setVisibility(View.GONE);
			}

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				loading.setVisibility(View.GONE);
				MyApplication.ShowToast(ImagePagerActivity.this, "图片加载失败");
			}
		});
	}

	private void savePicture() {
		Drawable drawable = image.getDrawable();
		// Saving is refused while nothing is loaded or the drawable has no bitmap, for example
		// after a failed load.
		if (!(drawable instanceof BitmapDrawable) || ((BitmapDrawable) drawable).getBitmap() == null) {
			MyApplication.ShowToast(this, "图片还没有加载完成");
			return;
		}
		File folder = new File(Environment.getExternalStorageDirectory() + CommonUtil.IMG_CACHE);
		folder.mkdirs();
		// A millisecond timestamp name means repeated saves make new files instead of overwriting.
		File file = new File(folder, System.currentTimeMillis() + ".jpg");
		try {
			FileOutputStream out = new FileOutputStream(file);
			((BitmapDrawable) drawable).getBitmap().compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.close();
			MyApplication.ShowToast(this, "图片已保存到" + file.getPath());
		} catch (Exception e) {
			// Any exception while writing, such as an unwritable folder, ends in the failure
			// toast.
			MyApplication.ShowToast(this, "保存失败");
		}
	}
}
