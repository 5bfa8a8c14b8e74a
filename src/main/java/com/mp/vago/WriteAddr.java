/*
 * Lets the user pick or create a named place near a school, shown over a map header and a list.
 * onCreate reads the centre coordinates and user details and sets up the map header, which starts
 * device location. When online, it starts two background requests: one loads the place list into
 * mapList, the other loads the form values a new-place post needs. Typing in the search field
 * filters mapList by subject into searchList; when nothing matches, the empty-result row opens a
 * popup whose create button runs DoSubmit, and a successful submit returns the typed name and the
 * server's tid to the caller. The outer-class fields are the shared state: the tasks write them
 * off the UI thread, and the listeners and the submit read them.
 */
package com.mp.vago;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.LocationSource;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.services.core.LatLonPoint;
import com.mp.vago.adapter.WriteAddrAdapter;
import com.mp.vago.utils.CommonUtil;
import com.mp.vago.utils.JSONParser;
import com.mp.vago.utils.MyApplication;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the map's location source: the map calls activate when its my-location layer is switched
 * on, and the location client reports back through onLocationChanged.
 */
public class WriteAddr extends Activity implements LocationSource,
		AMapLocationListener {
	private RelativeLayout write_addr_search_edit_layout, write_addr_search_layout, write_addr_search_nodata_layout;
	private ListView write_addr_listview,write_addr_searchlist;
	private ImageView write_addr_back;//头部的后退按钮
	/**
	 * Each entry is a map of string values keyed tid, subject, replies, liketimes, author,
	 * authorid, dateline, fid, special, specialname, longitude and latitude; search reads only
	 * subject.
	 */
	private List<Map<String, Object>> mapList = new ArrayList<Map<String, Object>>();
	/**
	 * initAttr overwrites these with the intent extras, which must be present and parse as
	 * doubles, since setUpMap passes them to Double.parseDouble.
	 */
	private String centerlatitude = "0", centerlongitude = "0";
	private CommonUtil commonUtil;
	
	private JSONParser jp;//获取数据的工具类
	
	private MapView write_addr_header_mapview;
	private AMap aMap;

	private OnLocationChangedListener mListener;
	private AMapLocationClient mlocationClient;//高德地图定位客户端
	private AMapLocationClientOption mLocationOption;
	
	private WriteAddrAdapter writeAddrAdapter;
	
	/**
	 * Replaced with a new list on each search rather than cleared, so each adapter keeps its own
	 * list.
	 */
	private List<Map<String, Object>> searchList = new ArrayList<Map<String, Object>>();
	
	private WriteAddrAdapter searchAdapter;
	
	private LinearLayout write_addr_edit_outside,write_addr_edit_inside;
	
	private EditText write_addr_edit;
	
	private ImageView write_addr_close;
	
	private TextView write_addr_search_nodata_text;
	
	/**
	 * GetCreateAddrData fills formhash through schoolname, DoSubmit fills success and addrtid, and
	 * uid and username come from the userinfo preferences.
	 */
	private String formhash = "", posttime = "", fid = "", special = "", schooltid = "",
			schoolname = "", uid = "", username = "",success="",addrtid="";

	/**
	 * Sent as placemapapimark; both stay 0.0 until onLocationChanged gets a location result with
	 * error code 0.
	 */
	private Double geoLat = 0.0;

	private Double geoLng = 0.0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.write_addr);
		overridePendingTransition(R.anim.right_to_center,
				R.anim.alpha_have_have);
		// initAttr creates commonUtil, so it must run before the network check below.
		initAttr(savedInstanceState);
		// Offline, neither task starts: the list stays empty and a later submit would carry empty
		// form values, though the create button rechecks the network itself.
		if (commonUtil.isNetworkAvailable()) {
			new GetSchoolPoint().execute();
			new GetCreateAddrData().execute();
		}
	}

	// 页面变量的属性
	private void initAttr(Bundle savedInstanceState) {
		// getStringExtra returns null for an absent extra, so callers must pass both coordinates
		// as decimal strings, e.g. "39.9" and "116.4".
		centerlatitude = getIntent().getStringExtra("centerlatitude");
		centerlongitude = getIntent().getStringExtra("centerlongitude");
		jp = new JSONParser(this);
		commonUtil = new CommonUtil(this);
		// A missing uid or username falls back to an empty string, which DoSubmit posts as it is.
		SharedPreferences sp = getSharedPreferences("userinfo", MODE_PRIVATE);
		uid = sp.getString("uid", "");
		username = sp.getString("username", "");
		write_addr_back = (ImageView) findViewById(R.id.write_addr_back);
		write_addr_search_edit_layout = (RelativeLayout) findViewById(R.id.write_addr_search_edit_layout);
		write_addr_listview = (ListView) findViewById(R.id.write_addr_listview);
		write_addr_searchlist = (ListView) findViewById(R.id.write_addr_searchlist);
		write_addr_search_layout = (RelativeLayout) findViewById(R.id.write_addr_search_layout);
		write_addr_search_nodata_layout = (RelativeLayout) findViewById(R.id.write_addr_search_nodata_layout);
		write_addr_search_nodata_text = (TextView) findViewById(R.id.write_addr_search_nodata_text);
		write_addr_edit_outside = (LinearLayout) findViewById(R.id.write_addr_edit_outside);
		write_addr_edit_inside = (LinearLayout) findViewById(R.id.write_addr_edit_inside);
		write_addr_edit = (EditText) findViewById(R.id.write_addr_edit);
		write_addr_close = (ImageView) findViewById(R.id.write_addr_close);
		// Views are looked up first because initHeader adds a header to write_addr_listview and
		// initListener attaches to the other views.
		initHeader(savedInstanceState);
		initListener();
	}

	// 设置listview表头
	private void initHeader(Bundle savedInstanceState) {
		View headView = LayoutInflater.from(this).inflate(
				R.layout.write_addr_header, null);
		write_addr_header_mapview = (MapView) headView.findViewById(R.id.write_addr_header_mapview);
		// MapView needs its own onCreate with the saved state before getMap is used; the lifecycle
		// methods near the end of the class forward its other callbacks.
		write_addr_header_mapview.onCreate(savedInstanceState);
		init();
		// The header is added here, before GetSchoolPoint calls setAdapter, which older ListView
		// versions require.
		write_addr_listview.addHeaderView(headView);
	}

	/**
	 * 初始化AMap对象
	 */
	private void init() {
		// The null check means the map is configured at most once even if init runs again.
		if (aMap == null) {
			aMap = write_addr_header_mapview.getMap();
			setUpMap();
		}
	}

	// 初始化地图位置
	private void setUpMap() {
		// Registering this activity as source and then enabling the my-location layer makes the
		// map call activate, which starts the location client.
		aMap.setLocationSource(this);// 设置定位监听
		aMap.getUiSettings().setMyLocationButtonEnabled(true);// 设置默认定位按钮是否显示
		aMap.setMyLocationEnabled(true);
		aMap.getUiSettings().setZoomControlsEnabled(false);
		aMap.getUiSettings().setZoomControlsEnabled(false);// 关闭缩放
		aMap.getUiSettings().setScaleControlsEnabled(false);// 关闭比例尺
		// Zoom level 18 frames the school coordinates from the intent closely.
		aMap.animateCamera(CameraUpdateFactory
				.newLatLngZoom(
						convertToLatLng(new LatLonPoint(Double
								.parseDouble(centerlatitude), Double
								.parseDouble(centerlongitude))), 18));
		MarkerOptions markerOptions = new MarkerOptions();
		// Anchor 0.5,0.5 puts the centre of the marker view on the coordinate.
		markerOptions.anchor(0.5f, 0.5f);
		markerOptions.position(new LatLng(Double.parseDouble(centerlatitude),Double.parseDouble(centerlongitude)));
		// 设置Marker覆盖物的Z轴高度。
		markerOptions.zIndex(10);
		// 设置 Marker覆盖物的图片。
		markerOptions.icon(BitmapDescriptorFactory.fromView(getView7(MyApplication.SCHOOLNAME)));
		// 往地图上添加Marker。
		aMap.addMarker(markerOptions);
		aMap.animateCamera(CameraUpdateFactory
				.newLatLngZoom(
						convertToLatLng(new LatLonPoint(Double
								.parseDouble(centerlatitude), Double
								.parseDouble(centerlongitude))), 18));
	}

	/**
	 * 定位结果回调，定位成功后只定位一次
	 */
	@Override
	public void onLocationChanged(AMapLocation amapLocation) {
		// mListener is null after deactivate, so results arriving then are ignored.
		if (mListener != null && amapLocation != null) {
			if (amapLocation != null && amapLocation.getErrorCode() == 0) {
				// Only a result with error code 0 is drawn and stored; the client is then stopped,
				// so geoLat and geoLng keep this single position for DoSubmit.
				mListener.onLocationChanged(amapLocation);
				geoLat = amapLocation.getLatitude();
				geoLng = amapLocation.getLongitude();
				mlocationClient.stopLocation();
				aMap.setMyLocationEnabled(false);
			} else {
				// A failed result does not stop the client, so it may report again and a later
				// success still sets geoLat and geoLng.
				String errText = "定位失败," + amapLocation.getErrorCode() + ": "
						+ amapLocation.getErrorInfo();
			}
		}
	}

	/**
	 * 激活定位
	 */
	@Override
	public void activate(OnLocationChangedListener listener) {
		mListener = listener;
		// The client is built once; repeated activate calls only replace mListener. High-accuracy
		// mode lets it combine GPS and network positioning.
		if (mlocationClient == null) {
			mlocationClient = new AMapLocationClient(this);
			mLocationOption = new AMapLocationClientOption();
			mlocationClient.setLocationListener(this);
			mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
			mlocationClient.setLocationOption(mLocationOption);
			mlocationClient.startLocation();
		}
	}

	/**
	 * 停止定位
	 */
	@Override
	public void deactivate() {
		// Clearing mListener first makes onLocationChanged drop any result that arrives during
		// shutdown; nulling the client lets a later activate build a fresh one.
		mListener = null;
		if (mlocationClient != null) {
			mlocationClient.stopLocation();
			mlocationClient.onDestroy();
		}
		mlocationClient = null;
	}

	// LatLonPoint转为LatLng
	public static LatLng convertToLatLng(LatLonPoint latLonPoint) {
		// Copies latitude and longitude from the search-services point type into the map's own
		// type.
		return new LatLng(latLonPoint.getLatitude(), latLonPoint.getLongitude());
	}

	// 把View变成Bitmap
	public static Bitmap getViewBitmap(View addViewContent) {
		// UNSPECIFIED specs let the view take its natural size, and layout must follow so it has
		// bounds before the drawing cache is built.
		addViewContent.measure(
				android.view.View.MeasureSpec.makeMeasureSpec(0,
						android.view.View.MeasureSpec.UNSPECIFIED),
				android.view.View.MeasureSpec.makeMeasureSpec(0,
						android.view.View.MeasureSpec.UNSPECIFIED));
		addViewContent.layout(0, 0, addViewContent.getMeasuredWidth(),
				addViewContent.getMeasuredHeight());
		addViewContent.buildDrawingCache();
		return addViewContent.getDrawingCache();
	}
	
	// 生成显示标题的标记视图
	private View getView7(String title) {
		// Inflated without a parent because the view is only rendered into a marker icon, not
		// attached to the screen.
		final View markerView = getLayoutInflater().inflate(
				R.layout.index_marker7, null);
		TextView marker_text = (TextView) markerView
				.findViewById(R.id.index_marker_text7);
		marker_text.setText(title);
		return markerView;
	}

	private void initListener() {
		write_addr_back.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// finish comes before overridePendingTransition so the exit animation applies to
				// this closing activity.
				finish();
				overridePendingTransition(R.anim.alpha_have_have,
						R.anim.center_to_right);
			}
		});
		write_addr_search_edit_layout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Acts only while the collapsed search bar is shown, so repeat taps do not replay
				// the animation or reopen the keyboard.
				if(write_addr_edit_outside.getVisibility() == View.VISIBLE){
					write_addr_edit_outside.setVisibility(View.GONE);
					write_addr_edit_inside.setVisibility(View.VISIBLE);
					Animation edit_out = AnimationUtils.loadAnimation(WriteAddr.this, R.anim.write_addr_search_outside);
					write_addr_edit_inside.startAnimation(edit_out);
					write_addr_edit.setFocusable(true);
					write_addr_edit.requestFocus();
					commonUtil.showSoftKeyBoard(write_addr_edit);
				}
			}
		});
		write_addr_edit.setOnEditorActionListener(new OnEditorActionListener() {
			
			// The search key repeats the filtering that afterTextChanged already does, so pressing
			// it on typed text gives the same result.
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// 如果点击了搜索
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					// Blankness is checked on trimmed text, but matching uses the untrimmed text,
					// so " lib" only matches subjects containing that leading space.
					if (!write_addr_edit.getText().toString().trim().equals("")) {
						searchList = new ArrayList<Map<String, Object>>();
						write_addr_search_layout.setVisibility(View.VISIBLE);
						//显示搜索结果
						for (int i = 0; i < mapList.size(); i++) {
							// contains is case-sensitive: text "lib" matches subject "Main
							// library" but not "Library".
							if(mapList.get(i).get("subject").toString().contains(write_addr_edit.getText().toString())) {
								searchList.add(mapList.get(i));
							}
						}
						if (searchList.size() == 0) {
							write_addr_searchlist.setVisibility(View.GONE);
							write_addr_search_nodata_layout.setVisibility(View.VISIBLE);
							write_addr_search_nodata_text.setText("在这里添加一个新的地点：“"+ write_addr_edit.getText().toString() + "”");
							// The create popup reads whatever is in the field when its create
							// button is pressed, not the text at the time of this search.
							write_addr_search_nodata_layout
									.setOnClickListener(new OnClickListener() {

										@Override
										public void onClick(View v) {
											commonUtil.hiddenSoftKeyBoard(write_addr_edit);
											showCreatePop();
										}
									});
						} else {
							write_addr_searchlist.setVisibility(View.VISIBLE);
							write_addr_search_nodata_layout.setVisibility(View.GONE);
						}
						// A fresh adapter is built on the new list because searchList was
						// replaced, not updated in place.
						searchAdapter = new WriteAddrAdapter(WriteAddr.this,searchList);
						write_addr_searchlist.setAdapter(searchAdapter);
					} else {
						MyApplication.ShowToast(WriteAddr.this, "请输入内容后进行搜索");
					}
				}
				// Returning false leaves the editor to its default handling of the action.
				return false;
			}
		});
		write_addr_search_layout.setOnClickListener(new OnClickListener() {//清空输入框中的内容

			@Override
			public void onClick(View v) {
				// Setting empty text triggers afterTextChanged, which hides this layout and the
				// close button.
				write_addr_edit.setText(""); 
			}
		});
		write_addr_edit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			// Fires after every edit, so results update while typing; an emptied field hides the
			// results layer and the close button.
			@Override
			public void afterTextChanged(Editable s) {
				// 当输入框中的内容不为空的时候才执行搜索
				if (!write_addr_edit.getText().toString().trim().equals("")) {
					write_addr_close.setVisibility(View.VISIBLE);
					write_addr_search_layout.setVisibility(View.VISIBLE);
					searchList = new ArrayList<Map<String, Object>>();
					write_addr_search_layout.setVisibility(View.VISIBLE);
					for (int i = 0; i < mapList.size(); i++) {
						if (mapList.get(i).get("subject").toString()
								.contains(write_addr_edit.getText().toString())) {
							searchList.add(mapList.get(i));
						}
					}
					if (searchList.size() == 0) {
						write_addr_searchlist.setVisibility(View.GONE);
						write_addr_search_nodata_layout
								.setVisibility(View.VISIBLE);
						write_addr_search_nodata_text.setText("在这里添加一个新的地点：“"
								+ write_addr_edit.getText().toString() + "”");
						write_addr_search_nodata_layout
								.setOnClickListener(new OnClickListener() {

									@Override
									public void onClick(View v) {
										commonUtil
												.hiddenSoftKeyBoard(write_addr_edit);
										showCreatePop();
									}
								});
					} else {
						write_addr_searchlist.setVisibility(View.VISIBLE);
						write_addr_search_nodata_layout
								.setVisibility(View.GONE);
					}
					searchAdapter = new WriteAddrAdapter(WriteAddr.this,
							searchList);
					write_addr_searchlist.setAdapter(searchAdapter);
				} else {
					write_addr_close.setVisibility(View.GONE);
					write_addr_search_layout.setVisibility(View.GONE);
				}
			}
		});
		write_addr_close.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Same effect as tapping the search layout: clearing the text hides the results
				// through afterTextChanged.
				write_addr_edit.setText("");
			}
		});
	}

	@Override
	public void onBackPressed() {
		// Plays the same exit animation as the header's back button.
		super.onBackPressed();
		overridePendingTransition(R.anim.alpha_have_have,
				R.anim.center_to_right);
	}
	//显示创建地址的popupwindow
	private void showCreatePop(){
		final View view = LayoutInflater.from(this).inflate(
				R.layout.write_addr_pop, null);
		// The popup fills the screen; tapping write_addr_pop_outside dismisses it, as cancel does.
		final PopupWindow pop = new PopupWindow(view, LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT, false);
		pop.setAnimationStyle(R.style.pop_anim);
		pop.setFocusable(true);
		pop.setOutsideTouchable(true);
		// A background drawable is set because on older Android versions PopupWindow only handles
		// outside touches and back-key dismissal when it has one.
		pop.setBackgroundDrawable(new BitmapDrawable());
		pop.showAsDropDown(view);
		RelativeLayout write_addr_pop_outside = (RelativeLayout) view
				.findViewById(R.id.write_addr_pop_outside);
		TextView write_addr_pop_create = (TextView) view
				.findViewById(R.id.write_addr_pop_create);
		TextView write_addr_pop_cancel = (TextView) view
				.findViewById(R.id.write_addr_pop_cancel);
		write_addr_pop_outside.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				pop.dismiss();
			}
		});
		write_addr_pop_create.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The popup is dismissed whether or not a submit started; offline, nothing is
				// sent.
				if (commonUtil.isNetworkAvailable()) {
					new DoSubmit().execute();
				}
				pop.dismiss();
			}
		});
		write_addr_pop_cancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				pop.dismiss();
			}
		});

	}

	// 地图的系列活动
	@Override
	public void onResume() {
		super.onResume();
		// MapView must receive the activity's lifecycle callbacks, and these four methods forward
		// them; MobclickAgent pairs onResume with onPause to time the page session.
		write_addr_header_mapview.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		write_addr_header_mapview.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves map state into the bundle that initHeader hands back to MapView.onCreate when the
		// activity is recreated.
		write_addr_header_mapview.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		write_addr_header_mapview.onDestroy();
	}

	// 获取学校的地点
	class GetSchoolPoint extends AsyncTask<String, String, String> {
		/**
		 * Net is false when no response came back or the response is malformed.
		 */
		private boolean Net = true;
		// Filled on the worker thread and handed to mapList on the UI thread in onPostExecute.
		private List<Map<String, Object>> points = new ArrayList<Map<String, Object>>();

		@Override
		protected void onPreExecute() {
			// The search listeners read mapList on the UI thread. Searching before this task
			// finishes filters the empty list.
			mapList = new ArrayList<Map<String, Object>>();
		}

		@Override
		protected String doInBackground(String... params) {
			List<NameValuePair> params1 = new ArrayList<NameValuePair>();
			// The current centre goes with the request, and the server answers with its own centre
			// as well.
			String url = CommonUtil.SERVER_IP + "forum.php?mod=getplacelist" + "&schoolid=" + MyApplication.SCHOOLID
					+ "&longitude=" + centerlongitude + "&latitude="
					+ centerlatitude + "&appflag=1";
			JSONObject json = jp.makeHttpRequest(url, "GET", params1);
			if (json == null) {
				Net = false;
			} else {
				try {
					JSONObject data = json.getJSONObject("data");
					// Only the centre fields change; the map header was already centred and marked
					// in setUpMap and is not moved.
					centerlongitude = data.getString("centerlongitude");
					centerlatitude = data.getString("centerlatitude");
					JSONArray list = data.getJSONArray("list");
					// A missing key in any entry throws JSONException, and then none of the parsed
					// places are published, since onPostExecute hands points over only when Net is
					// true.
					for (int i = 0; i < list.length(); i++) {
						JSONObject jo = list.getJSONObject(i);
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("tid", jo.getString("tid"));
						map.put("subject", jo.getString("subject"));
						map.put("replies", jo.getString("replies"));
						map.put("liketimes", jo.getString("liketimes"));
						map.put("author", jo.getString("author"));
						map.put("authorid", jo.getString("authorid"));
						map.put("dateline", jo.getString("dateline"));
						map.put("fid", jo.getString("fid"));
						map.put("special", jo.getString("special"));
						map.put("specialname", jo.getString("specialname"));
						map.put("longitude", jo.getString("longitude"));
						map.put("latitude", jo.getString("latitude"));
						points.add(map);
					}
				} catch (JSONException e) {
					Net = false;
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (Net) {
				// The finished list is swapped in on the UI thread, so the search listeners never
				// see a half-filled list.
				mapList = points;
				writeAddrAdapter = new WriteAddrAdapter(WriteAddr.this, mapList);
				write_addr_listview.setAdapter(writeAddrAdapter);
			} else {
				commonUtil.nonet();
			}
		}
	}

	// 获取参数
	class GetCreateAddrData extends AsyncTask<String, String, String> {
		/**
		 * Set false on no response or malformed data; onPostExecute then shows the no-network
		 * notice.
		 */
		boolean Net = true;

		@Override
		protected String doInBackground(String... params) {
			List<NameValuePair> params1 = new ArrayList<NameValuePair>();
			// The values this fetches (formhash, posttime, fid, etc.) are needed by DoSubmit. If
			// it has not finished, or failed, the submit sends the initial empty strings; a failure
			// shows the no-network notice.
			String url = CommonUtil.SERVER_IP
					+ "forum.php?mod=post&action=newthread&fid=37&schoolid="
					+ MyApplication.SCHOOLID + "&appflag=1";
			JSONObject json = jp.makeHttpRequest(url, "GET", params1);
			if (json == null) {
				Net = false;
			} else {
				try {
					JSONObject data = json.getJSONObject("data");
					// Values assigned before a missing key stay set, so a partial response can
					// leave some of these fields filled and the rest empty.
					formhash = data.getString("formhash");
					posttime = data.getString("posttime");
					fid = data.getString("fid");
					special = data.getString("special");
					schooltid = data.getString("schooltid");
					schoolname = data.getString("schoolname");
				} catch (JSONException e) {
					Net = false;
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (!Net) {
				commonUtil.nonet();
			}
		}
	}
	
	//提交
	class DoSubmit extends AsyncTask<String, String, String>{
		/**
		 * False when there is no response or the reply lacks data.success or data.tid.
		 */
		boolean Net = true;
		@Override
		protected String doInBackground(String... params) {
			List<NameValuePair> params1 = new ArrayList<NameValuePair>();
			// fid goes in the body both as newthfid and as fid, and again in the URL.
			params1.add(new BasicNameValuePair("formhash", formhash));
			params1.add(new BasicNameValuePair("posttime", posttime));
			params1.add(new BasicNameValuePair("newthfid", fid));
			params1.add(new BasicNameValuePair("fid", fid));
			params1.add(new BasicNameValuePair("uid", uid));
			params1.add(new BasicNameValuePair("username", username));
			params1.add(new BasicNameValuePair("subject", write_addr_edit.getText().toString()));
			// The message is the name cut to its first 16 characters: a 20-character name sends
			// characters 0 to 15, a 10-character one is sent whole.
			if(write_addr_edit.getText().toString().length() > 16){
				params1.add(new BasicNameValuePair("message", write_addr_edit.getText().toString().substring(0, 16)));
			}else{
				params1.add(new BasicNameValuePair("message", write_addr_edit.getText().toString()));
			}
			params1.add(new BasicNameValuePair("schoolid", MyApplication.SCHOOLID));
			// The school name comes from MyApplication, not the schoolname fetched by
			// GetCreateAddrData.
			params1.add(new BasicNameValuePair("schoolname", MyApplication.SCHOOLNAME));
			// Longitude comes before latitude: geoLng 116.4 and geoLat 39.9 give "116.4,39.9", and
			// with no position yet it is "0.0,0.0".
			params1.add(new BasicNameValuePair("placemapapimark", geoLng + "," + geoLat));
			String url = CommonUtil.SERVER_IP
					+ "forum.php?mod=post&appflag=1&action=newthread&topicsubmit=yes&fid="+fid+"&uid="+uid;
			JSONObject json = jp.makeHttpRequest(url, "POST", params1);
			if (json == null) {
				Net = false;
			}else {
				try {
					JSONObject data = json.getJSONObject("data");
					// success starts as an empty string, so if this line is never reached the
					// check in onPostExecute fails.
					success = data.getString("success");
					addrtid = data.getString("tid");
				} catch (JSONException e) {
					Net = false;
					e.printStackTrace();
				}
			}
			return null;
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// "1" is a new place and "-1" a place of that name the school already has; both send
			// back its tid. Any other reply, or none, is a failure.
			if(Net && (success.equals("1") || success.equals("-1"))){
				Intent intent = new Intent();
				// placename is the full typed text, not the 16-character message.
				intent.putExtra("placename", write_addr_edit.getText().toString());
				intent.putExtra("placeid", addrtid);
				// Result code 666 is the value the caller must check to pick up placename and
				// placeid.
				setResult(666,intent);
				finish();
			}else{
				// A server refusal shows the same notice as a lost connection.
				commonUtil.nonet();
			}
		}
	}

}
