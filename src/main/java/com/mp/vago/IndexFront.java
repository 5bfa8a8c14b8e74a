/*
 * Shows a start screen whose map locates the device once, then uses those coordinates to ask the
 * server for the user's school while a second request fetches the user's base info. Location
 * callbacks from the map drive two AsyncTasks that share this activity's fields (coordinates,
 * parser, school strings); their results go into SharedPreferences, static application fields and
 * the bottom panel. A looping background sound is loaded at creation and started only when a
 * stored preference allows it. The map view's lifecycle calls are forwarded from the activity's
 * own, and back must be pressed twice within two seconds to leave.
 */
package com.mp.vago;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.LocationSource;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.UiSettings;
import com.mp.vago.service.FileControl;
import com.mp.vago.utils.CommonUtil;
import com.mp.vago.utils.JSONParser;
import com.mp.vago.utils.MyApplication;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IndexFront extends Activity implements
		LocationSource, AMapLocationListener
{

	/**
	 * Coordinates stay 0 until a fix succeeds, so a request made after a failed fix sends
	 * longitude=0.0&latitude=0.0.
	 */
	private double geoLng = 0;
	private double geoLat = 0;

	private String formhash = "";
	private String schoolid = "";
	private String schoolname = "";
	private String ismyschool = "";
	private String myschoolid = "";
	private String myschoolname = "";
	private JSONArray nearschoollist = new JSONArray();

	private MapView index_front_mapview;
	private AMap aMap;

	private OnLocationChangedListener mListener;
	private AMapLocationClient mlocationClient;
	private AMapLocationClientOption mLocationOption;

	private SoundPool soundPool;

	private CommonUtil commonUtil;
	private JSONParser jp;
	private FileControl fileControl = new FileControl();

	private LinearLayout index_front_bottom_in_layout;
	private TextView index_front_getdata_school;
	private TextView index_front_getdata_state;
	private TextView index_front_getdata_count;
	private RelativeLayout index_front_getdata_inlayout;
	private ImageView index_front_getdata_image;

	/**
	 * Time of the last back press; starting at 0 means the first press always shows the toast,
	 * since the current time minus 0 exceeds 2000.
	 */
	private long m_exitTime = 0;
	/**
	 * Id returned by load, later passed to play and pause.
	 */
	int soundId = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.index_front);
		overridePendingTransition(R.anim.alpha_none_have,
				R.anim.alpha_have_have);

		index_front_mapview = (MapView) findViewById(R.id.index_front_mapview);
		// The map view must receive onCreate before init asks it for its map.
		index_front_mapview.onCreate(savedInstanceState);

		initSoundPool();

		init();

		// Creates jp and commonUtil, which the location callback and both tasks depend on.
		initAttr();

	}

	private void initAttr()
	{
		jp = new JSONParser(IndexFront.this);
		commonUtil = new CommonUtil(IndexFront.this);

		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED))
		{
			fileControl.createFolder();
		}

		index_front_bottom_in_layout = (LinearLayout) findViewById(R.id.index_front_bottom_in_layout);
		index_front_getdata_school = (TextView) findViewById(R.id.index_front_getdata_school);
		index_front_getdata_state = (TextView) findViewById(R.id.index_front_getdata_state);
		index_front_getdata_count = (TextView) findViewById(R.id.index_front_getdata_count);
		index_front_getdata_inlayout = (RelativeLayout) findViewById(R.id.index_front_getdata_inlayout);
		index_front_getdata_image = (ImageView) findViewById(R.id.index_front_getdata_image);

		SharedPreferences musicsp = getSharedPreferences("music",
				Context.MODE_PRIVATE);
		// A missing preference reads as false, so the music stays off until it is enabled
		// elsewhere.
		if (musicsp.getBoolean("state", false))
		{
			// 延迟一秒后开始循环播放背景音乐
			new Thread()
			{
				@Override
				public void run()
				{
					try
					{
						Thread.sleep(1000);
					} catch (InterruptedException e)
					{
						e.printStackTrace();
					}
					// SoundPool loads samples asynchronously, so the one-second wait gives the
					// sample time to be ready before play is called.
					playSound();
					super.run();
				}
			}.start();
		}

	}

	private void init()
	{
		// The null check keeps getMap and setUpMap from running more than once.
		if (aMap == null)
		{
			aMap = index_front_mapview.getMap();
			setUpMap();
		}
	}

	/**
	 * 设置一些amap的属性
	 */
	private void setUpMap()
	{
		aMap.setLocationSource(this);// 设置定位监听
		aMap.setMyLocationEnabled(true);// 设置为true表示显示定位层并可触发定位，false表示隐藏定位层并不可触发定位，默认是false

		UiSettings uiSettings = aMap.getUiSettings();
		uiSettings.setZoomControlsEnabled(false);// 设置缩放按钮的显示
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK)
				&& event.getAction() == KeyEvent.ACTION_DOWN)
		{
			// Example: presses at 10000 ms and 11500 ms differ by 1500, which is not over 2000, so
			// the second press exits; a press at 12500 ms would show the toast again instead.
			if (System.currentTimeMillis() - m_exitTime > 2000)
			{
				Toast.makeText(IndexFront.this, "再按一次退出程序", Toast.LENGTH_SHORT)
						.show();
				m_exitTime = System.currentTimeMillis();
			} else
			{
				finish();
				System.exit(0);
				overridePendingTransition(R.anim.alpha_have_have,
						R.anim.alpha_have_none);
			}
			// Consuming the back key's down event keeps the default back handling from finishing
			// the activity; every other event goes to super.
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public void onLocationChanged(AMapLocation amapLocation)
	{
		// mListener is null after deactivate, so late callbacks are ignored.
		if (mListener != null && amapLocation != null)
		{
			if (amapLocation != null && amapLocation.getErrorCode() == 0)
			{
				geoLat = amapLocation.getLatitude();
				geoLng = amapLocation.getLongitude();

				// Only a successful fix stops location; after a failed fix location keeps running,
				// so each further update fires both tasks again using the last stored coordinates.
				if (commonUtil.isNetworkAvailable())
				{
					new GetMySchool().execute();
					new GetMyInfo().execute();
				}
				// 停掉定位
				mlocationClient.stopLocation();
			} else
			{
				if (commonUtil.isNetworkAvailable())
				{
					new GetMySchool().execute();
					new GetMyInfo().execute();
				}
			}
		}
	}

	@Override
	public void activate(OnLocationChangedListener listener)
	{
		mListener = listener;
		// One client per activation: deactivate nulls it, so the next activate builds and starts a
		// new one.
		if (mlocationClient == null)
		{
			mlocationClient = new AMapLocationClient(this);
			mLocationOption = new AMapLocationClientOption();
			// 设置定位监听
			mlocationClient.setLocationListener(this);
			// 设置为高精度定位模式
			mLocationOption
					.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
			// 设置定位参数
			mlocationClient.setLocationOption(mLocationOption);
			mlocationClient.startLocation();
		}
	}

	@Override
	public void deactivate()
	{
		mListener = null;
		if (mlocationClient != null)
		{
			mlocationClient.stopLocation();
			mlocationClient.onDestroy();
		}
		mlocationClient = null;
	}

	class GetMySchool extends AsyncTask<String, String, String>
	{
		/**
		 * Net turns false only when no JSON came back; success stays empty if the data has no
		 * result or parsing throws, which leads to the nonet notice.
		 */
		private boolean Net = true;
		private String success = "";

		@Override
		protected String doInBackground(String... args)
		{
			// Building Parameters
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// The coordinates travel in the query string, e.g. longitude=116.4&latitude=39.9,
			// while the params list stays empty.
			String url_get_school = CommonUtil.SERVER_IP
					+ "forum.php?mod=getcurschool" + "&longitude=" + geoLng
					+ "&latitude=" + geoLat + "&appflag=1";
			JSONObject json = jp.makeHttpRequest(url_get_school, "GET", params);

			if (json == null)
			{
				Net = false;
			} else
			{
				try
				{
					JSONObject j = json.getJSONObject("data");
					// json success tag
					success = j.getString("result");
					// These fields are written on the background thread and read by onPostExecute
					// on the UI thread once the task completes.
					if (success.equals("1"))
					{
						formhash = j.getString("formhash");
						schoolid = j.getString("schoolid");
						schoolname = j.getString("schoolname");
						ismyschool = j.getString("ismyschool");
						myschoolid = j.getString("myschoolid");
						myschoolname = j.getString("myschoolname");

						// Both the user's own school and the located school are kept, under the my
						// and other keys.
						SharedPreferences sp = getSharedPreferences("school",
								Context.MODE_PRIVATE);
						SharedPreferences.Editor edit = sp.edit();
						edit.putString("myid", myschoolid);
						edit.putString("myname", myschoolname);
						edit.putString("otherid", schoolid);
						edit.putString("othername", schoolname);
						edit.commit();

						nearschoollist = j.getJSONArray("nearschoollist");
					}
				} catch (JSONException e)
				{
					e.printStackTrace();
				}
			}

			return null;
		}

		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);
			if (Net)
			{
				if (success.equals("1"))
				{
					index_front_getdata_school.setText("学校： " + myschoolname);
					index_front_getdata_state.setText("进入");
					index_front_getdata_image.setVisibility(View.VISIBLE);

					// Static fields let other screens read the chosen school without reloading
					// this response.
					MyApplication.SCHOOLID = myschoolid;
					MyApplication.SCHOOLNAME = myschoolname;

					// Tapping the panel only finishes this activity, leaving whatever screen lies
					// beneath it.
					index_front_getdata_inlayout
							.setOnClickListener(new View.OnClickListener()
							{

								@Override
								public void onClick(View v)
								{
									IndexFront.this.finish();
									overridePendingTransition(
											R.anim.alpha_have_have,
											R.anim.alpha_have_none);
								}
							});
				} else
				{
					commonUtil.nonet();
				}
			} else
			{
				// The request returned no JSON at all: the same notice as a refused lookup.
				commonUtil.nonet();
				// 隔几秒再请求一次, 不立刻连续重发
				new Handler().postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						// The retry runs only while the activity is alive and a network exists;
						// each failed retry schedules another, so retries repeat every 5 seconds
						// until one returns JSON.
						if (!isFinishing() && commonUtil.isNetworkAvailable())
						{
							new GetMySchool().execute();
						}
					}
				}, 5000);
			}
		}
	}

	class GetMyInfo extends AsyncTask<String, String, String>
	{
		/**
		 * Set to "0" when the server reports no logged-in user, which onPostExecute treats as a
		 * signal to return to Welcome.
		 */
		private String uidStr = "";
		boolean Net = true;

		@Override
		protected String doInBackground(String... args)
		{
			String threadcount = null;
			// Building Parameters
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			String url_get_info = CommonUtil.SERVER_IP
					+ "member.php?mod=baseinfo" + "&appflag=1";
			JSONObject json = jp.makeHttpRequest(url_get_info, "GET", params);

			if (json != null)
			{
				try
				{
					JSONObject j = json.getJSONObject("data");
					// userid
					if (j.getString("uid").equals("0"))
					{
						uidStr = "0";
					}
					// Comparing through get().toString() works whether the server sends the ids as
					// numbers or strings.
					if (!j.get("uid").toString().equals("0")
							&& !j.get("schoolid").toString().equals("0"))
					{
						SharedPreferences editpermitsp = getSharedPreferences(
								"editpermit", Context.MODE_PRIVATE);
						SharedPreferences.Editor editpermitedit = editpermitsp
								.edit();
						editpermitedit.putString("state",
								j.getString("editpermit"));
						editpermitedit.commit();

						// threadcount stays null unless both uid and schoolid are non-zero, so a
						// missing school shows no count.
						threadcount = j.get("schoolthreadcount").toString();
					}
				} catch (JSONException e)
				{
					e.printStackTrace();
				}

			}
			return threadcount;
		}

		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);
			// Three outcomes: a count is shown; a zero uid clears the stored user info and opens
			// Welcome; a user without a school leaves the screen unchanged.
			if (result != null)
			{
				index_front_getdata_count.setText(Html
						.fromHtml("已经产生了 <font color='#ff408c'>" + result
								+ "</font> 条帖子"));

			} else if (uidStr.equals("0"))
			{
				SharedPreferences sp = getSharedPreferences("userinfo",
						Context.MODE_PRIVATE);
				sp.edit().clear().commit();
				Intent it = new Intent(IndexFront.this, Welcome.class);
				startActivity(it);
				IndexFront.this.finish();
				overridePendingTransition(R.anim.alpha_have_have,
						R.anim.alpha_have_none);
			}
		}
	}

	/**
	 * 初始化音频池
	 */
	@SuppressWarnings("deprecation")
	private void initSoundPool()
	{
		// One simultaneous stream on the music stream; the last argument is the
		// sample-rate-converter quality.
		soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
		// 打开音频
		soundId = soundPool.load(IndexFront.this, R.raw.m1, 1);
	}

	/**
	 * 播放音乐
	 */
	private void playSound()
	{
		AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		float audioMaxVolume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);// 返回当前AudioManager对象的最大音量值
		float audioCurrentVolume = am
				.getStreamVolume(AudioManager.STREAM_MUSIC);// 返回当前AudioManager对象的音量值
		// Example: current volume 9 of a maximum 15 gives 0.6 for both channels.
		float volumeRatio = audioCurrentVolume / audioMaxVolume;
		// Loop -1 repeats the sample until paused, at normal rate 1.0 and priority 1.
		soundPool.play(soundId, volumeRatio, volumeRatio, 1, -1, 1.0f);
	}

	/**
	 * 停止播放音乐
	 */
	private void pauseSound()
	{
		// Release frees the whole pool, so no sound can be played through it afterwards; it runs
		// from onDestroy.
		soundPool.pause(soundId);
		soundPool.release();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// 在activity执行onDestroy时执行mMapView.onDestroy()，实现地图生命周期管理
		index_front_mapview.onDestroy();
		pauseSound();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		MobclickAgent.onResume(this);// 获取页面时长
		// 在activity执行onResume时执行mMapView.onResume ()，实现地图生命周期管理
		index_front_mapview.onResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		MobclickAgent.onPause(this);// 获取页面时长
		// 在activity执行onPause时执行mMapView.onPause ()，实现地图生命周期管理
		index_front_mapview.onPause();
	}

	/**
	 * 保存地图当前的状态
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// The map's state goes into the same bundle that onCreate later hands to the map view.
		index_front_mapview.onSaveInstanceState(outState);
	}

}
