/*
 * Shows one user's space: a header with photo, name and school above three tabbed lists of
 * threads, loaded from the server's home.php space endpoints. onCreate reads the signed-in user
 * from the "userinfo" preferences, or switches to another user if the intent carries a "uid". It
 * then starts four AsyncTasks, which parse JSON on a worker thread into fields and update views in
 * onPostExecute. The field selected (1, 2 or 3) is the state that decides which list receives
 * load-more, the like sync in onResume and the removal in onActivityResult. Each list task keeps
 * its own page counter and next-page flag, but all three write the one formhash field, so the last
 * response to finish sets it.
 */
package com.mp.vago;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mp.vago.adapter.AllListAdapter;
import com.mp.vago.imageutils.ImageLoader;
import com.mp.vago.utils.CommonUtil;
import com.mp.vago.utils.DragListViewNoRefresh;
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
 * Each of the three DragListViewNoRefresh lists registers this activity as its listener, so one
 * onLoadMore serves all tabs and dispatches on selected.
 */
public class My extends Activity implements DragListViewNoRefresh.OnRefreshLoadingMoreListener {
	private ImageView my_back, my_header_bg, my_header_photo;
	private TextView my_post, my_like, my_comment, my_header_name, my_header_school;
	private View my_post_view, my_like_view, my_comment_view;
	private LinearLayout my_header_layout;
	private AllListAdapter postAdapter, likeAdapter, commentAdapter;
	private DragListViewNoRefresh my_post_listview, my_like_listview, my_comment_listview;

