/*
 * Lets a user add a named place on a campus map, and shows the school's existing places as
 * markers. On create it forwards the bundle to the map view and wires the map's location source
 * and camera listener. When a network is available it then starts two tasks: one fetches the
 * posting parameters and the other loads the places. The first location fix centers the camera.
 * Each camera move re-ranks the markers by distance to the center and relabels the nearest ones,
 * and the center where a move ends is what a submit posts as the new place's position.
 */
package com.mp.vago;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.AMapUtils;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.LocationSource;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.BitmapDescriptor;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.CameraPosition;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.services.core.LatLonPoint;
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
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * As the map's LocationSource it owns the location client between activate and deactivate, as
 * AMapLocationListener it receives fixes, and as OnCameraChangeListener it re-ranks markers and
 * records the map center.
 */
public class AddAddr extends Activity implements LocationSource, AMapLocationListener, AMap.OnCameraChangeListener {
	
	private ImageView add_addr_back;
	/**
	 * Filled by GetCreateAddrData and sent by DoSubmit together with posttime and fid; these keep
	 * their empty defaults until that request succeeds.
	 */
	private String formhash = "";
	private String posttime = "";
	private String fid = "";
	private String special = "";
	private String schooltid = "";
	private String schoolname = "";
	
	private String uid = "";
	private String username = "";
	/**
	 * Its tag holds "0" or "1" and selects which icon set the next click puts on every marker.
	 */
	private ImageView add_addr_more;
	private TextView add_addr_title;
	private TextView add_addr_submit;
	private EditText add_addr_edit;
	private MapView add_addr_mapview;// 地图控件
	private String success = "";
	private CommonUtil commonUtil;
	private JSONParser jp;
	private LocationSource.OnLocationChangedListener mListener;
	private AMapLocationClient mlocationClient;
	private AMapLocationClientOption mLocationOption;
    private AMap aMap;
    private String addrtid = "";
    /**
     * Each entry holds one place's text fields plus "marker", "bd" (its icon with the name),
     * "index" and, after a camera move, "distance". GetSchoolPoint replaces the whole list, and a
     * successful DoSubmit appends to it.
     */
    private List<Map<String, Object>> mapList = new ArrayList<Map<String, Object>>();
    /**
     * Map center in degrees, changed only in onCameraChangeFinish, so it stays 0.0 until the first
     * camera move ends.
     */
    private Double geoLng = 0.0;
    private Double geoLat = 0.0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_addr); 
		overridePendingTransition(R.anim.right_to_center, R.anim.alpha_have_have);
		add_addr_mapview = (MapView) findViewById(R.id.add_addr_mapview);
		// The map view must receive onCreate before init calls getMap, so this line has to stay
		// ahead of init().
		add_addr_mapview.onCreate(savedInstanceState);// 此方法必须重写
		init();
		// initAttr has to run before the network check below because it creates commonUtil.
		initAttr();
		if (commonUtil.isNetworkAvailable()){
			new GetCreateAddrData().execute();
			new GetSchoolPoint().execute();
		}
	}
	
	/**
	 * 初始化AMap对象
	 */
	private void init() {
		// The guard keeps setUpMap from running twice and registering the listeners again.
		if (aMap == null) {
			aMap = add_addr_mapview.getMap();
			setUpMap();
		}
	}

	/**
	 * 设置一些amap的属性
	 */
	private void setUpMap() {
		// 设置定位监听
		aMap.setLocationSource(this);
		// 设置默认定位按钮是否显示
		aMap.getUiSettings().setMyLocationButtonEnabled(true);
		// 设置为true表示显示定位层并可触发定位，false表示隐藏定位层并不可触发定位
		aMap.setMyLocationEnabled(true);
		// 设置缩放按钮是否显示
		aMap.getUiSettings().setZoomControlsEnabled(false);
		// 设置地图移动监听
		aMap.setOnCameraChangeListener(this);	
		
	}
	
	private void initAttr() {
		jp = new JSONParser(AddAddr.this);
		commonUtil = new CommonUtil(AddAddr.this);
		SharedPreferences sp = getSharedPreferences("userinfo", MODE_PRIVATE);
		uid = sp.getString("uid","");
		username = sp.getString("username","");
		add_addr_back = (ImageView) findViewById(R.id.add_addr_back);
		add_addr_more = (ImageView) findViewById(R.id.add_addr_more);
		// "0" means the next click shows the labelled icons.
		add_addr_more.setTag("0");
		add_addr_title = (TextView) findViewById(R.id.add_addr_title);
		add_addr_submit = (TextView) findViewById(R.id.add_addr_submit);
		add_addr_edit = (EditText) findViewById(R.id.add_addr_edit);
        
		add_addr_title.setText(MyApplication.SCHOOLNAME);
		
		add_addr_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
				overridePendingTransition(R.anim.alpha_have_have, R.anim.center_to_right);
			}
		});
		
		add_addr_more.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// A fresh plain icon is built on every click, though only the else branch puts it
				// on markers.
				BitmapDescriptor bd = BitmapDescriptorFactory.fromView(getView(""));
				// Example: on the first click the tag is "0", so it becomes "1" and every marker
				// gets its stored labelled icon; a second click sets "0" and puts the plain icon
				// back on all of them. A later camera move sets icons by distance for the places
				// it does not skip, whatever this tag says.
				if(add_addr_more.getTag().toString().equals("0")){
					add_addr_more.setTag("1") ;
					for(int i=0;i<mapList.size();i++){
						Marker marker = (Marker) mapList.get(i).get("marker");
						marker.setIcon((BitmapDescriptor) mapList.get(i).get("bd")) ;
					}
				}else{
					add_addr_more.setTag("0") ;
					for(int i=0;i<mapList.size();i++){
						Marker marker = (Marker) mapList.get(i).get("marker");
						marker.setIcon(bd);
					}
				}
			}
		});
		
		add_addr_submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Names made only of whitespace are refused here, but the text that DoSubmit sends
				// is not trimmed.
				if(add_addr_edit.getText().toString().trim().equals("")){
					MyApplication.ShowToast(AddAddr.this, "请输入地点名称");
				}else{
					// With no network the click does nothing at all.
					if (commonUtil.isNetworkAvailable())
						new DoSubmit().execute();
				}
			}
		});
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Uses the same exit animation as the back icon.
		overridePendingTransition(R.anim.alpha_have_have, R.anim.center_to_right);
	}
	
	// 生成地图标记使用的默认图标View
    private View getView(String title) {
        View view = getLayoutInflater().inflate(R.layout.index_marker, null);
        return view;
    }
    
    // 生成带地点名称的地图标记View
    private View getView3(String title) {
        View view = getLayoutInflater().inflate(R.layout.index_marker3, null);
        TextView textView = (TextView) view.findViewById(R.id.index_marker_text3);
        textView.setText(title);
        return view;
    }
    
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// The map view is told of each lifecycle step, here and in the pause, save and destroy
		// callbacks.
		add_addr_mapview.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		add_addr_mapview.onPause();
		// Stops and releases the location client while the activity is paused.
		deactivate();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		add_addr_mapview.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		add_addr_mapview.onDestroy();
	}
	
	@Override
	public void onLocationChanged(AMapLocation amapLocation) {
		// Fixes that arrive after deactivate has cleared mListener are ignored. Error code 0 marks
		// a successful fix; any other code only prints the error.
		if (mListener != null && amapLocation != null) {
			if (amapLocation != null
					&& amapLocation.getErrorCode() == 0) {
				mListener.onLocationChanged(amapLocation);// 显示系统小蓝点
				// These locals shadow the fields geoLat and geoLng, so a fix moves the camera, but
				// the fields change only when that camera move finishes.
				Double geoLat = amapLocation.getLatitude();
				Double geoLng = amapLocation.getLongitude();
				aMap.animateCamera(CameraUpdateFactory
						.newLatLngZoom(
								convertToLatLng(new LatLonPoint(geoLat,geoLng)),
								18));
				// Stopping the client and hiding the location layer after the first good fix keeps
				// later fixes from pulling the camera back once the user pans.
				mlocationClient.stopLocation();
				aMap.setMyLocationEnabled(false);
			} else {
				String errText = "定位失败," + amapLocation.getErrorCode()
						+ ": " + amapLocation.getErrorInfo();
				System.out.println(errText);
			}
		}
	}
	
	/**
	 * 激活定位
	 */
	@Override
	public void activate(LocationSource.OnLocationChangedListener listener) {
		mListener = listener;
		// The client is built and started only once per activation; deactivate destroys it and
		// sets it to null, so the next activate builds a new one.
		if (mlocationClient == null) {
			mlocationClient = new AMapLocationClient(this);
			mLocationOption = new AMapLocationClientOption();
			// 设置定位监听
			mlocationClient.setLocationListener(this);
			mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
			mlocationClient.setLocationOption(mLocationOption);
			mlocationClient.startLocation();// 开启定位
		}
	}

	/**
	 * 停止定位
	 */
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
	public void onCameraChange(CameraPosition cameraPosition) {
		// Runs on each camera movement step, so for n places every step does n distance
		// computations plus a sort.
		float mapDistance[] = new float[mapList.size()];
		for(int i=0;i<mapList.size();i++){
			Marker marker = (Marker)mapList.get(i).get("marker");
			mapDistance[i] = AMapUtils.calculateLineDistance(cameraPosition.target,marker.getPosition());
			// The distance is stored truncated to an int so the comparator can subtract. Ground
			// distances stay far below the int range, so the difference cannot overflow. Example:
			// 45.9 and 120.2 become 45 and 120, which sort as 45, 120.
			mapList.get(i).put("distance", (int)mapDistance[i]);
		}
		// 按距离对marker列表排序
		Collections.sort(mapList, new Comparator<Map<String, Object>>() {
	        public int compare(Map<String, Object> o1, Map<String, Object> o2) {
	            int map1value = (Integer) o1.get("distance");
		        int map2value = (Integer) o2.get("distance");
	            return map1value - map2value;
	        }
	    });
		// 离中心最近的几个地点显示名称图标
		// 其余显示默认图标
		BitmapDescriptor bd2 = BitmapDescriptorFactory.fromView(getView(""));
		// After sorting, positions 0 to 5 get their labelled icon and later positions get the
		// plain one, while positions 0 to 6 are marked index "1". Beyond position 6, a place
		// already at index "0" is skipped and its icon left as it is; one still at "1" is set to
		// "0" and given the plain icon. Example with 10 places: 0 to 5 labelled, 6 plain but index
		// "1", and 7 to 9 plain or unchanged.
		for(int i=0;i<mapList.size();i++){
			if(i>6 ){
				if(mapList.get(i).get("index").toString().equals("0")){
					continue;
				}else{
					mapList.get(i).put("index", "0");
				}
			}else{
				mapList.get(i).put("index", "1");
			}
			Marker marker = (Marker) mapList.get(i).get("marker");
			if(i < 6){
				marker.setIcon((BitmapDescriptor) mapList.get(i).get("bd")) ;
			}else{
				marker.setIcon(bd2);
			}
			
		}
		
	}


	@Override
	public void onCameraChangeFinish(CameraPosition cp) {
		// This final center is what DoSubmit posts and what a later GetSchoolPoint query sends.
		geoLng = cp.target.longitude;
		geoLat = cp.target.latitude;
	}
	
	/** 将LatLonPoint对象转换为LatLng对象 */
	public static LatLng convertToLatLng(LatLonPoint latLonPoint) {
		return new LatLng(latLonPoint.getLatitude(), latLonPoint.getLongitude());
	}
	
	// 提交新建的地点内容
	class DoSubmit extends AsyncTask<String, String, String> {
		/**
		 * Set to false only when the response is null.
		 */
		boolean Net = true;

		@Override
		protected String doInBackground(String... arg0) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("formhash", formhash));
			params.add(new BasicNameValuePair("posttime", posttime));
			params.add(new BasicNameValuePair("newthfid", fid));
			params.add(new BasicNameValuePair("fid", fid));
			params.add(new BasicNameValuePair("uid", uid));
			params.add(new BasicNameValuePair("username", username));
			params.add(new BasicNameValuePair("subject", add_addr_edit.getText().toString()));
			// Example: a 20-character name is sent whole as subject, but only its first 16
			// characters go as message.
			if(add_addr_edit.getText().toString().length() > 16){
				params.add(new BasicNameValuePair("message", add_addr_edit.getText().toString().substring(0, 16)));
			}else{
				params.add(new BasicNameValuePair("message", add_addr_edit.getText().toString()));
			}
			
			params.add(new BasicNameValuePair("schoolid", MyApplication.SCHOOLID));
			params.add(new BasicNameValuePair("schoolname", MyApplication.SCHOOLNAME));
			// placemapapimark 为地点经纬度
			params.add(new BasicNameValuePair("placemapapimark",String.valueOf(geoLng) + "," + String.valueOf(geoLat)));
					
			String url = CommonUtil.SERVER_IP	+ "forum.php?mod=post&appflag=1&action=newthread&topicsubmit=yes&fromeditor=1&fid="+ fid + "&uid="+ uid;
			JSONObject json = jp.makeHttpRequest(url,"POST", params);
			// A null response is treated as no network. A JSON error clears success, so an earlier
			// submit's value is not taken for this one, and Net stays true.
			if (json == null) {
				Net = false;
			} else {
				try {
					JSONObject data = json.getJSONObject("data");
					success = data.getString("success");
					addrtid = data.getString("tid");
				} catch (JSONException e) {
					success = "";
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// A reply other than "1" or "-1" shows no toast but still clears the field; with no
			// network the typed name is kept.
			if (Net) {
				if (success.equals("1")) {// 创建地点成功
				      MyApplication.ShowToast(AddAddr.this, "创建成功");
				      // The new place gets the same keys as loaded places, so the toggle and
				      // camera handlers treat it alike; its coordinates are Doubles here rather
				      // than Strings.
				      Map<String,Object> map = new HashMap<String,Object>();
				      map.put("tid",addrtid);
	            	  map.put("subject", add_addr_edit.getText().toString());
	            	  map.put("replies", "0");
	            	  map.put("liketimes", "0");
	            	  map.put("author", username);
	            	  map.put("authorid", uid);
	            	  map.put("dateline", "1秒前");
	            	  map.put("fid", fid);
	            	  map.put("special", special);
	            	  map.put("specialname", "");
	            	  map.put("longitude", geoLng);
	            	  map.put("latitude", geoLat);
	            	  // It starts at index "1" with its labelled icon, and the next camera move
	            	  // re-ranks it with the rest.
	            	  map.put("index", "1");
	            	  BitmapDescriptor bd = BitmapDescriptorFactory.fromView(getView3(add_addr_edit.getText().toString()));
	            	  map.put("bd", bd);
	            	  MarkerOptions markerOptions = new MarkerOptions();
	        		  markerOptions.anchor(0.5f, 0.5f);
	        		  // Placed at the map center recorded when the last camera move ended.
	        		  markerOptions.position(new LatLng(geoLat,geoLng));
		          	  markerOptions.zIndex(10);
		          	  markerOptions.icon(bd);
					  Marker marker = aMap.addMarker(markerOptions);
					  map.put("marker", marker);
					  mapList.add(map);
				} else if (success.equals("-1")) {// 该地点已存在
					MyApplication.ShowToast(AddAddr.this, "该地点已经存在");
				} 
				add_addr_edit.setText("");
				commonUtil.hiddenSoftKeyBoard(add_addr_edit);
			} else {
				commonUtil.nonet();
			}
		}
	}
	
	// 获取创建新标签的formhash及一些参数
	class GetCreateAddrData extends AsyncTask<String, String, String> {
		boolean Net = true;

		@Override
		protected String doInBackground(String... arg0) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// This request fetches the formhash, posttime, fid and other values that DoSubmit
			// sends, so submitting before it finishes posts the empty defaults. A failure shows the
			// no-network notice.
			String url = CommonUtil.SERVER_IP+ "forum.php?mod=post&action=newthread&fid=37&schoolid="+ MyApplication.SCHOOLID + "&appflag=1";
			JSONObject json = jp.makeHttpRequest(url, "GET", params);
			if (json == null) { 
				Net = false;
			} else {
				try {
					JSONObject data = json.getJSONObject("data");
					formhash = data.getString("formhash");
					posttime = data.getString("posttime");
					fid = data.getString("fid");
					special = data.getString("special");
					schooltid = data.getString("schooltid");
					schoolname = data.getString("schoolname");
				} catch (JSONException e) {
					// Unlike DoSubmit, a malformed reply here is reported as no network.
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
	
	// 获取学校中地图上地点详细信息
	class GetSchoolPoint extends AsyncTask<String, String, String> {
		private boolean Net = true;
		// Filled here in the background and handed to mapList on the UI thread in onPostExecute, so
		// the camera-change and toggle handlers never read a list that is still being filled.
		private List<Map<String, Object>> points = new ArrayList<Map<String, Object>>();

		@Override
		protected void onPreExecute() {
			// The list is replaced before the background work, so camera-change and toggle
			// handlers running meanwhile see an empty list until onPostExecute hands over the
			// places with their markers.
			mapList = new ArrayList<Map<String, Object>>();
		}

		@Override
		protected String doInBackground(String... arg0) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// Sends the current center, which is still 0.0,0.0 if no camera move has finished yet.
			String url = CommonUtil.SERVER_IP + "forum.php?mod=getplacelist&schoolid="+ MyApplication.SCHOOLID + "&longitude="+ geoLng + "&latitude="+ geoLat + "&appflag=1";
			JSONObject json = jp.makeHttpRequest(url, "GET", params);
			if (json == null) {
				Net = false;
			} else {
				try {
					JSONObject data = json.getJSONObject("data");
					JSONArray list = data.getJSONArray("list");
					// A JSONException in any entry ends the loop. Entries parsed before it stay in
					// points and Net stays true, so a partial list is shown.
					for (int i = 0; i < list.length(); i++) {
						JSONObject c = list.getJSONObject(i);
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("tid", c.getString("tid"));
						map.put("subject", c.getString("subject"));
						map.put("replies", c.getString("replies"));
						map.put("liketimes", c.getString("liketimes"));
						map.put("author", c.getString("author"));
						map.put("authorid", c.getString("authorid"));
						map.put("dateline", c.getString("dateline"));
						map.put("fid", c.getString("fid"));
						map.put("special", c.getString("special"));
						map.put("specialname", c.getString("specialname"));
						map.put("longitude", c.getString("longitude"));
						map.put("latitude", c.getString("latitude"));
						points.add(map);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return null;
		}
		
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (Net) {
				// points replaces mapList only when Net is true; otherwise mapList stays the empty
				// list set in onPreExecute.
				mapList = points;
				BitmapDescriptor bd2 = BitmapDescriptorFactory.fromView(getView(""));
				  for (int i = 0; i < mapList.size(); i++) {
					  String subject = mapList.get(i).get("subject").toString();
					  double longitude = Double.parseDouble(mapList.get(i).get("longitude").toString());
					  double latitude = Double.parseDouble(mapList.get(i).get("latitude").toString());
					  BitmapDescriptor bd = BitmapDescriptorFactory.fromView(getView3(subject));
					  mapList.get(i).put("bd", bd);
					  MarkerOptions markerOptions = new MarkerOptions();
					  markerOptions.anchor(0.5f, 0.5f);
					  markerOptions.position(new LatLng(latitude,longitude));
					  markerOptions.zIndex(10);
					  // Every marker starts with the plain icon, and the labelled one is kept
					  // under "bd" for the toggle and camera handlers.
					  markerOptions.icon(bd2);
					  Marker marker = aMap.addMarker(markerOptions);
					  mapList.get(i).put("marker", marker);
					  // The first seven in server order are marked index "1", matching how
					  // onCameraChange marks positions 0 to 6, before any distance ranking has
					  // run.
					  if(i < 7){
						  mapList.get(i).put("index", "1");
					  }else{
						  mapList.get(i).put("index", "0");
					  }
				  }
			}else {
				commonUtil.nonet();
				// 隔几秒再请求一次, 不立刻连续重发
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						if (!isFinishing() && commonUtil.isNetworkAvailable()) {
							new GetSchoolPoint().execute();
						}
					}
				}, 5000);
			}
		}
	}
}
