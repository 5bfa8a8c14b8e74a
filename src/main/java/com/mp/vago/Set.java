/*
 * Runs the settings screen: onCreate builds the views and click handlers in initAttr, restores the
 * music switch through DoAnimation and, when a network is available, fetches the server version
 * through GetVersion. The fetched number is kept in sVersion and compared with the application's
 * localVersion, both to show the update marker and to choose between an update popup and a toast
 * when the update row is tapped. Two full-screen popups built from the same layout confirm
 * updating, which starts UpdateService, and logging out, which clears stored user data and
 * cookies. DoClear empties the image memory cache and deletes the files in the cache directory off
 * the main thread.
 */
package com.mp.vago;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mp.vago.imageutils.ImageLoader;
import com.mp.vago.service.UpdateService;
import com.mp.vago.utils.CommonUtil;
import com.mp.vago.utils.JSONParser;
import com.mp.vago.utils.MyApplication;
import com.mp.vago.utils.PersistentCookieStore;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class Set extends Activity {
	private ImageView set_back;
	private RelativeLayout set_music;
	private ImageView set_music_image_bg;
	private ImageView set_music_image_top;
	private TranslateAnimation left_to_right;
	private TranslateAnimation right_to_left;
	private RelativeLayout set_invite;
	private RelativeLayout set_update;
	private RelativeLayout set_feedback;
	private RelativeLayout set_cache;
	private RelativeLayout set_about;
	private TextView set_loginout;
	private ImageView set_update_image;
	private CommonUtil commonUtil;
	private JSONParser jp;
	/**
	 * Latest version number reported by the server. It stays 0 until GetVersion parses a
	 * digits-only reply, so any earlier checkVersion compares against 0.
	 */
	private int sVersion = 0;
	private ImageLoader imageLoader;
	private MyApplication myApplication;
	private PersistentCookieStore persistentCookieStore; 

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set);
		overridePendingTransition(R.anim.right_to_center,R.anim.alpha_have_have);
		initAttr();
		new DoAnimation().execute();
		if (commonUtil.isNetworkAvailable()) {
			new GetVersion().execute();
		}
		


	}

	private void initAttr() {
		imageLoader = ImageLoader.getInstance();
		myApplication = (MyApplication) getApplication();
		persistentCookieStore = myApplication.getCookies();
		jp = new JSONParser(this);
		commonUtil = new CommonUtil(this);
		// Offsets are fractions of the knob's own width. x goes from 0 to 1.0 and y stays 0, so a
		// 40 px knob moves 40 px right; fill-after keeps it there once the 100 ms run ends.
		left_to_right = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF,
				0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
		left_to_right.setDuration(100);
		left_to_right.setFillAfter(true);
		// Reverse slide from 1.0 back to 0 of the knob's width, used for the off state. Because
		// both animations fill after, the knob's resting position is set by whichever one ran
		// last.
		right_to_left = new TranslateAnimation(Animation.RELATIVE_TO_SELF,
				1.0f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
				0.0f);
		right_to_left.setDuration(100);
		right_to_left.setFillAfter(true);
		set_back = (ImageView) findViewById(R.id.set_back);
		set_music = (RelativeLayout) findViewById(R.id.set_music);
		set_music_image_bg = (ImageView) findViewById(R.id.set_music_image_bg);
		set_music_image_top = (ImageView) findViewById(R.id.set_music_image_top);
		set_update_image = (ImageView) findViewById(R.id.set_update_image);
		set_invite = (RelativeLayout) findViewById(R.id.set_invite);
		set_update = (RelativeLayout) findViewById(R.id.set_update);
		set_feedback = (RelativeLayout) findViewById(R.id.set_feedback);
		set_cache = (RelativeLayout) findViewById(R.id.set_cache);
		set_about = (RelativeLayout) findViewById(R.id.set_about);
		set_loginout = (TextView) findViewById(R.id.set_loginout);


		// Same preferences file and "state" key that DoAnimation reads on start, so the switch
		// position is kept after the screen is left.
		final SharedPreferences musicSp = getSharedPreferences("music", MODE_PRIVATE);
		set_music.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The knob's tag holds the current state, "1" for on and "0" for off. DoAnimation
				// sets it first, and each tap here flips it.
				if (set_music_image_top.getTag().toString().equals("1")) {
					set_music_image_top.setTag("0");
					set_music_image_top.startAnimation(right_to_left);
					set_music_image_bg
							.setBackgroundResource(R.drawable.bg_gray2_radiu5);
					//用来保存开关  是否关闭启动音乐
					musicSp.edit().putBoolean("state", false).commit();
				} else {
					set_music_image_top.setTag("1");
					set_music_image_top.startAnimation(left_to_right);
					set_music_image_bg
							.setBackgroundResource(R.drawable.bg_green_radiu5);
					musicSp.edit().putBoolean("state", true).commit();

				}
			}
		});

		// The back arrow closes the screen with the same exit animation that onBackPressed uses.
		set_back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.alpha_have_have,R.anim.center_to_right);
			}
		});


		set_about.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(Set.this,About.class));
			}
		});


		set_feedback.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(Set.this,FeedBack.class));	
			}
		});


		// Cache clearing runs in DoClear off the main thread, and the confirmation toast comes
		// from its onPostExecute.
		set_cache.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				new DoClear().execute();
			}
		});


		set_loginout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showLoginOutPop();
			}
		});

		set_invite.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opens the share popup with a fixed title, tagline, image and link; the created
				// object is not stored.
				new SharePopup(Set.this, "Vago", "有故事的大学地图", CommonUtil.SHARE_IMAGE, "http://share.example/");

			}
		});

		set_update.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Without a network a tap here does nothing, not even a toast.
				if (commonUtil.isNetworkAvailable()){
					checkVersion();
				}
			}
		});
	}

	/**
	 * Uses whatever sVersion holds now, without a fresh request. With localVersion 5 and sVersion
	 * 6 the update popup opens; while sVersion is still 0, any localVersion of 0 or more gives the
	 * "already latest" toast.
	 */
	public void checkVersion(){
		if (myApplication.localVersion < sVersion){
			showUpdateApkPop();
		}else{
			MyApplication.ShowToast(this, "当前已是最新版本");
		}
	}

	private void showUpdateApkPop() {
		View view = LayoutInflater.from(this).inflate(R.layout.back_pop, null);
		// The popup fills the whole window. Being focusable with a background drawable set, it
		// also closes on the back key.
		final PopupWindow pop = new PopupWindow(view, LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT, false);
		pop.setAnimationStyle(R.style.pop_anim);
		pop.setFocusable(true);
		pop.setOutsideTouchable(true);
		pop.setBackgroundDrawable(new BitmapDrawable());
		pop.showAsDropDown(view);
		RelativeLayout back_outside = (RelativeLayout) view.findViewById(R.id.back_outside);
		TextView back_title = (TextView) view.findViewById(R.id.back_title);
		TextView back_content = (TextView) view.findViewById(R.id.back_content);
		TextView back_cancel = (TextView) view.findViewById(R.id.back_cancel);
		TextView back_ok = (TextView) view.findViewById(R.id.back_ok);
		back_title.setText("提示");
		back_content.setText("发现新版本，是否立即更新？");
		back_ok.setOnClickListener(new OnClickListener() {


			@Override
			public void onClick(View v) {
				// The download itself is left to UpdateService. This passes the app name as the
				// "app_name" extra and sets the service's action before starting it, then closes
				// the popup.
				Intent updateIntent = new Intent(Set.this,UpdateService.class);
				updateIntent.putExtra("app_name",
						getResources().getString(R.string.app_name));
				updateIntent.setAction("com.mp.vago.service.UpdateService");
				startService(updateIntent);
				MyApplication.ShowToast(Set.this, "正在后台下载最新版本");
				pop.dismiss();
			}
		});
		back_cancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				pop.dismiss();

			}
		});
		// These empty handlers make the backdrop and the message clickable, so a tap on them is
		// consumed and does nothing. The popup closes through cancel, ok or the back key.
		back_outside.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

			}
		});
		back_content.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

			}
		});
	}


	private void showLoginOutPop() {
		View view = LayoutInflater.from(this).inflate(R.layout.back_pop, null);
		final PopupWindow pop = new PopupWindow(view, LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT, false);
		pop.setAnimationStyle(R.style.pop_anim);
		pop.setFocusable(true);
		pop.setOutsideTouchable(true);
		pop.setBackgroundDrawable(new BitmapDrawable());
		pop.showAsDropDown(view);
		RelativeLayout back_outside = (RelativeLayout) view.findViewById(R.id.back_outside);
		TextView back_title = (TextView) view.findViewById(R.id.back_title);
		TextView back_content = (TextView) view.findViewById(R.id.back_content);
		TextView back_cancel = (TextView) view.findViewById(R.id.back_cancel);
		TextView back_ok = (TextView) view.findViewById(R.id.back_ok);
		back_title.setText("提示");
		back_content.setText("确定要退出登录吗？");
		back_ok.setOnClickListener(new OnClickListener() {


			@Override
			public void onClick(View v) {

				// Logging out clears every entry in the "userinfo" preferences and then the shared
				// cookie store from MyApplication, so later requests carry no session; the screen
				// then closes.
				SharedPreferences sp = getSharedPreferences("userinfo", MODE_PRIVATE);
				Editor edit = sp.edit();
				edit.clear();
				edit.commit();
				persistentCookieStore.clear();
				finish();
				pop.dismiss();

			}
		});
		back_cancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				pop.dismiss();

			}
		});
		// Same consuming empty handlers as in showUpdateApkPop.
		back_outside.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

			}
		});
		back_content.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

			}
		});


	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Set after super so this exit animation replaces the default one for the finish.
		overridePendingTransition(R.anim.alpha_have_have,R.anim.center_to_right);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reports the screen's resume and pause to the analytics agent, one onPause call for each
		// onResume call.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	/**
	 * Runs the version request in the background. Net records whether any JSON came back and is
	 * read in onPostExecute on the main thread.
	 */
	class GetVersion extends AsyncTask<String, String, String> {
		boolean Net = true;
		@Override
		protected String doInBackground(String... params) {
			String version = null;
			List<NameValuePair> parameters = new ArrayList<NameValuePair>();
			String getVersionUrl = CommonUtil.SERVER_IP+"api/appversion/android.php?appflag=1";

			JSONObject json = jp.makeHttpRequest(getVersionUrl, "GET", parameters);

			// A null reply means the request failed, and version stays null. Otherwise version
			// starts as an empty string, so a missing or malformed "data.version" leaves "" rather
			// than null.
			if (json==null) {
				Net = false;
			}else{
				version = "";
				JSONObject data;
				try {
					data = json.getJSONObject("data");
					version = data.getString("version");
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
			return version;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// result is null only when Net is false, so matches is only reached with a string.
			if (Net) {
				// Only all-digit strings are parsed. "13" sets sVersion to 13 and, against
				// localVersion 12, shows the update marker; "" or "1.3" leaves sVersion and the
				// marker as they were.
				if (result.matches("[0-9]+")) {
					sVersion = Integer.parseInt(result);
					if (myApplication.localVersion < sVersion){
						set_update_image.setVisibility(View.VISIBLE);
					}else{
						set_update_image.setVisibility(View.GONE);
					}
				}
			}
			else{
				// A failed request is reported only here, at start-up, and sVersion keeps its
				// earlier value.
				commonUtil.nonet();
			}
		}

	}

	/**
	 * Its background step does no work, so the switch state is applied in onPostExecute on the
	 * main thread after onCreate has returned. A stored true sets the tag to "1" and slides the
	 * knob to the on position. Anything else, including no stored value, sets "0" and leaves the
	 * knob and background unchanged.
	 */
	class DoAnimation extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... params) {
			return null;
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			SharedPreferences musicSp = getSharedPreferences("music", MODE_PRIVATE);
			if (musicSp.getBoolean("state", false)) {
				set_music_image_top.setTag("1");
				set_music_image_top.startAnimation(left_to_right);
				set_music_image_bg.setBackgroundResource(R.drawable.bg_green_radiu5);
			} else {
				set_music_image_top.setTag("0");
			}
		}
	}

	class DoClear extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... params) {
			// Empties the memory cache in place, so it keeps ImageLoader's size in bytes.
			imageLoader.mLruCache.evictAll();
			String directory;
			// Uses the external cache directory when external storage is mounted, otherwise the
			// internal one; only that one directory is cleared.
			if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
				File cacheDirectory = getExternalCacheDir();
				directory = cacheDirectory.getPath();
			}else{
				File cacheDirectory = getCacheDir();
				directory = cacheDirectory.getPath();
			}
			File folder = new File(directory);
			if (!folder.isDirectory()) {
				Log.e("deleteAllFiles", "folder isn't a Directory");
			}
			else
			{
				// Only plain files at the top level are deleted. Subdirectories and their contents
				// stay, and a failed delete is not reported.
				File[] files = folder.listFiles();
				for (File file : files) {
					if(file.isFile())
					file.delete();
				}
			}
			return null;

		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The success toast appears whatever happened above, including when the path was not a
			// directory.
			MyApplication.ShowToast(Set.this, "清理成功");
		}
	}
}