	private JSONParser jp;
	private CommonUtil commonUtil;
	/**
	 * uid and username are the signed-in user; spaceUid and spaceUsername are the user whose space
	 * is shown, and equal uid and username when no "uid" extra is given. The *_nextpage strings
	 * hold the server's "nextpage" value, and each is compared with "1".
	 */
	private String uid = "", username = "", spaceUid = "", spaceUsername = "", schoolid = "", schoolname = "", formhash = "", post_nextpage = "", like_nextpage = "", comment_nextpage = "";
	/**
	 * Page counters start at 1. An index-1 task resets its counter to 1, and any other index
	 * advances it by one before the request.
	 */
	private int post_page = 1, like_page = 1, comment_page = 1;
	/**
	 * Each task run replaces its list with a new one. The adapter built by an index-1 run keeps
	 * that list object as mList, and later pages are appended into mList.
	 */
	private List<Map<String, Object>> postList = new ArrayList<Map<String, Object>>(), likeList = new ArrayList<Map<String, Object>>(), commentList = new ArrayList<Map<String, Object>>();
	/**
	 * 1 means the posts tab, 2 likes, 3 comments. The tab click handlers set it, and it starts on
	 * posts.
	 */
	private int selected = 1;
	private ImageLoader imageLoader;
	private com.nostra13.universalimageloader.core.ImageLoader universalImageLoader;
	/**
	 * Decides whether tapping another user's header opens the photo browser.
	 */
	private boolean havePhoto = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my);
		// Plays the enter-from-right animation; the back button and onBackPressed play the
		// reverse.
		overridePendingTransition(R.anim.right_to_center, R.anim.alpha_have_have);

		// Must run before the network check, because commonUtil is created inside initAttr.
		initAttr();

		// With no network nothing is requested, so the adapters stay null. onResume and the 666
		// result path check for this before using them.
		if (commonUtil.isNetworkAvailable()) {
			// The four tasks run independently and may finish in any order. Index 1 makes each
			// list task start at page 1 and build a fresh adapter.
			new GetMyInfo().execute();
			new GetMyPost(1).execute();
			new GetMyLike(1).execute();
			new GetMyComment(1).execute();
		}
	}

	private void initAttr() {
		jp = new JSONParser(this);
		commonUtil = new CommonUtil(this);
		imageLoader = ImageLoader.getInstance();
		universalImageLoader = com.nostra13.universalimageloader.core.ImageLoader.getInstance();

		SharedPreferences sp = getSharedPreferences("userinfo", Context.MODE_PRIVATE);
		uid = sp.getString("uid", "");
		username = sp.getString("username", "");
		// A non-null "uid" extra means another user's space. The "username" extra is then taken as
		// is, without its own null check.
		if (getIntent().getStringExtra("uid") != null) {
			spaceUid = getIntent().getStringExtra("uid");
			spaceUsername = getIntent().getStringExtra("username");
		} else {
			spaceUid = uid;
			spaceUsername = username;
		}

		my_back = (ImageView) findViewById(R.id.my_back);
		my_post = (TextView) findViewById(R.id.my_post);
		my_like = (TextView) findViewById(R.id.my_like);
		my_comment = (TextView) findViewById(R.id.my_comment);

		my_post_view = findViewById(R.id.my_post_view);
		my_like_view = findViewById(R.id.my_like_view);
		my_comment_view = findViewById(R.id.my_comment_view);

		my_post_listview = (DragListViewNoRefresh) findViewById(R.id.my_post_listview);
		my_post_listview.setOnRefreshListener(My.this);
		my_like_listview = (DragListViewNoRefresh) findViewById(R.id.my_like_listview);
		my_like_listview.setOnRefreshListener(My.this);
		my_comment_listview = (DragListViewNoRefresh) findViewById(R.id.my_comment_listview);
		my_comment_listview.setOnRefreshListener(My.this);
		// Has to come after the three findViewById calls, because initHeader adds its header view
		// to each list.
		initHeader();

		my_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
				overridePendingTransition(R.anim.alpha_have_have, R.anim.center_to_right);
			}
		});

		// Each tab handler shows its own list and indicator view and hides the other two. Changing
		// selected redirects later load-more and result handling to this tab.
		my_post.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				selected = 1;
				my_post_listview.setVisibility(View.VISIBLE);
				my_post_view.setVisibility(View.VISIBLE);
				my_like_listview.setVisibility(View.GONE);
				my_like_view.setVisibility(View.GONE);
				my_comment_listview.setVisibility(View.GONE);
				my_comment_view.setVisibility(View.GONE);
			}
		});

		my_like.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				selected = 2;
				my_post_listview.setVisibility(View.GONE);
				my_post_view.setVisibility(View.GONE);
				my_like_listview.setVisibility(View.VISIBLE);
				my_like_view.setVisibility(View.VISIBLE);
				my_comment_listview.setVisibility(View.GONE);
				my_comment_view.setVisibility(View.GONE);
			}
		});

		my_comment.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				selected = 3;
				my_post_listview.setVisibility(View.GONE);
				my_post_view.setVisibility(View.GONE);
				my_like_listview.setVisibility(View.GONE);
				my_like_view.setVisibility(View.GONE);
				my_comment_listview.setVisibility(View.VISIBLE);
				my_comment_view.setVisibility(View.VISIBLE);
			}
		});
	}

	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// apply a like state changed elsewhere to the item in the visible list
		if (selected == 1) {
			// ISLIKED "-1" means no pending change. For example, with LIKEPOSITION 4 and a list of
			// 5 items, item 4 gets the new isliked and liketimes. With only 4 items the update is
			// skipped and the globals stay set for a later resume. Only the tab selected at resume
			// time is updated, and resetting the globals afterwards keeps the change from being
			// applied again.
			if (!MyApplication.ISLIKED.equals("-1") && postAdapter != null && postAdapter.mList.size() > MyApplication.LIKEPOSITION) {
				postAdapter.mList.get(MyApplication.LIKEPOSITION).put("isliked", MyApplication.ISLIKED);
				postAdapter.mList.get(MyApplication.LIKEPOSITION).put("liketimes", MyApplication.LIKETIMES);
				postAdapter.notifyDataSetChanged();
				MyApplication.LIKEPOSITION = -1;
				MyApplication.ISLIKED = "-1";
				MyApplication.LIKETIMES = "-1";
			}
		} else if (selected == 2) {
			if (!MyApplication.ISLIKED.equals("-1") && likeAdapter != null && likeAdapter.mList.size() > MyApplication.LIKEPOSITION) {
				likeAdapter.mList.get(MyApplication.LIKEPOSITION).put("isliked", MyApplication.ISLIKED);
				likeAdapter.mList.get(MyApplication.LIKEPOSITION).put("liketimes", MyApplication.LIKETIMES);
				likeAdapter.notifyDataSetChanged();
				MyApplication.LIKEPOSITION = -1;
				MyApplication.ISLIKED = "-1";
				MyApplication.LIKETIMES = "-1";
			}
		} else if (selected == 3) {
			if (!MyApplication.ISLIKED.equals("-1") && commentAdapter != null && commentAdapter.mList.size() > MyApplication.LIKEPOSITION) {
				commentAdapter.mList.get(MyApplication.LIKEPOSITION).put("isliked", MyApplication.ISLIKED);
				commentAdapter.mList.get(MyApplication.LIKEPOSITION).put("liketimes", MyApplication.LIKETIMES);
				commentAdapter.notifyDataSetChanged();
				MyApplication.LIKEPOSITION = -1;
				MyApplication.ISLIKED = "-1";
				MyApplication.LIKETIMES = "-1";
			}
		}
	}

	/**
	 * Inflates one header view and adds that same instance to all three lists, so the views filled
	 * by GetMyInfo appear above whichever tab is shown.
	 */
	private void initHeader() {
		View header = LayoutInflater.from(this).inflate(R.layout.my_header, null);
		my_header_layout = (LinearLayout) header.findViewById(R.id.my_header_layout);
		my_header_bg = (ImageView) header.findViewById(R.id.my_header_bg);
		// Darkens the background image with black at alpha 0x90 in ARGB, so the photo, name and
		// school stay readable.
		my_header_bg.setColorFilter(Color.parseColor("#90000000"));
		my_header_photo = (ImageView) header.findViewById(R.id.my_header_photo);
		my_header_name = (TextView) header.findViewById(R.id.my_header_name);
		my_header_school = (TextView) header.findViewById(R.id.my_header_school);

		my_post_listview.addHeaderView(header);
		my_like_listview.addHeaderView(header);
		my_comment_listview.addHeaderView(header);
	}

	/**
	 * Loads the profile of spaceUid for the header. Only schoolname and schoolid are read from the
	 * response.
	 */
	class GetMyInfo extends AsyncTask<String, String, String> {
		private boolean Net = true;

		@Override
		protected String doInBackground(String... arg0) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			String url = CommonUtil.SERVER_IP + "home.php?mod=space&do=profile&uid=" + spaceUid + "&from=space&appflag=1";

			JSONObject json = jp.makeHttpRequest(url, "GET", params);
			// Only a null response counts as a network failure. A JSONException leaves Net true
			// and the school fields unchanged, so the header is still filled.
			if (json == null) {
				Net = false;
			} else {
				try {
					JSONObject data = json.getJSONObject("data");

					schoolname = data.getString("schoolname");
					schoolid = data.getString("schoolid");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (Net) {
				// The header photo and name come from spaceUid and spaceUsername, not from the profile
				// response. Only the school name is taken from the response.
				imageLoader.loadImage(commonUtil.getImageUrl(spaceUid, "big"), my_header_photo, true);
				my_header_name.setText(spaceUsername);
				my_header_school.setText(schoolname);

				// On the user's own space, the header opens MyInfo with request code 666. The
				// formhash passed is whatever the last finished list task stored, and it is empty
				// if none has finished. On another user's space, the header opens the big avatar
				// in the image browser.
				my_header_layout.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						if (uid.equals(spaceUid)) {
							Intent intent = new Intent(My.this, MyInfo.class);
							intent.putExtra("schoolid", schoolid);
							intent.putExtra("schoolname", schoolname);
							intent.putExtra("username", username);
							intent.putExtra("uid", uid);
							intent.putExtra("formhash", formhash);
							startActivityForResult(intent, 666);
						} else {
							if (havePhoto) {
								commonUtil.imageBrowser(0, new String[] { commonUtil.getImageUrl(spaceUid, "big") });
							}
						}
					}
				});
			} else {
				commonUtil.nonet();
			}
		}
	}

	/**
	 * Loads one page of the threads listed by the threadvago endpoint for spaceUid. Index 1 means
	 * a first load or refresh, and any other value means load-more.
	 */
	class GetMyPost extends AsyncTask<String, String, String> {
		private int index = 1;
		private boolean Net = true;

		public GetMyPost(int index) {
			this.index = index;
		}

		@Override
		protected String doInBackground(String... arg0) {
			// Index 1 restarts from page 1, and any other index moves to the next page. The page
			// counter is advanced before the request, and a load-more that gets no answer moves it
			// back.
			if (index == 1) {
				post_page = 1;
			} else
				post_page += 1;
			// A fresh list keeps this page's items apart from earlier pages. The adapter either
			// takes the list as its data (index 1) or copies it in with addAll.
			postList = new ArrayList<Map<String, Object>>();
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			String url = CommonUtil.SERVER_IP + "home.php?mod=space&uid=" + spaceUid + "&do=threadvago&view=me&from=space&appflag=1&page=" + post_page;

			JSONObject json = jp.makeHttpRequest(url, "GET", params);
			// Example: after page 3, load-more raises post_page to 4. If no response arrives, it
			// drops back to 3, so the next attempt asks for page 4 again.
			if (json == null) {
				Net = false;
				if (index != 1)
					post_page -= 1;
			} else {
				// If a field is missing partway through, the items parsed so far stay in postList
				// and Net stays true, so they are still shown. post_nextpage may then keep its
				// previous value.
				try {
					JSONObject data = json.getJSONObject("data");
					formhash = data.getString("formhash");
					post_nextpage = data.getString("nextpage");
					JSONArray list = data.getJSONArray("list");
					for (int i = 0; i < list.length(); i++) {
						JSONObject c = list.getJSONObject(i);
						Map<String, Object> map = new HashMap<String, Object>();

						map.put("tid", c.getString("tid"));
						map.put("subject", c.getString("subject"));
						map.put("replies", c.getString("replies"));
						map.put("liketimes", c.getString("liketimes"));
						map.put("author", c.getString("author"));
						map.put("authorid", c.getString("authorid"));
						// The avatar URL is built from authorid, not read from the response.
						map.put("authorphoto", commonUtil.getImageUrl(c.getString("authorid"), "big"));
						map.put("dateline", c.getString("dateline"));
						map.put("fid", c.getString("fid"));
						map.put("isliked", c.getString("isliked"));
						map.put("message", c.getString("message"));
						map.put("messageempty", c.getString("messageempty"));
						map.put("schoolid", c.getString("schoolid"));
						map.put("schoolname", c.getString("schoolname"));
						map.put("placetid", c.getString("placetid"));
						map.put("placename", c.getString("placename"));
						// The image path from the response is made absolute by prefixing the
						// server base.
						map.put("image", CommonUtil.SERVER_IP + c.getString("image"));

						postList.add(map);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (Net) {
				// Index 1 replaces the adapter, and with it any earlier pages. Other indexes
				// append to the existing adapter. Both paths pass false to onLoadMoreComplete when
				// nextpage is "1", and true for any other value.
				if (index == 1) {
					postAdapter = new AllListAdapter(My.this, postList, formhash);
					my_post_listview.setAdapter(postAdapter);
					my_post_listview.onRefreshComplete();
					if (post_nextpage.equals("1"))
						my_post_listview.onLoadMoreComplete(false);
					else
						my_post_listview.onLoadMoreComplete(true);
				} else {
					postAdapter.mList.addAll(postList);
					postAdapter.notifyDataSetChanged();
					if (post_nextpage.equals("1"))
						my_post_listview.onLoadMoreComplete(false);
					else
						my_post_listview.onLoadMoreComplete(true);
				}
			} else {
				commonUtil.nonet();
			}
		}
	}

	/**
	 * Same flow as GetMyPost, but it reads the threadlike endpoint and uses like_page,
	 * like_nextpage and likeList.
	 */
	class GetMyLike extends AsyncTask<String, String, String> {
		private int index = 1;
		private boolean Net = true;

		public GetMyLike(int index) {
			this.index = index;
		}

		@Override
		protected String doInBackground(String... arg0) {
			// Same page stepping as the posts task: reset to 1 for index 1, otherwise advance by
			// one, and step back on a null response.
			if (index == 1) {
				like_page = 1;
			} else
				like_page += 1;
			likeList = new ArrayList<Map<String, Object>>();
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			String url = CommonUtil.SERVER_IP + "home.php?mod=space&uid=" + spaceUid + "&do=threadlike&from=space&appflag=1&page=" + like_page;

			JSONObject json = jp.makeHttpRequest(url, "GET", params);
			if (json == null) {
				Net = false;
				if (index != 1)
					like_page -= 1;
			} else {
				try {
					JSONObject data = json.getJSONObject("data");
					formhash = data.getString("formhash");
					like_nextpage = data.getString("nextpage");
					JSONArray list = data.getJSONArray("list");
					for (int i = 0; i < list.length(); i++) {
						JSONObject c = list.getJSONObject(i);
						Map<String, Object> map = new HashMap<String, Object>();

						map.put("tid", c.getString("tid"));
						map.put("subject", c.getString("subject"));
						map.put("replies", c.getString("replies"));
						map.put("liketimes", c.getString("liketimes"));
						map.put("author", c.getString("author"));
						map.put("authorid", c.getString("authorid"));
						map.put("authorphoto", commonUtil.getImageUrl(c.getString("authorid"), "big"));
						map.put("dateline", c.getString("dateline"));
						map.put("fid", c.getString("fid"));
						map.put("isliked", c.getString("isliked"));
						map.put("message", c.getString("message"));
						map.put("messageempty", c.getString("messageempty"));
						map.put("schoolid", c.getString("schoolid"));
						map.put("schoolname", c.getString("schoolname"));
						map.put("placetid", c.getString("placetid"));
						map.put("placename", c.getString("placename"));
						map.put("image", CommonUtil.SERVER_IP + c.getString("image"));

						likeList.add(map);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (Net) {
				// Index 1 installs a new likeAdapter. Any other index appends the page into the
				// current likeAdapter's mList.
				if (index == 1) {
					likeAdapter = new AllListAdapter(My.this, likeList, formhash);
					my_like_listview.setAdapter(likeAdapter);
					my_like_listview.onRefreshComplete();
					if (like_nextpage.equals("1"))
						my_like_listview.onLoadMoreComplete(false);
					else
						my_like_listview.onLoadMoreComplete(true);
				} else {
					likeAdapter.mList.addAll(likeList);
					likeAdapter.notifyDataSetChanged();
					if (like_nextpage.equals("1"))
						my_like_listview.onLoadMoreComplete(false);
					else
						my_like_listview.onLoadMoreComplete(true);
				}
			} else {
				commonUtil.nonet();
			}
		}
	}

	/**
	 * Same flow as GetMyPost, but it reads the threadreply endpoint with view=me and uses
	 * comment_page, comment_nextpage and commentList.
	 */
	class GetMyComment extends AsyncTask<String, String, String> {
		private int index = 1;
		private boolean Net = true;

		public GetMyComment(int index) {
			this.index = index;
		}

		@Override
		protected String doInBackground(String... arg0) {
			// Same page stepping as the other list tasks, including the step back when a load-more
			// gets no response.
			if (index == 1) {
				comment_page = 1;
			} else
				comment_page += 1;
			commentList = new ArrayList<Map<String, Object>>();
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			String url = CommonUtil.SERVER_IP + "home.php?mod=space&uid=" + spaceUid + "&do=threadreply&view=me&from=space&appflag=1&page=" + comment_page;

			JSONObject json = jp.makeHttpRequest(url, "GET", params);
			if (json == null) {
				Net = false;
				if (index != 1)
					comment_page -= 1;
			} else {
				try {
					JSONObject data = json.getJSONObject("data");
					formhash = data.getString("formhash");
					comment_nextpage = data.getString("nextpage");
					JSONArray list = data.getJSONArray("list");
					for (int i = 0; i < list.length(); i++) {
						JSONObject c = list.getJSONObject(i);
						Map<String, Object> map = new HashMap<String, Object>();

						map.put("tid", c.getString("tid"));
						map.put("subject", c.getString("subject"));
						map.put("replies", c.getString("replies"));
						map.put("liketimes", c.getString("liketimes"));
						map.put("author", c.getString("author"));
						map.put("authorid", c.getString("authorid"));
						map.put("authorphoto", commonUtil.getImageUrl(c.getString("authorid"), "big"));
						map.put("dateline", c.getString("dateline"));
						map.put("fid", c.getString("fid"));
						map.put("isliked", c.getString("isliked"));
						map.put("message", c.getString("message"));
						map.put("messageempty", c.getString("messageempty"));
						map.put("schoolid", c.getString("schoolid"));
						map.put("schoolname", c.getString("schoolname"));
						map.put("placetid", c.getString("placetid"));
						map.put("placename", c.getString("placename"));
						map.put("image", CommonUtil.SERVER_IP + c.getString("image"));

						commentList.add(map);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (Net) {
				// Index 1 installs a new commentAdapter. Any other index appends the page into the
				// current commentAdapter's mList.
				if (index == 1) {
					commentAdapter = new AllListAdapter(My.this, commentList, formhash);
					my_comment_listview.setAdapter(commentAdapter);
					my_comment_listview.onRefreshComplete();
					if (comment_nextpage.equals("1"))
						my_comment_listview.onLoadMoreComplete(false);
					else
						my_comment_listview.onLoadMoreComplete(true);
				} else {
					commentAdapter.mList.addAll(commentList);
					commentAdapter.notifyDataSetChanged();
					if (comment_nextpage.equals("1"))
						my_comment_listview.onLoadMoreComplete(false);
					else
						my_comment_listview.onLoadMoreComplete(true);
				}
			} else {
				commonUtil.nonet();
			}
		}
	}

	/**
	 * Plays the same exit animation as the header back button.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.alpha_have_have, R.anim.center_to_right);
	}

	/**
	 * Branches on resultCode, not requestCode. 666 reloads the header through GetMyInfo and
	 * redraws the lists that exist. 999 removes, from the selected tab only, the item at that
	 * adapter's CLICKPOSITION.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == 666) {
			if (commonUtil.isNetworkAvailable()) {
				new GetMyInfo().execute();
				if (postAdapter != null)
					postAdapter.notifyDataSetChanged();
				if (likeAdapter != null)
					likeAdapter.notifyDataSetChanged();
				if (commentAdapter != null)
					commentAdapter.notifyDataSetChanged();
			}
		} else if (resultCode == 999) {
			// drop the last clicked item from the visible list
			if (selected == 1) {
				postAdapter.mList.remove(postAdapter.CLICKPOSITION);
				postAdapter.notifyDataSetChanged();
			} else if (selected == 2) {
				likeAdapter.mList.remove(likeAdapter.CLICKPOSITION);
				likeAdapter.notifyDataSetChanged();
			} else if (selected == 3) {
				commentAdapter.mList.remove(commentAdapter.CLICKPOSITION);
				commentAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Index 2 only needs to differ from 1 to mean load the next page. The else branch handles
	 * selected 3 and any other value. Without a network connection nothing is requested.
	 */
	@Override
	public void onLoadMore() {
		if (commonUtil.isNetworkAvailable()) {
			if (selected == 1) {
				new GetMyPost(2).execute();
			} else if (selected == 2) {
				new GetMyLike(2).execute();
			} else {
				new GetMyComment(2).execute();
			}
		}
	}

	/**
	 * Pairs with the MobclickAgent.onResume call in onResume.
	 */
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
