/*
 * Shows a paged list of notices fetched as JSON from the server, with pull-to-refresh and loading
 * more at the end of the list. onCreate and onRefresh start GetNotice with index 1, which goes
 * back to page 1 and builds a fresh adapter. onScrollStateChanged starts it with index 2 when the
 * last row is in view and the server's nextpage flag is "1"; those rows are added to the existing
 * adapter. The activity fields page, formhash, nextpage and mapList are shared between the task
 * and the scroll handler.
 */
package com.mp.vago;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mp.vago.adapter.NoticeAdapter;
import com.mp.vago.utils.CommonUtil;
import com.mp.vago.utils.JSONParser;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Notice extends Activity implements SwipeRefreshLayout.OnRefreshListener, AbsListView.OnScrollListener {
	private ImageView notice_back;
	private TextView	notice_nodata, footer_text;
	private ListView	notice_listview;
	private NoticeAdapter noticeAdapter;
	private SwipeRefreshLayout notice_swipe;
	/**
	 * Set by onScroll to one past the last visible position; it equals view.getCount(), which
	 * includes the footer row, when the list is scrolled to its end.
	 */
	private int lastItemIndex = 0;
	/**
	 * Both are read from each response; formhash goes to the adapter built for page 1, and
	 * nextpage "1" allows another load while "0" hides the footer text.
	 */
	private String formhash = "", nextpage = "";
	/**
	 * Last page requested; GetNotice resets it, advances it, or rolls it back after a failed
	 * load-more.
	 */
	private int page = 1;
	/**
	 * Each fetch replaces this with a fresh list and fills it with one map per notice for the UI
	 * step.
	 */
	private List<Map<String, Object>> mapList = new ArrayList<Map<String, Object>>();
	private CommonUtil commonUtil; 
	private JSONParser jp;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notice);
		overridePendingTransition(R.anim.right_to_center, R.anim.alpha_have_have);
		initAttr();
		
		// Without a network nothing is fetched at start; the list stays empty until a
		// pull-to-refresh succeeds.
		if (commonUtil.isNetworkAvailable()) {
			new GetNotice(1).execute();
		}
		
	}

	private void initAttr() {
		jp = new JSONParser(Notice.this);
		commonUtil = new CommonUtil(Notice.this);
		
		notice_back = (ImageView) findViewById(R.id.notice_back);
		notice_nodata = (TextView) findViewById(R.id.notice_nodata);
		notice_listview = (ListView) findViewById(R.id.notice_listview);
		notice_listview.setOnScrollListener(this);
		notice_swipe = (SwipeRefreshLayout) findViewById(R.id.notice_swipe);
		notice_swipe.setOnRefreshListener(this);
		notice_swipe.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light, 
	            android.R.color.holo_orange_light, android.R.color.holo_red_light);
		notice_swipe.setDistanceToTriggerSync(300);// 设置手指在屏幕下拉多少距离会触发下拉刷新
		notice_swipe.setSize(SwipeRefreshLayout.DEFAULT);
		
		// The footer is added here, before GetNotice sets any adapter, so it stays below every
		// page of rows.
		initFooter();
		
		notice_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Closing from the header plays the same exit animation as the back key.
				finish();
				overridePendingTransition(R.anim.alpha_have_have, R.anim.center_to_right);
			}
		});
	}
	

	private void initFooter() {
		View footer = LayoutInflater.from(Notice.this).inflate(R.layout.swipe_footer, null);
		footer_text = (TextView) footer.findViewById(R.id.footer_text);
		
		notice_listview.addFooterView(footer);
	}
	
	/**
	 * Loads one page of notices; index 1 means a fresh load from page 1, and any other value loads
	 * the next page and adds it to the current list.
	 */
	class GetNotice extends AsyncTask<String, String, String> {
		/**
		 * Cleared only when the request returns null; a JSON parse error leaves it true, so
		 * partial results are still shown.
		 */
		private boolean Net = true;
		private int index = 1;

		public GetNotice(int index) {
			this.index = index;
		}
		@Override
		protected String doInBackground(String... arg0) {
			
			// Index 1 restarts at page 1; any other index advances the shared page counter before
			// the request, and a load-more that gets no answer gives the page number back.
			if (index == 1) {
				page = 1;
			}else {
				page ++;
			}
			
			mapList = new ArrayList<Map<String, Object>>();
			List<NameValuePair> args = new ArrayList<NameValuePair>();
			String url = CommonUtil.SERVER_IP + "home.php?mod=space&do=notice&appflag=1&new=-1&page=" + page;
			// args is empty; the page number travels in the query string of this GET.
			JSONObject json = jp.makeHttpRequest(url, "GET", args);
			if (json == null) {
				Net = false;
				if (index != 1) {
					page --;
				}
			}else {
				// A missing key throws JSONException, which ends the loop; maps already added stay
				// in mapList.
				try {
					JSONObject data = json.getJSONObject("data");
					formhash = data.getString("formhash");
					nextpage = data.getString("nextpage");
					JSONArray list = data.getJSONArray("list");
					for (int i = 0; i < list.length(); i++) {
						JSONObject c = list.getJSONObject(i);
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("id", c.get("id"));
						map.put("uid", c.get("uid"));
						map.put("type", c.get("type"));
						map.put("new", c.get("new"));
						map.put("authorid", c.get("authorid"));
						map.put("author", c.get("author"));
						// The avatar URL is built from the author id rather than read from the
						// item.
						map.put("authorphoto", commonUtil.getImageUrl(c.getString("authorid"), "middle"));
						map.put("subject", c.get("subject"));
						map.put("datelineapp", c.get("datelineapp"));
						map.put("messagereply", c.get("messagereply"));
						map.put("messagepostreply", c.get("messagepostreply"));
						map.put("tid", c.get("tid"));
						// An empty image path stays empty; any other path is prefixed with the
						// server address, so "a.jpg" becomes SERVER_IP + "a.jpg".
						if (c.getString("image").equals("")) {
							map.put("image", "");
						}else {
							map.put("image", CommonUtil.SERVER_IP + c.getString("image"));
						}
						// The title, message, retitle and remessage fields depend on type:
						// postreply fills all four, threadlike and threadreply fill title and
						// message, and any other type gets four empty strings.
						if (c.getString("type").equals("postreply")) {
							map.put("title", "<font color='#3eafe5'>" + c.get("author") + "</font> 回复了你的评论");
							// A JSON null comes back from getString as the text "null", so that
							// text marks deleted content and gets the highlighted placeholder.
							if (c.getString("messagepostreply").equals("null")) {
								map.put("message", "<font color='#3eafe5'>该内容已删除</font>");
							}else {
								map.put("message", c.getString("messagepostreply"));
							}
							if (c.getString("messagereply").equals("null")) {
								map.put("retitle", "");
							}else {
								map.put("retitle", "<font color='#3eafe5'>我：</font> "+ c.getString("messagereply"));
							}
							
							if (c.getString("messagethread").equals("null")) {
								map.put("remessage", "");
							}else {
								map.put("remessage", c.getString("messagethread"));
							}
						}else if (c.getString("type").equals("threadlike")) {
							// messageempty equal to "1" leaves the subject out of the title.
							if (c.getString("messageempty").equals("1")) {
								map.put("title", "<font color='#3eafe5'>" + c.get("author") + "</font> 赞了你的帖子");
							}else {
								map.put("title", "<font color='#3eafe5'>" + c.get("author") + "</font> 赞了你的帖子 " +
										"<font color='#444444'>" + c.getString("subject") +"</font>");
							}
							if (c.getString("messagereply").equals("null")) {
								map.put("message", "<font color='#3eafe5'>该内容已删除</font>");
							}else {
								map.put("message", c.getString("messagereply"));
							}
							
							map.put("retitle", "");
							map.put("remessage", "");
						}else if (c.getString("type").equals("threadreply")) {
							if (c.getString("messageempty").equals("1")) {
								map.put("title", "<font color='#3eafe5'>" + c.get("author") + "</font> 评论了你的帖子");
							}else {
								map.put("title", "<font color='#3eafe5'>" + c.get("author") + "</font> 评论了你的帖子 " +
										" <font color='#444444'>" + c.getString("subject") +"</font>");
							}
							if (c.getString("messagereply").equals("null")) {
								map.put("message", "<font color='#3eafe5'>该内容已删除</font>");
							}else {
								map.put("message", c.getString("messagereply"));
							}
							
							map.put("retitle", "");
							map.put("remessage", "");
						}else {
							map.put("title", "");
							map.put("message", "");
							map.put("retitle", "");
							map.put("remessage", "");
						}
						
						mapList.add(map);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			// The result is unused; onPostExecute reads the fields set here instead.
			return null;
		}
		/**
		 * Net is false only when the request returned no JSON; then the list stays as it was, the
		 * swipe spinner stops and the no-network notice is shown.
		 */
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (Net) {
				if (index == 1) {
					// An empty first page swaps the list for the no-data text and stops the swipe spinner.
					if (mapList.size() == 0) {
						notice_swipe.setRefreshing(false);
						notice_nodata.setVisibility(View.VISIBLE);
						notice_listview.setVisibility(View.GONE);
					}else {
						notice_nodata.setVisibility(View.GONE);
						notice_listview.setVisibility(View.VISIBLE);
						// A fresh adapter replaces any earlier one, so a refresh drops the pages
						// loaded before it.
						noticeAdapter = new NoticeAdapter(Notice.this, mapList, formhash);
						notice_listview.setAdapter(noticeAdapter);
						
						//延迟下拉刷新 
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								notice_swipe.setRefreshing(false);
							}
						}, 300);
						
						// Only "0" hides the footer text, while onScrollStateChanged needs exactly
						// "1" to load more.
						if (nextpage.equals("0")) {
							footer_text.setVisibility(View.GONE);
						}else {
							footer_text.setVisibility(View.VISIBLE);
						}
					}
				}else {
					// Appending to the adapter's own list and notifying redraws the rows without
					// replacing the adapter.
					noticeAdapter.mList.addAll(mapList);
					noticeAdapter.notifyDataSetChanged();
					if (nextpage.equals("0")) {
						footer_text.setVisibility(View.GONE);
					}else {
						footer_text.setVisibility(View.VISIBLE);
					}
				}
			}else {
				notice_swipe.setRefreshing(false);
				commonUtil.nonet();
			}
			
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Uses the same exit animation as the back button in the header.
		overridePendingTransition(R.anim.alpha_have_have, R.anim.center_to_right);
	}
	
	/**
	 * A pull-to-refresh reloads from page 1 and replaces the adapter; without a network the
	 * spinner stops at once.
	 */
	@Override
	public void onRefresh() {
		if (commonUtil.isNetworkAvailable()) {
			new GetNotice(1).execute();
		}else {
			notice_swipe.setRefreshing(false);
		}
	}
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// For example, first visible 10 with 5 visible gives 15, which matches getCount() when the
		// footer is the last row shown.
		lastItemIndex = firstVisibleItem + visibleItemCount;
	}
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == SCROLL_STATE_IDLE) {
			 // Loads the next page only when scrolling stops with the last row, footer included,
			 // in view and the server reported nextpage "1".
			 if (lastItemIndex == view.getCount() && nextpage.equals("1")) {
				 if (commonUtil.isNetworkAvailable()) {
					 new GetNotice(2).execute();
					}
			 }
		}
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
		// Paired with the onPause call so the analytics SDK records each time this screen is shown
		// and left.
		MobclickAgent.onResume(this);
	}
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
