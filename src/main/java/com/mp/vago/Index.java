/*
 * Runs the app's main map screen: it gets a device fix from the AMap location client, asks the
 * server which school is at that fix and which is the user's own, then loads the chosen school's
 * places and draws them as markers. onLocationChanged starts GetMySchool and GetMyInfo.
 * GetMySchool fills the school fields and calls initData, which either starts GetSchoolPoint or
 * first shows a popup asking which school to show. The chosen school lives in the static
 * MyApplication.SCHOOLID and SCHOOLNAME pair; the popup, the school list, onResume and
 * GetSchoolPoint all read or write it. Each camera move re-sorts mapList by distance and restyles
 * the nearest seven markers.
 */
package com.mp.vago;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.BounceInterpolator;
import android.view.animation.Interpolator;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationClientOption.AMapLocationMode;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.AMap.OnCameraChangeListener;
import com.amap.api.maps2d.AMap.OnMarkerClickListener;
import com.amap.api.maps2d.AMapUtils;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.LocationSource;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.Projection;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.CameraPosition;
import com.amap.api.maps2d.model.CircleOptions;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.services.core.LatLonPoint;
import com.mp.vago.service.UpdateService;
import com.mp.vago.utils.CommonUtil;
import com.mp.vago.utils.JSONParser;
import com.mp.vago.utils.MyApplication;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own location source, location listener, marker-click listener and camera listener,
 * so the map calls back into this Activity for each of these.
 */
public class Index extends Activity implements LocationSource, AMapLocationListener, OnMarkerClickListener, OnCameraChangeListener {

