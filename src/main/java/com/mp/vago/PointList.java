/*
 * Shows the posts filed under one place, named by the placetid extra: a map header centred on the
 * place, a header with its name and post count, and a list that loads more posts as the user
 * scrolls to the bottom. GetPointList fetches one page on a background thread into shared fields
 * (mapList, page, nextpage and the place details). Its onPostExecute then either builds a new
 * AllListAdapter (index 1, a refresh) or appends to the existing one (any other index). The
 * loading flag is set before a fetch and cleared after it, so the scroll listener never starts a
 * second page request while one runs. The MapView is handed the activity's create, resume, pause,
 * save and destroy callbacks.
 */
package com.mp.vago;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.services.core.LatLonPoint;
import com.mp.vago.adapter.AllListAdapter;
import com.mp.vago.utils.CommonUtil;
import com.mp.vago.utils.JSONParser;
import com.mp.vago.utils.MyApplication;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 某个地点的帖子列表
 * 
 */
public class PointList extends Activity implements AbsListView.OnScrollListener {

	// 顶部标题+帖子数
	private RelativeLayout point_list_title_layout;
	private ImageView point_list_back;
	private ImageView point_list_share;
	private ImageView point_list_write;
	private TextView point_list_title;
	private TextView point_list_count;

	// 帖子列表
	private ListView point_list_listview;

	// 列表头标题+帖子数
	private ImageView point_list_header_back;
	private ImageView point_list_header_share;
	private TextView point_list_header_title;
	private TextView point_list_header_count;

	// 无帖子
	private TextView point_list_header_nodata;

	private CommonUtil commonUtil;// 公共类

	/**
	 * Replaced by the server's value after each successful fetch; it is then sent to Write and
	 * used in the share link.
	 */
	private String placetid = "";
	private String formhash = "";
	/**
	 * Server flag; only the exact string "1" lets onScrollStateChanged ask for another page.
	 */
	private String nextpage = "";
	private String count = "";

	/**
	 * Place details from the last fetch; latitude and longitude are parsed as doubles only on the
	 * first successful refresh, to place the camera and the marker.
	 */
	private String placename = "";
	private String longitude = "";
	private String latitude = "";

	/**
	 * Number of the last page requested: reset to 1 on refresh, raised by one for each append,
	 * lowered again when an append fails.
	 */
	private int page = 1;

	/**
	 * Replaced by a fresh list on every fetch in the background thread and read in onPostExecute;
	 * on refresh it becomes the adapter's list, and on append its rows are copied into the
	 * adapter's list.
	 */
	private List<Map<String, Object>> mapList = new ArrayList<Map<String, Object>>();
	private AllListAdapter allListAdapter;

	/**
	 * Position just past the last visible row, counting the two header views. Example: with 10
	 * posts and two headers getCount is 12; rows 7 to 11 visible gives 7 + 5 = 12, so stopping
	 * there fetches the next page.
	 */
	private int lastItemIndex = 0;

	private MapView write_addr_header_mapview;
	private AMap aMap;