	/**
	 * Set by activate and cleared by deactivate; onLocationChanged ignores fixes while it is null.
	 */
	private LocationSource.OnLocationChangedListener mListener;
	/**
	 * Created lazily in activate, so a second activate while it exists does not start another
	 * client; deactivate destroys it and sets it back to null.
	 */
	private AMapLocationClient mlocationClient;
	private AMapLocationClientOption mLocationOption;
	private AMap aMap;
	private MapView index_mapview;
	/**
	 * Time of the last back press that showed the exit toast; starting at zero makes the first
	 * press always show the toast.
	 */
	private long m_exitTime = 0;
	/**
	 * Last device fix, written by onLocationChanged and sent as query parameters by GetMySchool
	 * and GetSchoolPoint; both stay 0.0 until a good fix arrives.
	 */
	private Double geoLat = 0.0;
	private Double geoLng = 0.0;
	/**
	 * Lowest zoom the camera may stay at; onCameraChange animates back to it when the user zooms
	 * out further.
	 */
	private float minZoom = 17.8f;
	private CommonUtil commonUtil;
	private JSONParser jp;
	private String formhash = "";
	/**
	 * School fields filled from the getcurschool response in GetMySchool: schoolid and schoolname
	 * are the school at the device fix, myschoolid and myschoolname the user's own, and an
	 * ismyschool of "0" makes initData ask before choosing.
	 */
	private String schoolid = "";
	private String schoolname = "";
	private String ismyschool = "";
	private String myschoolid = "";
	private String myschoolname = "";
	/**
	 * Center of the loaded school from getplacelist; GetSchoolPoint skips the camera move and
	 * circle when centerlatitude is empty, and both coordinates are passed on to IndexLeft and
	 * AllList.
	 */
	private String centershow = "";
	private String centerlongitude = "";
	private String centerlatitude = "";
	private LinearLayout index_left;
	private RelativeLayout index_right;
	private TextView index_school_name;
	private LinearLayout index_school_select_layout;
	private ImageView index_school_select_image;
	private TextView index_change_header_text;
	private RelativeLayout index_change_header_layout;
	private ChangeSchoolAdapter changeSchoolAdapter;
	/**
	 * One map per place from getplacelist, holding its JSON fields plus "marker" (the map Marker),
	 * "index" ("1" for the seven nearest, else "0") and, after a camera change, "distance" as an
	 * int.
	 */
	private List<Map<String, Object>> mapList = new ArrayList<Map<String, Object>>();
	private RelativeLayout index_change_layout;
	private MyApplication myApplication;
	private List<Map<String, Double>> markList = new ArrayList<Map<String, Double>>();
	/**
	 * School id last loaded by GetSchoolPoint; onResume compares it with MyApplication.SCHOOLID to
	 * reload the map when another screen changed the school.
	 */
	private String firstSchoolid = "";
	private String firstSchoolName = "";
	private ImageView index_change_close;
	private SoundPool soundPool;
	/**
	 * Notice count text from GetNoticeCount, forwarded to IndexLeft and AllList; a failed request
	 * leaves the previous value in place.
	 */
	private String countnewnotice = "0";
	private ImageView index_line1;
	private ImageView index_line2;
	private ImageView index_line3;
	/**
	 * Server version code parsed by GetVersion and compared with the installed one.
	 */
	private int sVersion = 0;
	private ImageView index_right_bg;
	private ImageView index_topbg;
	private ListView index_change_listview;
	/**
	 * Nearby schools from getcurschool, shown by ChangeSchoolAdapter below the header row.
	 */
	private List<Map<String, String>> nearSchoolList = new ArrayList<Map<String, String>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.index);
		// IndexFront is launched before this screen's own setup, and this Activity keeps running
		// beneath it.
		startActivity(new Intent(this, IndexFront.class));
		this.overridePendingTransition(R.anim.alpha_none_have, R.anim.alpha_have_have);
		index_mapview = (MapView) findViewById(R.id.index_mapview);
		// MapView needs its lifecycle calls forwarded; onCreate must reach it before init asks it
		// for the map.
		index_mapview.onCreate(savedInstanceState);
		initSoundPool();
		init();
		// initAttr creates commonUtil and jp, so the network check and GetVersion must come after
		// it.
		initAttr();

		if (commonUtil.isNetworkAvailable()) {
			new GetVersion().execute();
		}
	}

	/**
	 * Runs after GetMySchool succeeds: shows the user's school, then either loads its places or,
	 * when ismyschool is "0", clears SCHOOLID and asks which school to show. It also sets up the
	 * change-school list, with the user's own school as the header row.
	 */
	private void initData() {
		index_school_name.setText(myschoolname);
		if (ismyschool.equals("0")) {
			// An empty SCHOOLID marks that no school is chosen yet; the popup's dismiss listener
			// falls back to the user's own school while it is still empty.
			MyApplication.SCHOOLID = "";
			showGetSchoolPointPop();
		} else if (commonUtil.isNetworkAvailable()) {
			new GetSchoolPoint().execute();
		}
		index_change_header_text.setText(myschoolname);
		// Each call sets a new adapter over the same nearSchoolList.
		changeSchoolAdapter = new ChangeSchoolAdapter();
		index_change_listview.setAdapter(changeSchoolAdapter);
		// Tapping the header row switches back to the user's own school: it clears the map, shows
		// the top cover until GetSchoolPoint hides it, and fades the overlay out.
		index_change_header_layout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (commonUtil.isNetworkAvailable()) {
					MyApplication.SCHOOLID = myschoolid;
					MyApplication.SCHOOLNAME = myschoolname;

					index_topbg.setVisibility(View.VISIBLE);
					index_school_name.setText(MyApplication.SCHOOLNAME);
					// aMap.clear removes the old markers and the circle before GetSchoolPoint adds
					// new ones.
					aMap.clear();
					new GetSchoolPoint().execute();
					Animation animation = AnimationUtils.loadAnimation(Index.this, R.anim.alpha_have_none);
					index_change_layout.startAnimation(animation);
					// The overlay is hidden only when the fade ends so the fade stays visible; the
					// arrow then plays its up animation.
					animation.setAnimationListener(new AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {}
						@Override
						public void onAnimationRepeat(Animation animation) {}
						@Override
						public void onAnimationEnd(Animation animation) {
							index_change_layout.setVisibility(View.GONE);
							Animation animation2 = AnimationUtils.loadAnimation(Index.this, R.anim.index_select_up);
							index_school_select_image.startAnimation(animation2);
						}
					});
				}
			}
		});
	}

	private void init() {
		// Takes the map from the MapView only once; later calls keep the same aMap.
		if (aMap == null) {
			aMap = index_mapview.getMap();
			setUpMap();
		}
	}
	private void setUpMap() {
		aMap.setLocationSource(this);// 设置定位监听
		// Turning on my-location makes the map call activate on this Activity, which starts the
		// location client.
		aMap.setMyLocationEnabled(true);
		aMap.getUiSettings().setZoomControlsEnabled(false);
		aMap.setOnMarkerClickListener(this);
		// onCameraChange does the distance sort and marker restyling on every camera move.
		aMap.setOnCameraChangeListener(this);
	}

	/**
	 * Finds the views, creates the helpers, adds the list header and wires the two ways of closing
	 * the change-school overlay.
	 */
	private void initAttr() {
		jp = new JSONParser(this);
		commonUtil = new CommonUtil(this);
		myApplication = (MyApplication) getApplication();
		index_school_select_layout = (LinearLayout) findViewById(R.id.index_school_select_layout);
		index_school_select_image = (ImageView) findViewById(R.id.index_school_select_image);
		index_school_name = (TextView) findViewById(R.id.index_school_name);
		index_left = (LinearLayout) findViewById(R.id.index_left);
		index_line1 = (ImageView) findViewById(R.id.index_line1);
		index_line2 = (ImageView) findViewById(R.id.index_line2);
		index_line3 = (ImageView) findViewById(R.id.index_line3);
		index_right = (RelativeLayout) findViewById(R.id.index_right);
		index_right_bg = (ImageView) findViewById(R.id.index_right_bg);
		index_topbg = (ImageView) findViewById(R.id.index_topbg);
		// The tag on index_right records whether its slide-out has run: "1" after a tap, back to
		// "0" in onActivityResult.
		index_right.setTag("0");
		index_change_layout = (RelativeLayout) findViewById(R.id.index_change_layout);
		index_change_listview = (ListView) findViewById(R.id.index_change_listview);
		index_change_close = (ImageView) findViewById(R.id.index_change_close);

		// The header is added here, before initData sets the adapter, since older Android versions
		// only accept addHeaderView before setAdapter.
		initChangeHeader();

		// Close button: fades the overlay out, hides it when the fade ends, then turns the arrow
		// back up.
		index_change_close.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Animation animation = AnimationUtils.loadAnimation(Index.this, R.anim.alpha_have_none);
				index_change_layout.startAnimation(animation);
				animation.setAnimationListener(new AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {}
					@Override
					public void onAnimationRepeat(Animation animation) {}
					@Override
					public void onAnimationEnd(Animation animation) {
						index_change_layout.setVisibility(View.GONE);
						Animation animation2 = AnimationUtils.loadAnimation(Index.this, R.anim.index_select_up);
						index_school_select_image.startAnimation(animation2);
					}
				});
			}
		});
		// A tap on the overlay layout itself closes it the same way as the close button.
		index_change_layout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Animation animation = AnimationUtils.loadAnimation(Index.this, R.anim.alpha_have_none);
				index_change_layout.startAnimation(animation);
				animation.setAnimationListener(new AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {}
					@Override
					public void onAnimationRepeat(Animation animation) {}
					@Override
					public void onAnimationEnd(Animation animation) {
						index_change_layout.setVisibility(View.GONE);
						Animation animation2 = AnimationUtils.loadAnimation(Index.this, R.anim.index_select_up);
						index_school_select_image.startAnimation(animation2);
					}
				});
			}
		});
	}
	/**
	 * Inflates the header row for the user's own school and keeps its text and layout for
	 * initData.
	 */
	private void initChangeHeader() {
		View header = LayoutInflater.from(this).inflate(R.layout.index_change_header, null);
		index_change_header_text = (TextView) header.findViewById(R.id.index_change_header_text);
		index_change_header_layout = (RelativeLayout) header.findViewById(R.id.index_change_header_layout);
		index_change_listview.addHeaderView(header);
	}

	/**
	 * Full-screen popup offering an update; confirming starts UpdateService with the app name and
	 * shows a toast, cancelling only dismisses.
	 */
	private void showUpdateApkPop() {
		View view = LayoutInflater.from(this).inflate(R.layout.back_pop, null);
		final PopupWindow pop = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, false);
		pop.setAnimationStyle(R.style.pop_anim);
		// A background drawable is set because PopupWindow on older Android versions handles
		// outside touches and the back key only when it has one.
		pop.setFocusable(true);
		pop.setOutsideTouchable(true);
		pop.setBackgroundDrawable(new BitmapDrawable());
		pop.showAsDropDown(view);
		RelativeLayout back_outside = (RelativeLayout) view.findViewById(R.id.back_outside);
		TextView back_title = (TextView) view.findViewById(R.id.back_title);
		TextView back_content = (TextView) view.findViewById(R.id.back_content);
		final TextView back_cancel = (TextView) view.findViewById(R.id.back_cancel);
		TextView back_ok = (TextView) view.findViewById(R.id.back_ok);
		back_title.setText("提示");
		back_content.setText("发现新版本，是否立即更新？");
		back_ok.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent updateIntent = new Intent(Index.this, UpdateService.class);
				updateIntent.putExtra("app_name", getResources().getString(R.string.app_name));
				updateIntent.setAction("com.mp.vago.service.UpdateService");
				startService(updateIntent);
				MyApplication.ShowToast(Index.this, "正在后台下载最新版本");
				pop.dismiss();
			}
		});
		back_cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				pop.dismiss();
			}
		});
		// Empty listeners on the outer layout and the content text consume taps on them, so those
		// taps do nothing.
		back_outside.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {}
		});
		back_content.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {}
		});
	}



	/**
	 * AllList is started with code 222; a result code of 222 while index_right is slid out ("1")
	 * plays the reverse animations and resets the tag.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == 222) {
			if (index_right != null && index_right.getTag().toString().equals("1")) {
				index_right.setTag("0");
				Animation right = AnimationUtils.loadAnimation(Index.this, R.anim.index_right2);
				index_right.startAnimation(right);
				Animation bgAnimation = AnimationUtils.loadAnimation(Index.this, R.anim.index_right_bg2);
				index_right_bg.startAnimation(bgAnimation);
			}
		}
	}

	/**
	 * Asks whether to switch to the school at the device fix (schoolid and schoolname) instead of
	 * the user's own. OK loads that school and cancel loads the user's school; each sets
	 * MyApplication before GetSchoolPoint reads it.
	 */
	private void showGetSchoolPointPop() {
		View view = LayoutInflater.from(this).inflate(R.layout.back_pop, null);
		final PopupWindow pop = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, false);
		pop.setAnimationStyle(R.style.pop_anim);
		pop.setFocusable(true);
		pop.setOutsideTouchable(true);
		pop.setBackgroundDrawable(new BitmapDrawable());
		pop.showAsDropDown(view);
		RelativeLayout back_outside = (RelativeLayout) view.findViewById(R.id.back_outside);
		TextView back_title = (TextView) view.findViewById(R.id.back_title);
		TextView back_content = (TextView) view.findViewById(R.id.back_content);
		final TextView back_cancel = (TextView) view.findViewById(R.id.back_cancel);
		TextView back_ok = (TextView) view.findViewById(R.id.back_ok);
		back_title.setText("当前学校为" + schoolname);
		back_content.setText("是否切换到当前学校？");
		back_ok.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				MyApplication.SCHOOLID = schoolid;
				MyApplication.SCHOOLNAME = schoolname;
				if (commonUtil.isNetworkAvailable()) {
					new GetSchoolPoint().execute();
				}
				pop.dismiss();
			}
		});
		back_cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				MyApplication.SCHOOLID = myschoolid;
				MyApplication.SCHOOLNAME = myschoolname;
				if (commonUtil.isNetworkAvailable()) {
					new GetSchoolPoint().execute();
				}
				pop.dismiss();
			}
		});
		back_outside.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {}
		});
		back_content.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {}
		});
		// Dismissing by back or an outside tap leaves SCHOOLID empty from initData, so the user's
		// own school is loaded. After OK or cancel SCHOOLID holds the chosen id, so unless that id
		// is empty no second request starts. The title label is refreshed either way.
		pop.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss() {
				if (MyApplication.SCHOOLID.equals("")) {
					MyApplication.SCHOOLID = myschoolid;
					MyApplication.SCHOOLNAME = myschoolname;
					if (commonUtil.isNetworkAvailable()) {
						new GetSchoolPoint().execute();
					}
				}
				index_school_name.setText(MyApplication.SCHOOLNAME);
			}
		});
	}

	/**
	 * Copies latitude and longitude into a map LatLng; GetSchoolPoint uses it for the school
	 * center.
	 */
	public static LatLng convertToLatLng(LatLonPoint latLonPoint) {
		return new LatLng(latLonPoint.getLatitude(), latLonPoint.getLongitude());
	}

	/**
	 * Inflates index_marker, the layout given to every new marker and to markers ranked seventh or
	 * further by onCameraChange.
	 */
	private View getView(String title) {
		View view = getLayoutInflater().inflate(R.layout.index_marker, null);
		return view;
	}

	/**
	 * getView2 through getView7 each inflate their own marker layout and write the title into it;
	 * onCameraChange gives getView7 to the nearest marker down to getView2 for the sixth nearest.
	 */
	private View getView2(String title) {
		View view = getLayoutInflater().inflate(R.layout.index_marker2, null);
		TextView textView = (TextView) view.findViewById(R.id.index_marker_text2);
		textView.setText(title);
		return view;
	}

	private View getView3(String title) {
		View view = getLayoutInflater().inflate(R.layout.index_marker3, null);
		TextView textView = (TextView) view.findViewById(R.id.index_marker_text3);
		textView.setText(title);
		return view;
	}

	private View getView4(String title) {
		View view = getLayoutInflater().inflate(R.layout.index_marker4, null);
		TextView textView = (TextView) view.findViewById(R.id.index_marker_text4);
		textView.setText(title);
		return view;
	}

	private View getView5(String title) {
		View view = getLayoutInflater().inflate(R.layout.index_marker5, null);
		TextView textView = (TextView) view.findViewById(R.id.index_marker_text5);
		textView.setText(title);
		return view;
	}

	private View getView6(String title) {
		View view = getLayoutInflater().inflate(R.layout.index_marker6, null);
		TextView textView = (TextView) view.findViewById(R.id.index_marker_text6);
		textView.setText(title);
		return view;
	}

	private View getView7(String title) {
		View view = getLayoutInflater().inflate(R.layout.index_marker7, null);
		TextView textView = (TextView) view.findViewById(R.id.index_marker_text7);
		textView.setText(title);
		return view;
	}

	private void jumpPoint(final Marker marker, final LatLng latLng) {
		final Handler handler = new Handler();
		final long start = SystemClock.uptimeMillis();
		Projection proj = aMap.getProjection();
		Point startPoint = proj.toScreenLocation(latLng);
		startPoint.offset(0, -100);
		final LatLng startLatLng = proj.fromScreenLocation(startPoint);
		final long duration = 1500;
		final Interpolator interpolator = new BounceInterpolator();
		handler.post(new Runnable() {
			@Override
			public void run() {
				long elapsed = SystemClock.uptimeMillis() - start;
				float t = interpolator.getInterpolation((float) elapsed / duration);
				double lng = t * latLng.longitude + (1 - t) * startLatLng.longitude;
				double lat = t * latLng.latitude + (1 - t) * startLatLng.latitude;
				marker.setPosition(new LatLng(lat, lng));
				if (t < 1.0) {
					handler.postDelayed(this, 16);
				}
			}
		});
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		index_mapview.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		index_mapview.onDestroy();
		soundPool.release();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		index_mapview.onResume();

		SharedPreferences userinfo = getSharedPreferences("userinfo", MODE_PRIVATE);
		if (userinfo.getString("uid", "").equals("")) {
			Intent intent = new Intent(this, Welcome.class);
			startActivity(intent);
			finish();
		} else {
			// firstSchoolid is empty until the first GetSchoolPoint runs, so the first resume
			// after onCreate never reloads here. Example: school 12 was loaded and another screen
			// set SCHOOLID to 15; on return 12 differs from 15, so the map is cleared and
			// reloaded.
			if (!firstSchoolid.equals("") && !firstSchoolid.equals(MyApplication.SCHOOLID)) {
				if (commonUtil.isNetworkAvailable()) {
					index_topbg.setVisibility(View.VISIBLE);
					index_school_name.setText(MyApplication.SCHOOLNAME);
					aMap.clear();
					new GetSchoolPoint().execute();
				}
			}
			if (commonUtil.isNetworkAvailable()) {
				new GetNoticeCount().execute();
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		index_mapview.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void onLocationChanged(AMapLocation amapLocation) {
		if (mListener != null && amapLocation != null) {
			if (amapLocation != null && amapLocation.getErrorCode() == 0) {
				geoLat = amapLocation.getLatitude();
				geoLng = amapLocation.getLongitude();
				if (commonUtil.isNetworkAvailable()) {
					new GetMySchool().execute();
					new GetMyInfo().execute();
				}
				mlocationClient.stopLocation();
				aMap.setMyLocationEnabled(false);
			}
		}
	}

	@Override
	public void activate(OnLocationChangedListener listener) {
		mListener = listener;
		if (mlocationClient == null) {
			mlocationClient = new AMapLocationClient(this);
			mLocationOption = new AMapLocationClientOption();
			mlocationClient.setLocationListener(this);
			mLocationOption.setLocationMode(AMapLocationMode.Hight_Accuracy);
			mlocationClient.setLocationOption(mLocationOption);
			mlocationClient.startLocation();
		}
	}

	@Override
	public void deactivate() {
		mListener = null;
		if (mlocationClient != null) {
			mlocationClient.stopLocation();
			mlocationClient.onDestroy();
		}
		mlocationClient = null;
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		Intent intent = new Intent(this, PointList.class);
		intent.putExtra("placetid", marker.getTitle());
		startActivity(intent);
		return true;
	}

	@Override
	public void onCameraChange(CameraPosition cameraPosition) {
		// Zoom is kept at or above minZoom by animating back; that animation itself calls this
		// method again.
		if (cameraPosition.zoom < minZoom) {
			aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(cameraPosition.target, minZoom));
		}

		// Each distance is stored truncated to int under "distance" so the comparator can subtract
		// them. Example: distances 35.7 and 120.2 store 35 and 120 and sort in that order.
		float[] markerDistance = new float[mapList.size()];
		for (int i = 0; i < mapList.size(); i++) {
			Marker marker = (Marker) mapList.get(i).get("marker");
			markerDistance[i] = AMapUtils.calculateLineDistance(cameraPosition.target, marker.getPosition());
			mapList.get(i).put("distance", (int) markerDistance[i]);
		}

		Collections.sort(mapList, new Comparator<Map<String, Object>>() {
			@Override
			public int compare(Map<String, Object> o1, Map<String, Object> o2) {
				int map1value = (Integer) o1.get("distance");
				int map2value = (Integer) o2.get("distance");
				return map1value - map2value;
			}
		});

		// Beyond rank seven, markers already marked "0" are skipped so their icons are not rebuilt
		// on every move; a marker that just left the top seven is marked "0" and gets the plain
		// icon once. Example: a marker moving from rank 3 to rank 9 gets getView once, then is
		// skipped until it returns.
		for (int i = 0; i < mapList.size(); i++) {
			if (i > 6) {
				if (mapList.get(i).get("index").toString().equals("0")) continue;
				mapList.get(i).put("index", "0");
			} else {
				mapList.get(i).put("index", "1");
			}

			Marker marker = (Marker) mapList.get(i).get("marker");
			String subject = mapList.get(i).get("subject").toString();
			if (i == 0) {
				marker.setIcon(BitmapDescriptorFactory.fromView(getView7(subject)));
			} else if (i == 1) {
				marker.setIcon(BitmapDescriptorFactory.fromView(getView6(subject)));
			} else if (i == 2) {
				marker.setIcon(BitmapDescriptorFactory.fromView(getView5(subject)));
			} else if (i == 3) {
				marker.setIcon(BitmapDescriptorFactory.fromView(getView4(subject)));
			} else if (i == 4) {
				marker.setIcon(BitmapDescriptorFactory.fromView(getView3(subject)));
			} else if (i == 5) {
				marker.setIcon(BitmapDescriptorFactory.fromView(getView2(subject)));
			} else if (i == 6) {
				marker.setIcon(BitmapDescriptorFactory.fromView(getView(subject)));
			} else {
				marker.setIcon(BitmapDescriptorFactory.fromView(getView(subject)));
			}
		}
	}

	@Override
	public void onCameraChangeFinish(CameraPosition cameraPosition) {}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean flag = true;
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			if ((System.currentTimeMillis() - m_exitTime) > 2000) {
				Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
				m_exitTime = System.currentTimeMillis();
			} else {
				finish();
				System.exit(0);
				this.overridePendingTransition(R.anim.alpha_have_have, R.anim.alpha_have_none);
			}
		} else {
			flag = super.dispatchKeyEvent(event);
		}
		return flag;
	}

	/**
	 * Fetches the server's version code; onPostExecute shows the update popup when the code is all
	 * digits and above myApplication.localVersion. Example: server "15" with local 14 shows it,
	 * while "1.5" fails the digit check and nothing happens.
	 */
	class GetVersion extends AsyncTask<String, String, String> {
		boolean Net = true;
		@Override
		protected String doInBackground(String... params) {
			String str = null;
			List<NameValuePair> data = new ArrayList<NameValuePair>();
			String urls = CommonUtil.SERVER_IP + "api/appversion/android.php?appflag=1";
			JSONObject json = jp.makeHttpRequest(urls, "GET", data);
			// Net marks a missing response so onPostExecute shows the no-network message instead
			// of comparing.
			if (json == null) {
				Net = false;
			} else {
				try {
					// str is set to "" before parsing so a JSON error still leaves a non-null
					// value for matches.
					str = "";
					JSONObject dataObj = json.getJSONObject("data");
					str = dataObj.getString("version");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return str;
		}

		@Override
		protected void onPostExecute(String str) {
			super.onPostExecute(str);
			if (Net) {
				if (str.matches("[0-9]+")) {
					sVersion = Integer.parseInt(str);
					if (myApplication.localVersion < sVersion) {
						showUpdateApkPop();
					}
				}
			} else {
				commonUtil.nonet();
			}
		}
	}

	/**
	 * Loads the member's base info. A uid of "0" makes onPostExecute clear the stored userinfo and
	 * return to Welcome; for a non-zero uid with a non-zero school it stores editpermit in the
	 * "editpermit" preferences and returns the thread count.
	 */
	class GetMyInfo extends AsyncTask<String, String, String> {
		boolean Net = true;
		private String uidStr = "";

		@Override
		protected String doInBackground(String... params) {
			String str = null;
			List<NameValuePair> data = new ArrayList<NameValuePair>();
			String urls = CommonUtil.SERVER_IP + "member.php?mod=baseinfo&appflag=1";
			JSONObject json = jp.makeHttpRequest(urls, "GET", data);
			if (json != null) {
				try {
					JSONObject dataObj = json.getJSONObject("data");
					if (dataObj.getString("uid").equals("0")) {
						uidStr = "0";
					}
					// The edit permission is stored only when both uid and schoolid are non-zero;
					// otherwise str stays null.
					if (!(dataObj.get("uid").toString().equals("0") || dataObj.get("schoolid").toString().equals("0"))) {
						SharedPreferences editpermit = getSharedPreferences("editpermit", MODE_PRIVATE);
						Editor edit = editpermit.edit();
						edit.putString("state", dataObj.getString("editpermit"));
						edit.commit();
						str = dataObj.get("schoolthreadcount").toString();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return str;
		}

		@Override
		protected void onPostExecute(String str) {
			super.onPostExecute(str);
			// str is null when the request or parsing failed or when uid or schoolid was "0"; only
			// the uid "0" case leads back to Welcome.
			if (str == null) {
				if (uidStr.equals("0")) {
					SharedPreferences sp = getSharedPreferences("userinfo", MODE_PRIVATE);
					sp.edit().clear().commit();
					Intent intent = new Intent(Index.this, Welcome.class);
					startActivity(intent);
					finish();
					Index.this.overridePendingTransition(R.anim.alpha_have_have, R.anim.alpha_have_none);
				}
			}
		}
	}

	/**
	 * Reads the notice count into countnewnotice on the worker thread; the left and right button
	 * handlers read it later, so onPostExecute has nothing to do.
	 */
	class GetNoticeCount extends AsyncTask<String, String, String> {
		boolean Net = true;
		@Override
		protected String doInBackground(String... params) {
			List<NameValuePair> data = new ArrayList<NameValuePair>();
			String urls = CommonUtil.SERVER_IP + "api/appxq/myprompt.php?op=get&v=2";
			JSONObject json = jp.makeHttpRequest(urls, "GET", data);
			if (json == null) {
				Net = false;
			} else {
				try {
					JSONObject dataObj = json.getJSONObject("data");
					countnewnotice = dataObj.getString("countnewnotice");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(String str) {
			super.onPostExecute(str);
		}
	}

	/**
	 * Asks the server which school is at the device fix and which is the user's own. On result "1"
	 * it fills the school fields, saves both pairs to the "school" preferences and adds the nearby
	 * schools; onPostExecute then makes the user's school current and calls initData. Any other
	 * result shows the no-network message without a retry.
	 */
	class GetMySchool extends AsyncTask<String, String, String> {
		private boolean Net = true;
		private String success = "";
		@Override
		protected String doInBackground(String... params) {
			List<NameValuePair> data = new ArrayList<NameValuePair>();
			// The query sends the fix stored by onLocationChanged, with geoLng and geoLat written
			// as Double text.
			String urls = CommonUtil.SERVER_IP + "forum.php?mod=getcurschool&longitude=" + geoLng + "&latitude=" + geoLat + "&appflag=1";
			JSONObject json = jp.makeHttpRequest(urls, "GET", data);
			if (json == null) {
				Net = false;
			} else {
				try {
					JSONObject dataObj = json.getJSONObject("data");
					success = dataObj.getString("result");
					if (success.equals("1")) {
						formhash = dataObj.getString("formhash");
						schoolid = dataObj.getString("schoolid");
						schoolname = dataObj.getString("schoolname");
						ismyschool = dataObj.getString("ismyschool");
						myschoolid = dataObj.getString("myschoolid");
						myschoolname = dataObj.getString("myschoolname");

						SharedPreferences sp = getSharedPreferences("school", MODE_PRIVATE);
						Editor edit = sp.edit();
						edit.putString("myid", myschoolid);
						edit.putString("myname", myschoolname);
						edit.putString("otherid", schoolid);
						edit.putString("othername", schoolname);
						edit.commit();

						JSONArray nearschoollist = dataObj.getJSONArray("nearschoollist");
						for (int i = 0; i < nearschoollist.length(); i++) {
							JSONObject nearschoollistTemp = nearschoollist.getJSONObject(i);
							Map<String, String> map = new HashMap<String, String>();
							map.put("schoolid", nearschoollistTemp.getString("schoolid"));
							map.put("schoolname", nearschoollistTemp.getString("schoolname"));
							nearSchoolList.add(map);
						}
						return null;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(String str) {
			super.onPostExecute(str);
			if (Net) {
				if (success.equals("1")) {
					// The user's own school is made current first; initData may then clear it and
					// ask about the school at the fix.
					MyApplication.SCHOOLID = myschoolid;
					MyApplication.SCHOOLNAME = myschoolname;
					initData();
				} else {
					commonUtil.nonet();
				}
			} else {
				commonUtil.nonet();
				// 隔几秒再请求一次, 不立刻连续重发
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						// The retry checks isFinishing and the network again, so it stops once
						// this screen is closing or offline.
						if (!isFinishing() && commonUtil.isNetworkAvailable()) {
							new GetMySchool().execute();
						}
					}
				}, 5000);
			}
		}
	}

	/**
	 * Loads the places of the school in MyApplication.SCHOOLID and draws them. onPostExecute swaps
	 * in the parsed points, adds one marker each, moves the camera to the school center, and only
	 * then sets the listeners on the school picker and the left and right buttons, so these do
	 * nothing until a first successful load.
	 */
	class GetSchoolPoint extends AsyncTask<String, String, String> {
		private boolean Net = true;
		// Filled in the background, handed to mapList on the UI thread, where onCameraChange reads it.
		private List<Map<String, Object>> points = new ArrayList<Map<String, Object>>();
		@Override
		protected void onPreExecute() {
			// mapList is replaced, not cleared, so onCameraChange sees an empty list until
			// onPostExecute hands over the new points.
			mapList = new ArrayList<Map<String, Object>>();
		}

		@Override
		protected String doInBackground(String... params) {
			// firstSchoolid records the school being loaded, for the comparison in onResume.
			firstSchoolid = MyApplication.SCHOOLID;
			firstSchoolName = MyApplication.SCHOOLNAME;
			List<NameValuePair> data = new ArrayList<NameValuePair>();
			String urls = CommonUtil.SERVER_IP + "forum.php?mod=getplacelist&schoolid=" + MyApplication.SCHOOLID + "&longitude=" + geoLng + "&latitude=" + geoLat + "&appflag=1";
			JSONObject json = jp.makeHttpRequest(urls, "GET", data);
			if (json == null) {
				Net = false;
			} else {
				try {
					JSONObject dataObj = json.getJSONObject("data");
					centershow = dataObj.getString("centershow");
					centerlongitude = dataObj.getString("centerlongitude");
					centerlatitude = dataObj.getString("centerlatitude");
					JSONArray listjs = dataObj.getJSONArray("list");
					for (int i = 0; i < listjs.length(); i++) {
						JSONObject listTemp = listjs.getJSONObject(i);
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("tid", listTemp.getString("tid"));
						map.put("subject", listTemp.getString("subject"));
						map.put("replies", listTemp.getString("replies"));
						map.put("liketimes", listTemp.getString("liketimes"));
						map.put("author", listTemp.getString("author"));
						map.put("authorid", listTemp.getString("authorid"));
						map.put("dateline", listTemp.getString("dateline"));
						map.put("fid", listTemp.getString("fid"));
						map.put("special", listTemp.getString("special"));
						map.put("specialname", listTemp.getString("specialname"));
						map.put("longitude", listTemp.getString("longitude"));
						map.put("latitude", listTemp.getString("latitude"));
						// A JSON error part way through keeps the places parsed before it, and Net
						// stays true, so those are still drawn.
						points.add(map);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(String str) {
			super.onPostExecute(str);
			if (Net) {
				mapList = points;
				for (int i = 0; i < mapList.size(); i++) {
					String subject = mapList.get(i).get("subject").toString();
					String tid = mapList.get(i).get("tid").toString();
					double longitude = Double.parseDouble(mapList.get(i).get("longitude").toString());
					double latitude = Double.parseDouble(mapList.get(i).get("latitude").toString());
					MarkerOptions markerOptions = new MarkerOptions();
					// The tid goes into the marker title so onMarkerClick can pass it on.
					markerOptions.title(tid);
					// An anchor of 0.5, 0.5 centers the icon on the place's point.
					markerOptions.anchor(0.5f, 0.5f);
					markerOptions.position(new LatLng(latitude, longitude));
					markerOptions.zIndex(10.0f);
					markerOptions.icon(BitmapDescriptorFactory.fromView(getView(subject)));
					Marker marker = aMap.addMarker(markerOptions);
					mapList.get(i).put("marker", marker);
					// The first index values follow the server's list order; the first
					// onCameraChange replaces them with distance ranks.
					if (i < 7) {
						mapList.get(i).put("index", "1");
					} else {
						mapList.get(i).put("index", "0");
					}
				}

				// An empty centerlatitude skips both the camera move and the circle; zoom 18 is
				// above minZoom, so onCameraChange does not pull it back.
				if (!centerlatitude.equals("")) {
					aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(convertToLatLng(new LatLonPoint(Double.parseDouble(centerlatitude), Double.parseDouble(centerlongitude))), 18));
					// The circle is centered on the school center, with a translucent white stroke
					// and a mostly opaque white fill.
					CircleOptions co = new CircleOptions();
					co.center(new LatLng(Double.parseDouble(centerlatitude), Double.parseDouble(centerlongitude)));
					co.radius(99999);
					co.strokeColor(Color.parseColor("#50ffffff"));
					co.fillColor(Color.parseColor("#e0ffffff"));
					aMap.addCircle(co);
				}

				// Hides the cover shown while switching schools.
				index_topbg.setVisibility(View.GONE);

				index_school_select_layout.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						index_change_layout.setVisibility(View.VISIBLE);
						Animation animation = AnimationUtils.loadAnimation(Index.this, R.anim.alpha_none_have);
						index_change_layout.startAnimation(animation);
						Animation animation2 = AnimationUtils.loadAnimation(Index.this, R.anim.index_select_down);
						index_school_select_image.startAnimation(animation2);
					}
				});

				index_left.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// The click sound plays only when the "music" preference "state" is true,
						// and it defaults to false.
						SharedPreferences music = getSharedPreferences("music", MODE_PRIVATE);
						if (music.getBoolean("state", false)) {
							playSound();
						}
						Intent intent = new Intent(Index.this, IndexLeft.class);
						intent.putExtra("countnewnotice", countnewnotice);
						intent.putExtra("centerlongitude", centerlongitude);
						intent.putExtra("centerlatitude", centerlatitude);
						startActivity(intent);
					}
				});

				// Right button: tags itself "1", slides out with its background, and opens AllList
				// for a result only when the background animation ends; onActivityResult reverses
				// the slide.
				index_right.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						SharedPreferences music = getSharedPreferences("music", MODE_PRIVATE);
						if (music.getBoolean("state", false)) {
							playSound();
						}
						index_right.setTag("1");
						Animation right = AnimationUtils.loadAnimation(Index.this, R.anim.index_right);
						index_right.startAnimation(right);

						Animation bgAnimation = AnimationUtils.loadAnimation(Index.this, R.anim.index_right_bg);
						index_right_bg.startAnimation(bgAnimation);
						bgAnimation.setAnimationListener(new AnimationListener() {
							@Override
							public void onAnimationStart(Animation animation) {}
							@Override
							public void onAnimationRepeat(Animation animation) {}
							@Override
							public void onAnimationEnd(Animation animation) {
								Intent intent = new Intent(Index.this, AllList.class);
								intent.putExtra("countnewnotice", countnewnotice);
								intent.putExtra("centerlongitude", centerlongitude);
								intent.putExtra("centerlatitude", centerlatitude);
								startActivityForResult(intent, 222);
							}
						});
					}
				});
			} else {
				// With no response the map stays cleared and the top cover stays visible.
				commonUtil.nonet();
				// 隔几秒再请求一次, 不立刻连续重发
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						// The retry reads MyApplication.SCHOOLID when it runs, so a school chosen
						// in the meantime is the one loaded.
						if (!isFinishing() && commonUtil.isNetworkAvailable()) {
							new GetSchoolPoint().execute();
						}
					}
				}, 5000);
			}
		}
	}

	/**
	 * Lists nearSchoolList below the header row; tapping a name makes that school current and
	 * reloads the map the same way the header row does.
	 */
	class ChangeSchoolAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return nearSchoolList.size();
		}
		@Override
		public Object getItem(int position) {
			return nearSchoolList.get(position);
		}
		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Reuses a recycled row's holder so findViewById runs only when a row is first
			// inflated.
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(Index.this).inflate(R.layout.index_change_item, null);
				holder.index_change_item_text = (TextView) convertView.findViewById(R.id.index_change_item_text);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Names pass through Html.fromHtml, so HTML entities and tags in them are rendered
			// rather than shown as raw text.
			holder.index_change_item_text.setText(Html.fromHtml(nearSchoolList.get(position).get("schoolname")));

			// A new listener is set on each bind with the current position, so a reused row acts
			// for the school it now shows.
			holder.index_change_item_text.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Without network the tap does nothing and the overlay stays open.
					if (commonUtil.isNetworkAvailable()) {
						MyApplication.SCHOOLID = nearSchoolList.get(position).get("schoolid");
						MyApplication.SCHOOLNAME = nearSchoolList.get(position).get("schoolname");

						index_topbg.setVisibility(View.VISIBLE);
						index_school_name.setText(MyApplication.SCHOOLNAME);
						aMap.clear();
						new GetSchoolPoint().execute();
						Animation animation = AnimationUtils.loadAnimation(Index.this, R.anim.alpha_have_none);
						index_change_layout.startAnimation(animation);
						animation.setAnimationListener(new AnimationListener() {
							@Override
							public void onAnimationStart(Animation animation) {}
							@Override
							public void onAnimationRepeat(Animation animation) {}
							@Override
							public void onAnimationEnd(Animation animation) {
								index_change_layout.setVisibility(View.GONE);
								Animation animation2 = AnimationUtils.loadAnimation(Index.this, R.anim.index_select_up);
								index_school_select_image.startAnimation(animation2);
							}
						});
					}
				}
			});
			return convertView;
		}

		private class ViewHolder {
			private TextView index_change_item_text;
		}
	}

	private void initSoundPool() {
		// A pool with one stream on the music stream; load works asynchronously, and playSound
		// plays the returned id.
		soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
		soundId = soundPool.load(Index.this, R.raw.m2, 1);
	}

	/**
	 * Id of the loaded click sound; 0 until initSoundPool runs in onCreate.
	 */
	int soundId = 0;
	/**
	 * Plays at the music stream's current volume as a fraction of its maximum. Example: volume 6
	 * of a maximum of 15 plays both channels at 0.4.
	 */
	private void playSound() {
		AudioManager am = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
		float audioMaxVolume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		float audioCurrentVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
		float volumeRatio = audioCurrentVolume / audioMaxVolume;
		soundPool.play(soundId, volumeRatio, volumeRatio, 1, 0, 1f);
	}

}