	/**
	 * Stays true until the first successful refresh, the only one that moves the camera, adds the
	 * marker, sets the titles and wires the share buttons.
	 */
	private boolean firstLoad = true;
	// 有GetPointList在运行时不再请求下一页
	private boolean loading = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.point_list);
		overridePendingTransition(R.anim.right_to_center,
				R.anim.alpha_have_have);
		// initAttr must run first: it creates commonUtil and jp and finds the ListView that
		// initHeader adds headers to.
		initAttr();
		initHeader(savedInstanceState);// 初始化列表头
		// 判断网络是否可用
		if (commonUtil.isNetworkAvailable()) {
			// 获取帖子列表数据
			new GetPointList(1).execute();
		}
	}

	/**
	 * 初始化变量
	 */
	private void initAttr() {
		jp = new JSONParser(this);
		commonUtil = new CommonUtil(this);
		// 接收传递过来的placetid
		placetid = getIntent().getStringExtra("placetid");
		point_list_listview = (ListView) findViewById(R.id.point_list_listview);
		point_list_listview.setOnScrollListener(this);
		point_list_title_layout = (RelativeLayout) findViewById(R.id.point_list_title_layout);
		point_list_back = (ImageView) findViewById(R.id.point_list_back);
		point_list_share = (ImageView) findViewById(R.id.point_list_share);
		point_list_write = (ImageView) findViewById(R.id.point_list_write);
		point_list_title = (TextView) findViewById(R.id.point_list_title);
		point_list_count = (TextView) findViewById(R.id.point_list_count);
		// 给按钮加监听，执行退出功能
		point_list_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				PointList.this.finish();
				overridePendingTransition(R.anim.alpha_have_have,
						R.anim.center_to_right);
			}
		});
		// 给写一篇加监听
		point_list_write.setOnClickListener(new View.OnClickListener() {

			// 执行写帖子功能
			@Override
			public void onClick(View arg0) {

				Intent writeintent = new Intent(PointList.this, Write.class);
				writeintent.putExtra("placeid", placetid);

				// onActivityResult reloads page 1 when the result code that comes back is 666.
				startActivityForResult(writeintent, 666);
			}
		});
	}

	private void initHeader(Bundle savedInstanceState) {
		// 获得列表头
		View view = LayoutInflater.from(PointList.this).inflate(
				R.layout.point_list_header, null);
		point_list_header_back = (ImageView) view
				.findViewById(R.id.point_list_header_back);
		point_list_header_share = (ImageView) view
				.findViewById(R.id.point_list_header_share);
		point_list_header_title = (TextView) view
				.findViewById(R.id.point_list_header_title);
		point_list_header_count = (TextView) view
				.findViewById(R.id.point_list_header_count);
		point_list_header_nodata = (TextView) view
				.findViewById(R.id.point_list_header_nodata);

		// 获取mapview
		View mapHeader = LayoutInflater.from(PointList.this).inflate(
				R.layout.write_addr_header, null);
		write_addr_header_mapview = (MapView) mapHeader
				.findViewById(R.id.write_addr_header_mapview);
		// The MapView gets the saved state in its own onCreate before init asks it for the map.
		write_addr_header_mapview.onCreate(savedInstanceState);// 此方法必须重写

		// 初始化
		init();
		// 设置表头

		point_list_listview.addHeaderView(mapHeader);
		// The map header goes in first, so it sits above the title header; both are added before
		// onPostExecute sets any adapter, an order older platform versions require.
		point_list_listview.addHeaderView(view);

		point_list_header_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				PointList.this.finish();
				overridePendingTransition(R.anim.alpha_have_have,
						R.anim.center_to_right);

			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Result 666 reloads page 1 from scratch; result 999 removes the row at the adapter's
		// CLICKPOSITION and redraws the list.
		if (resultCode == 666) {
			// 写完帖子,重新获取帖子列表
			if (commonUtil.isNetworkAvailable()) {
				new GetPointList(1).execute();
			}
		} else if (resultCode == 999) {
			// 删除列表
			allListAdapter.mList.remove(allListAdapter.CLICKPOSITION);
			allListAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * 初始化aMap
	 */
	private void init() {
		// The map and its UI settings are set up once; later calls keep the existing map.
		if (aMap == null) {
			aMap = write_addr_header_mapview.getMap();
			setUpMap();
		}
	}

	/**
	 * 设置属性
	 */
	private void setUpMap() {
		aMap.getUiSettings().setZoomControlsEnabled(false);// 设置缩放按钮
		aMap.getUiSettings().setScaleControlsEnabled(false);// 比例尺
	}

	/**
	 * 返回上一个页面
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.alpha_have_have,
				R.anim.center_to_right);
	}

	/**
	 * Converts the search-service point type to the map point type, keeping latitude then
	 * longitude.
	 */
	public static LatLng convertToLatLng(LatLonPoint latLonPoint) {
		return new LatLng(latLonPoint.getLatitude(), latLonPoint.getLongitude());
	}

	/**
	 * 生成地图标记用的自定义View
	 * 
	 * @return
	 */
	@SuppressWarnings("deprecation")
	private View getView7(String message) {
		// The inflated view, holding the place name, becomes the marker's bitmap in onPostExecute.
		View markerView = getLayoutInflater().inflate(
				R.layout.index_marker7, null);
		TextView markTitle = (TextView) markerView
				.findViewById(R.id.index_marker_text7);
		markTitle.setText(message);
		return markerView;
	}

	/**
	 * 获取帖子列表数据
	 * 
	 */
	class GetPointList extends AsyncTask<String, String, String> {

		/**
		 * Cleared when the response is null or a JSON key is missing; onPostExecute then shows the
		 * no-network notice and ignores mapList.
		 */
		private boolean Net = true;
		/**
		 * 1 means refresh from page 1 and replace the list; any other value means append the next
		 * page.
		 */
		private int index = 1;

		public GetPointList(int i) {
			this.index = i;
		}

		@Override
		protected void onPreExecute() {
			loading = true;
		}

		@Override
		protected String doInBackground(String... arg0) {
			// 如果是刷新则page=1,并清空当前list
			if (index == 1) {
				// Example: a refresh sets page to 1, and two scroll loads then ask for pages 2 and
				// 3. If page 3 fails, onPostExecute puts page back to 2, so the next scroll asks
				// for 3 again.
				page = 1;
			} else {
				// 否则+1
				page++;
			}
			// 新建本页列表
			mapList = new ArrayList<Map<String, Object>>();

			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// All parameters travel in the query string, so params stays empty.
			String url = (CommonUtil.SERVER_IP
					+ "forum.php?mod=threadlist&placetid=" + placetid
					+ "&appflag=1&page=" + page);
			// A null response is treated as no network.
			JSONObject json = jp.makeHttpRequest(url, "GET", params);

			// 如果没有网络
			if (json == null) {
				Net = false;
			} else {
				try {
					JSONObject data = json.getJSONObject("data");
					// A missing key on the page or on any row throws JSONException; rows already
					// added to mapList are then never shown, because Net is false.
					formhash = data.getString("formhash");
					nextpage = data.getString("nextpage");
					count = data.getString("count");
					placetid = data.getString("placetid");
					placename = data.getString("placename");
					longitude = data.getString("longitude");
					latitude = data.getString("latitude");
					// 遍历发表的帖子信息
					JSONArray list = data.getJSONArray("list");
					for (int i = 0; i < list.length(); i++) {
						JSONObject c = list.getJSONObject(i);
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("tid", c.getString("tid"));
						map.put("subject", c.getString("subject"));
						map.put("replies", c.getString("replies"));// 评论数
						map.put("liketimes", c.getString("liketimes"));// 点赞数
						map.put("author", c.getString("author"));
						map.put("authorid", c.getString("authorid"));
						// The avatar URL is built from authorid through commonUtil rather than
						// read from the row.
						map.put("authorphoto", commonUtil.getImageUrl(
								c.getString("authorid"), "big"));
						map.put("dateline", c.getString("dateline"));
						map.put("fid", c.getString("fid"));
						map.put("isliked", c.getString("isliked"));// 是否被当前用户赞过
						map.put("message", c.getString("message"));
						map.put("messageempty",
								c.getString("messageempty"));
						map.put("schoolid", c.getString("schoolid"));
						map.put("schoolname", c.getString("schoolname"));
						map.put("placetid", c.getString("placetid"));
						map.put("placename", c.getString("placename"));
						// Example: an image value of x.jpg.thumb.jpg becomes SERVER_IP followed by
						// x.jpg; every occurrence of .thumb.jpg in the URL is removed.
						map.put("image", (CommonUtil.SERVER_IP
								+ c.getString("image"))
										.replace(".thumb.jpg", ""));
						mapList.add(map);
					}
					return null;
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
			// Cleared before any other step, so the scroll listener can request again even after
			// an error.
			loading = false;
			// 判断有没有网络
			if (Net) {
				// 是不是刷新
				if (index == 1) {
					// 判断是不是第一次加载
					if (firstLoad) {
						// 设置中心点
						aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
								convertToLatLng(new LatLonPoint(Double
										.parseDouble(latitude), Double
										.parseDouble(longitude))), 18));
						// 添加中心点
						MarkerOptions markerOptions = new MarkerOptions();// 定义一个marker
						// Centres the label view on the point instead of placing it above.
						markerOptions.anchor(0.5f, 0.5f);
						markerOptions.position(new LatLng(Double
								.parseDouble(latitude), Double
								.parseDouble(longitude)));
						markerOptions.zIndex(10);// 设置marker的index
						markerOptions.icon(BitmapDescriptorFactory
								.fromView(getView7(placename))); // 用地点名称作为标记图标

						aMap.addMarker(markerOptions);// 将marker添加到地图上

						// 缩放地图
						aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
								convertToLatLng(new LatLonPoint(Double
										.parseDouble(latitude), Double
										.parseDouble(longitude))), 20));

						// 设置标题
						point_list_title.setText(placename);
						point_list_header_title.setText(placename);

						// 两个分享图标加监听
						point_list_share.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View arg0) {

								// placetid and placename are read when the button is tapped, so
								// the link follows the latest fetch.
								new SharePopup(
										PointList.this,
										"Vago",
										"在" + placename + "有你想看的内容哦",
										CommonUtil.SHARE_IMAGE,
										CommonUtil.SERVER_IP
												+ "forum.php?mod=threadlist&placetid="
												+ placetid);

							}
						});
						point_list_header_share
								.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View arg0) {

										new SharePopup(
												PointList.this,
												"Vago",
												"在" + placename + "有你想看的内容哦",
												CommonUtil.SHARE_IMAGE,
												CommonUtil.SERVER_IP
														+ "forum.php?mod=threadlist&placetid="
														+ placetid);

									}
								});

						firstLoad = false;
					}// firstload

					// 刷新时设置头部属性
					point_list_count.setText(count + "条帖子");// 头部帖子数
					// Shows the server's total for each refresh, not the number of rows loaded so
					// far.
					point_list_header_count.setText(count + "条帖子");// 头部帖子数

					// 判断帖子是否为空
					if (mapList.size() == 0) {
						// The no-posts notice depends only on the page-1 row count; appends never
						// change it.
						point_list_header_nodata.setVisibility(View.VISIBLE);
					} else {
						point_list_header_nodata.setVisibility(View.GONE);
					}

					// 设置adapter
					allListAdapter = new AllListAdapter(PointList.this,
							mapList, formhash);
					// 设置adapter
					point_list_listview.setAdapter(allListAdapter);

				} else {
					// 否则追加下一页数据
					allListAdapter.mList.addAll(mapList);
					// Appending to the adapter's own list keeps the current scroll position,
					// whereas a refresh replaces the adapter.
					allListAdapter.notifyDataSetChanged();
				}
			} else {
				// 网络错误提示
				commonUtil.nonet();
				// 没有取到下一页时退回页码, 下次仍请求这一页
				if (index != 1) {
					page--;
				}
			}
		}
	}

	/**
	 * Created in initAttr before any GetPointList can run.
	 */
	private JSONParser jp;

	@Override
	public void onScroll(AbsListView arg0, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// 得到最后一个元素的num
		lastItemIndex = firstVisibleItem + visibleItemCount;
		// The floating title bar appears once the map header has scrolled away (firstVisibleItem
		// above 0) and hides again at the top; visibility is set only when it differs.
		if (point_list_title_layout != null) {
			// 滚出列表头后显示悬浮标题栏
			if (firstVisibleItem > 0) {
				if (point_list_title_layout.getVisibility() == View.GONE) {
					point_list_title_layout.setVisibility(View.VISIBLE);
				}
			} else {
				if (point_list_title_layout.getVisibility() == View.VISIBLE) {
					point_list_title_layout.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * 监听滚动事件，如果滚动到底，则请求网络数据
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

		// 判断滚动停止了
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			// 如果是数据最后一个数据且还有下一页，且没有正在加载，请求更多数据
			if (!loading && lastItemIndex == view.getCount() && nextpage.equals("1")) {
				// 判断是否有网络
				if (commonUtil.isNetworkAvailable()) {
					// 获取更多
					new GetPointList(2).execute();
				}
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		/** 友盟统计 */
		MobclickAgent.onResume(this);
		// The map view must follow the activity's lifecycle; onPause, onSaveInstanceState and
		// onDestroy below forward to it the same way.
		write_addr_header_mapview.onResume();// 此方法必须重写

		/** 判断列表上对评论的回复数 */
		// 如果有发生改变
		if (!MyApplication.REPLIES.equals("-1")) {

			// With no list yet, or no row at that position, the count is of a post this list did
			// not open and is dropped.
			if (allListAdapter != null && allListAdapter.mList.size() > allListAdapter.CLICKPOSITION) {
				// MyApplication.REPLIES holds a changed reply count as a string, with "-1" meaning
				// no change. It is written into the row at CLICKPOSITION, then reset to "-1"
				// whether or not a row took it.
				allListAdapter.mList.get(allListAdapter.CLICKPOSITION).put(
						"replies", MyApplication.REPLIES);

				allListAdapter.notifyDataSetChanged();
			}

			MyApplication.REPLIES = "-1";
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		write_addr_header_mapview.onPause();
		/** 友盟统计 */
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		write_addr_header_mapview.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		write_addr_header_mapview.onDestroy();
	}
}
