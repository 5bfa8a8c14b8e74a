/*
 * Shows one forum thread. The first post becomes the list header, and the later posts become
 * comment rows. Rows load page by page, through pull-to-refresh and scrolling to the end.
 * GetDetail fills many activity fields and mapList on a background thread. Its onPostExecute then
 * either rebuilds the adapter and header (index 1) or appends rows (index 2). Posting is a chain
 * of two requests: GetCommentHidden fetches reply metadata, then DoSubmit posts the text and adds
 * the new row locally. The fields pid, ruid, rusername and rmessage hold the current reply target.
 * Tapping the header or a row sets them, and a successful post resets them.
 */
package com.mp.vago;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mp.vago.imageutils.ImageLoader;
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
 * The activity is its own refresh and scroll listener, so a pull (onRefresh) and reaching the list
 * end (onScrollStateChanged) are the two places besides onCreate that start GetDetail.
 */
public class AllListDetail extends Activity implements OnRefreshListener,
		OnScrollListener {

	private ImageView all_list_detail_back, all_list_detail_photo,
			all_list_detail_more, all_list_item_like_image,
			all_list_deatil_header_image;
	private TextView all_list_detail_name, all_list_detail_time,
			all_list_detail_header_message, all_list_item_addr_text,
			all_list_item_like_text, all_list_item_comment_text, footer_text,
			all_list_detail_post;
	private EditText all_llist_detail_edit;
	private LinearLayout all_list_deatil_header_addr_layout,
			all_list_item_like_layout, all_list_item_comment_layout,
			all_list_detail_header_layout, all_llist_detail_name_layout;
	private CommonUtil commonUtil;
	private AllListDetailAdapter allListDetailAdapter;
	private SwipeRefreshLayout all_list_detail_swipe;
	private ListView all_list_detail_listview;
	/**
	 * One past the last visible position, as reported by onScroll; the count includes the header
	 * and footer rows, just as ListView.getCount() does, so the two can be compared directly.
	 */
	private int lastItemIndex = 0;
	// True while a GetDetail runs, so that a pull or a next page does not start a second one.
	private boolean loading = false;
	private ImageLoader imageLoader;
	private com.nostra13.universalimageloader.core.ImageLoader universalImageLoader;
	private JSONParser jp;
	/**
	 * Thread data copied out of the latest GetDetail response; they stay empty until the first
	 * load succeeds, and tid starts as the intent extra and is then replaced by the server's
	 * value.
	 */
	private String formhash = "", tid = "", nextpage = "", replies = "",
			liketimes = "", isliked = "", fid = "", authorid = "", author = "",
			dateline = "", subject = "", image = "", messageempty = "",
			width = "", height = "", placetid = "", placename = "",
			longitude = "", latitude = "", schoolid = "", schoolname = "",
			firstPid = "", pid = "", message = "", authorphoto = "",
			noticeid = "", noticetype = "";
	/**
	 * Last page loaded so far; a refresh requests page 1 and a next-page load requests page + 1,
	 * and the value is updated only when a response arrives.
	 */
	private int page = 1;
	/**
	 * Rows parsed by the most recent GetDetail; each run replaces it with a fresh list, which is
	 * then either handed to a new adapter or appended to the existing one.
	 */
	private List<Map<String, Object>> mapList = new ArrayList<Map<String, Object>>();
	/**
	 * posttime through reppost come from GetCommentHidden and are sent back by DoSubmit; ruid,
	 * rusername and rmessage name the comment being replied to (empty when replying to the
	 * thread); returnMessage is the text of the last comment posted here.
	 */
	private String posttime = "", noticeauthor = "", noticetrimstr = "",
			noticeauthormsg = "", reppid = "", reppost = "", rmessage = "",
			ruid = "", rusername = "", uid = "", username = "", returnMessage = "";
	/**
	 * Progress dialog shared by the two posting tasks: GetCommentHidden creates and shows it, and
	 * whichever of the two ends the chain dismisses it.
	 */
	private Dialog dialog;
	/**
	 * Set together by a long-press on one of the user's own rows; deletePosition indexes the
	 * adapter's mList (no header offset), deletePid is sent by DoDelete.
	 */
	private int deletePosition = 0;
	private String deletePid = "";
	/**
	 * Used by initHeaderData to scale the header image to the full screen width.
	 */
	private int screenWidth = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.all_list_detail);
		overridePendingTransition(R.anim.right_to_center,
				R.anim.alpha_have_have);
		// initAttr must run first because GetDetail reads jp, commonUtil, tid and the notice
		// extras; when offline nothing loads until the user pulls to refresh.
		initAttr();
		if (commonUtil.isNetworkAvailable())
			new GetDetail(1).execute();
	}

	/**
	 * Reads the signed-in user from the "userinfo" preferences and the thread and notice ids from
	 * the intent, binds the views and wires the buttons; no data is requested here.
	 */
	private void initAttr() {
		jp = new JSONParser(this);
		commonUtil = new CommonUtil(this);
		imageLoader = ImageLoader.getInstance();
		universalImageLoader = com.nostra13.universalimageloader.core.ImageLoader
				.getInstance();
		SharedPreferences sp = getSharedPreferences("userinfo", MODE_PRIVATE);
		uid = sp.getString("uid", "");
		username = sp.getString("username", "");
		// Without a noticeid extra both notice fields stay empty strings, and GetDetail still puts
		// them, empty, into its URL.
		if (getIntent().getStringExtra("noticeid") != null) {
			noticeid = getIntent().getStringExtra("noticeid");
			noticetype = getIntent().getStringExtra("noticetype");
		}

		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenWidth = dm.widthPixels;
		tid = getIntent().getStringExtra("tid");
		all_list_detail_back = (ImageView) findViewById(R.id.all_list_detail_back);
		all_list_detail_photo = (ImageView) findViewById(R.id.all_list_detail_photo);
		all_list_detail_more = (ImageView) findViewById(R.id.all_list_detail_more);
		all_list_detail_name = (TextView) findViewById(R.id.all_list_detail_name);
		all_list_detail_time = (TextView) findViewById(R.id.all_list_detail_time);
		all_list_detail_post = (TextView) findViewById(R.id.all_list_detail_post);

		all_llist_detail_edit = (EditText) findViewById(R.id.all_llist_detail_edit);
		all_llist_detail_name_layout = (LinearLayout) findViewById(R.id.all_llist_detail_name_layout);
		all_list_detail_listview = (ListView) findViewById(R.id.all_list_detail_listview);

		all_list_detail_listview.setOnScrollListener(this);

		all_list_detail_swipe = (SwipeRefreshLayout) findViewById(R.id.all_list_detail_swipe);
		all_list_detail_swipe.setOnRefreshListener(this);

		all_list_detail_swipe.setColorSchemeResources(
				android.R.color.holo_blue_bright,
				android.R.color.holo_green_light,
				android.R.color.holo_orange_light,
				android.R.color.holo_red_light);
		all_list_detail_swipe.setDistanceToTriggerSync(300);// 下拉刷新高度
		all_list_detail_swipe.setSize(SwipeRefreshLayout.DEFAULT);

		// Header and footer are added here, before GetDetail sets any adapter, because ListView
		// expects extra views to be added ahead of setAdapter on older platforms.
		initFooter();
		initHeader();
		all_list_detail_back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
				overridePendingTransition(R.anim.alpha_have_have,
						R.anim.center_to_right);
			}
		});
		// The post button ignores taps while offline; blank or whitespace-only text shows a toast
		// instead of starting the two-step post.
		all_list_detail_post.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (commonUtil.isNetworkAvailable()) {
					if (all_llist_detail_edit.getText().toString().trim()
							.equals("")) {
						MyApplication.ShowToast(AllListDetail.this,
								"请输入内容后进行评论");
					} else {
						new GetCommentHidden().execute();
					}

				}
			}
		});
		all_list_detail_more.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				showDeleteDetailPop();
			}
		});
	}

	/**
	 * The footer's text is shown or hidden after each load depending on whether the server reports
	 * another page.
	 */
	private void initFooter() {
		View footer = LayoutInflater.from(this).inflate(R.layout.swipe_footer,
				null);
		footer_text = (TextView) footer.findViewById(R.id.footer_text);
		all_list_detail_listview.addFooterView(footer);
	}

	/**
	 * The header holds the thread's first post; its views stay empty until initHeaderData fills
	 * them after a first-page load.
	 */
	private void initHeader() {
		View header = LayoutInflater.from(this).inflate(
				R.layout.all_list_detail_header, null);
		all_list_detail_header_layout = (LinearLayout) header.findViewById(R.id.all_list_detail_header_layout);
		all_list_detail_header_message = (TextView) header
				.findViewById(R.id.all_list_detail_header_message);
		all_list_item_addr_text = (TextView) header
				.findViewById(R.id.all_list_item_addr_text);
		all_list_item_like_text = (TextView) header
				.findViewById(R.id.all_list_item_like_text);
		all_list_item_comment_text = (TextView) header
				.findViewById(R.id.all_list_item_comment_text);
		all_list_deatil_header_image = (ImageView) header
				.findViewById(R.id.all_list_deatil_header_image);
		all_list_item_like_image = (ImageView) header
				.findViewById(R.id.all_list_item_like_image);

		all_list_deatil_header_addr_layout = (LinearLayout) header
				.findViewById(R.id.all_list_deatil_header_addr_layout);
		all_list_item_like_layout = (LinearLayout) header
				.findViewById(R.id.all_list_item_like_layout);
		all_list_item_comment_layout = (LinearLayout) header
				.findViewById(R.id.all_list_item_comment_layout);

		all_list_detail_listview.addHeaderView(header);
	}

	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.alpha_have_have,
				R.anim.center_to_right);
	}

	/**
	 * Called after every successful first-page load, so it must be repeatable; each call replaces
	 * the listeners set by the previous one.
	 */
	private void initHeaderData() {
		all_llist_detail_name_layout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(AllListDetail.this, My.class);
				intent.putExtra("uid", authorid);
				intent.putExtra("username", author);
				startActivity(intent);
			}
		});
		all_list_detail_photo.setImageResource(R.drawable.nophoto);
		imageLoader.loadImage(authorphoto, all_list_detail_photo, true);
		all_list_detail_name.setText(author);
		all_list_detail_time.setText(Html.fromHtml(dateline));
		// A messageempty of "1" means the first post has no text, so the message view is removed
		// from the layout.
		if (messageempty.equals("1")) {
			all_list_detail_header_message.setVisibility(View.GONE);
		} else {
			all_list_detail_header_message.setVisibility(View.VISIBLE);
			all_list_detail_header_message.setText(Html.fromHtml(message));
		}
		if (image.equals("")) {
			all_list_deatil_header_image.setVisibility(View.GONE);
		} else {
			// The image height is scaled to keep the server's aspect ratio at screen width, e.g.
			// width "600", height "400" on a 1080-pixel screen gives 1080 * 400 / 600 = 720; with
			// no usable width the layout keeps its own size.
			if (!width.equals("") && !width.equals("null") && !width.equals("0")) {
				int nwidth = Integer.parseInt(width);
				int nheight = Integer.parseInt(height);
				ViewGroup.LayoutParams para = all_list_deatil_header_image.getLayoutParams();
				para.width = screenWidth;
				para.height = screenWidth * nheight / nwidth;
			}
			all_list_deatil_header_image.setVisibility(View.VISIBLE);
			universalImageLoader.displayImage(image, all_list_deatil_header_image);
			all_list_deatil_header_image.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					commonUtil.imageBrowser(0, new String[] { image });
				}
			});
		}

		all_list_item_addr_text.setText(placename);

		// The tag records the current liked state as "1" or "0", and the click handler reads the
		// tag rather than isliked, so repeated taps keep toggling correctly.
		if (isliked.equals("1")) {
			all_list_item_like_image.setTag("1");
			all_list_item_like_image.setImageResource(R.drawable.liked);
		} else {
			all_list_item_like_image.setTag("0");
			all_list_item_like_image.setImageResource(R.drawable.like);
		}
		// An empty count becomes "0" so the click handler's parseInt always gets a number.
		if (liketimes.equals(""))
			liketimes = "0";
		all_list_item_like_text.setText(liketimes);
		all_list_item_comment_text.setText(replies);

		all_list_item_like_layout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (commonUtil.isNetworkAvailable()) {
					// The icon and count change at once, before the request. For example, a liked
					// post with liketimes "5" becomes unliked with "4". DoLike gets true when the
					// tap removes a like and false when it adds one. The new state is also stored
					// in MyApplication's static fields.
					if (all_list_item_like_image.getTag().toString()
							.equals("1")) {
						all_list_item_like_image.setTag("0");
						all_list_item_like_image.setImageResource(R.drawable.like);
						liketimes = (Integer.parseInt(liketimes) - 1) + "";
						all_list_item_like_text.setText(liketimes);
						new DoLike(true, AllListDetail.this, formhash, tid)
								.execute();
						MyApplication.ISLIKED = "0";
						MyApplication.LIKETIMES = liketimes;
					} else {
						all_list_item_like_image.setTag("1");
						all_list_item_like_image.setImageResource(R.drawable.liked);
						liketimes = (Integer.parseInt(liketimes) + 1) + "";
						all_list_item_like_text.setText(liketimes);
						new DoLike(false, AllListDetail.this, formhash, tid)
								.execute();
						MyApplication.ISLIKED = "1";
						MyApplication.LIKETIMES = liketimes;
					}
				}
			}
		});
		// Tapping the header makes the thread itself the reply target: pid returns to the first
		// post and ruid is cleared, which makes DoSubmit send the notice fields instead of reply
		// fields.
		all_list_detail_header_layout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				pid = firstPid;
				ruid = "";
				rusername = "";
				rmessage = "";
				all_llist_detail_edit.setHint("写评论");
				commonUtil.showSoftKeyBoard(all_llist_detail_edit);
			}
		});
	}

	@Override
	public void onRefresh() {
		// Clearing returnMessage lets a full reload show the user's own last comment again, since
		// the rebuilt list no longer holds the locally added copy; a pull during a load or while
		// offline only stops the spinner.
		if (!loading && commonUtil.isNetworkAvailable()) {
			returnMessage = "";
			new GetDetail(1).execute();
		} else {
			all_list_detail_swipe.setRefreshing(false);
		}
	}

	/**
	 * Confirmation for deleting one of the user's own comments, using the deletePosition and
	 * deletePid chosen by the long-press.
	 */
	private void showDeletePop() {
		View view = LayoutInflater.from(AllListDetail.this).inflate(
				R.layout.back_pop, null);
		final PopupWindow pop = new PopupWindow(view, LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT, false);
		pop.setAnimationStyle(R.style.pop_anim);
		pop.setFocusable(true);
		pop.setOutsideTouchable(true);
		pop.setBackgroundDrawable(new BitmapDrawable());
		pop.showAsDropDown(view);
		RelativeLayout back_outside = (RelativeLayout) view
				.findViewById(R.id.back_outside);
		TextView back_title = (TextView) view.findViewById(R.id.back_title);
		TextView back_content = (TextView) view.findViewById(R.id.back_content);
		TextView back_cancel = (TextView) view.findViewById(R.id.back_cancel);
		TextView back_ok = (TextView) view.findViewById(R.id.back_ok);

		back_title.setText("提示");
		back_content.setText("确定要删除该评论？");
		back_ok.setText("删除");
		back_cancel.setText("取消");

		back_ok.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (commonUtil.isNetworkAvailable()) {
					// The reply count is lowered first, e.g. "3" becomes "2", and the row is
					// removed from the list before DoDelete sends the request, so the screen
					// changes even if the request later fails.
					if (!replies.equals("")) {
						MyApplication.REPLIES = (Integer.parseInt(replies) - 1)
								+ "";
						replies = MyApplication.REPLIES;
						all_list_item_comment_text.setText(replies);
					}
					allListDetailAdapter.mList.remove(deletePosition);
					allListDetailAdapter.notifyDataSetChanged();
					new DoDelete().execute();
				}
				pop.dismiss();
			}
		});
		back_cancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				pop.dismiss();
			}
		});
		back_outside.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				pop.dismiss();
			}
		});
		// An empty listener makes the message text clickable, so a tap on it is consumed there
		// rather than passed on to the views behind it.
		back_content.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {

			}
		});
		pop.setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss() {

			}
		});
	}

	/**
	 * Menu for the thread as a whole: the author sees delete, everyone else sees report, and share
	 * is offered to all.
	 */
	private void showDeleteDetailPop() {
		View view = LayoutInflater.from(AllListDetail.this).inflate(
				R.layout.all_list_detail_right_pop, null);
		final PopupWindow pop = new PopupWindow(view, LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT, false);
		pop.setAnimationStyle(R.style.pop_anim);
		pop.setFocusable(true);
		pop.setOutsideTouchable(true);
		pop.setBackgroundDrawable(new BitmapDrawable());
		pop.showAsDropDown(view);

		RelativeLayout all_list_detail_right_pop_outside = (RelativeLayout) view
				.findViewById(R.id.all_list_detail_right_pop_outside);
		LinearLayout all_list_detail_right_pop_share = (LinearLayout) view
				.findViewById(R.id.all_list_detail_right_pop_share);
		LinearLayout all_list_detail_right_pop_delete = (LinearLayout) view
				.findViewById(R.id.all_list_detail_right_pop_delete);
		LinearLayout all_list_detail_right_pop_report = (LinearLayout) view
				.findViewById(R.id.all_list_detail_right_pop_report);

		if (uid.equals(authorid)) {
			all_list_detail_right_pop_delete.setVisibility(View.VISIBLE);
			all_list_detail_right_pop_report.setVisibility(View.GONE);
		} else {
			all_list_detail_right_pop_delete.setVisibility(View.GONE);
			all_list_detail_right_pop_report.setVisibility(View.VISIBLE);
		}

		all_list_detail_right_pop_outside.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				pop.dismiss();
			}
		});
		all_list_detail_right_pop_share.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Constructing SharePopup is all the code does with it; the thread subject and a
				// viewthread link built from tid are its content.
				@SuppressWarnings("unused")
				SharePopup sharePopup = new SharePopup(AllListDetail.this,
						"Vago", subject, CommonUtil.SHARE_IMAGE,
						CommonUtil.SERVER_IP + "forum.php?mod=viewthread&tid="
								+ tid);
				pop.dismiss();

			}
		});
		all_list_detail_right_pop_delete
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						if (commonUtil.isNetworkAvailable()) {
							doDeletePop();
						}
						pop.dismiss();
					}
				});
		// Report only shows a toast and closes the menu; no request is made.
		all_list_detail_right_pop_report.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				MyApplication.ShowToast(AllListDetail.this, "举报成功");
				pop.dismiss();
			}
		});
	}

	/**
	 * Confirmation for deleting the whole thread, reached only from the author's menu.
	 */
	private void doDeletePop() {
		View view = LayoutInflater.from(AllListDetail.this).inflate(
				R.layout.back_pop, null);
		final PopupWindow pop = new PopupWindow(view, LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT, false);
		pop.setAnimationStyle(R.style.pop_anim);
		pop.setFocusable(true);
		pop.setOutsideTouchable(true);
		pop.setBackgroundDrawable(new BitmapDrawable());
		pop.showAsDropDown(view);
		RelativeLayout back_outside = (RelativeLayout) view
				.findViewById(R.id.back_outside);
		TextView back_title = (TextView) view.findViewById(R.id.back_title);
		TextView back_content = (TextView) view.findViewById(R.id.back_content);
		TextView back_cancel = (TextView) view.findViewById(R.id.back_cancel);
		TextView back_ok = (TextView) view.findViewById(R.id.back_ok);

		back_title.setText("提示");
		back_content.setText("确定要删除该内容主题？");
		back_cancel.setText("取消");
		back_ok.setText("删除");

		back_ok.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Result code 999 tells the calling screen the thread was deleted; DoDeleteDetail
				// is started and the screen closes right away, and the task only sends a request,
				// so it does not touch the closed screen's views.
				if (commonUtil.isNetworkAvailable()) {
					Intent intent = new Intent();
					AllListDetail.this.setResult(999, intent);
					new DoDeleteDetail().execute();
					finish();
					overridePendingTransition(R.anim.alpha_have_have,
							R.anim.center_to_right);
				}
				pop.dismiss();
			}
		});

		back_cancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				pop.dismiss();
			}
		});

		back_outside.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				pop.dismiss();
			}
		});
		back_content.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
			}
		});

		pop.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss() {

			}
		});
	}

	/**
	 * For example, a first visible position of 3 with 5 visible gives 8, which matches getCount()
	 * for a header, six rows and the footer, i.e. the end of the list.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		lastItemIndex = firstVisibleItem + visibleItemCount;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// When this equals getCount() the footer is on screen. The next page is loaded only if the
		// server reported more ("1") and no GetDetail is running.
		if (scrollState == OnScrollListener.SCROLL_STATE_IDLE
				&& lastItemIndex == view.getCount()) {
			if (!loading && nextpage.equals("1"))
				if (commonUtil.isNetworkAvailable())
					new GetDetail(2).execute();
		}
	}

	/**
	 * mList is public because the activity edits it directly (remove on delete, addAll for a new
	 * page, add after posting), always followed by notifyDataSetChanged.
	 */
	class AllListDetailAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		public List<Map<String, Object>> mList;
		private Context context;
		private CommonUtil commonUtil;

		public AllListDetailAdapter(Context context,
				List<Map<String, Object>> pList) {
			this.mInflater = LayoutInflater.from(context);
			this.context = context;
			commonUtil = new CommonUtil(context);
			// A non-empty list is kept as the same object rather than copied; an empty or null one
			// is replaced by a new list so later adds work.
			if (pList != null && pList.size() > 0) {
				this.mList = pList;
			} else {
				this.mList = new ArrayList<Map<String, Object>>();
			}
		}

		public int getCount() {
			return mList.size();
		}

		public Object getItem(int position) {
			return mList.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Rows reuse views through ViewHolder, so every listener is set again on each call;
		 * otherwise a reused view would still act on the row it last showed.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(
						R.layout.all_list_detail_item, null);
				holder.all_list_detail_item_photo = (ImageView) convertView
						.findViewById(R.id.all_list_detail_item_photo);
				holder.all_list_detail_item_name = (TextView) convertView
						.findViewById(R.id.all_list_detail_item_name);
				holder.all_list_detail_item_time = (TextView) convertView
						.findViewById(R.id.all_list_detail_item_time);
				holder.all_list_detail_item_recomment = (TextView) convertView
						.findViewById(R.id.all_list_detail_item_recomment);
				holder.all_list_detail_item_comment = (TextView) convertView
						.findViewById(R.id.all_list_detail_item_comment);
				holder.all_list_detail_item_view = convertView
						.findViewById(R.id.all_list_detail_item_view);
				holder.all_list_detail_item_view2 = convertView
						.findViewById(R.id.all_list_detail_item_view2);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.all_list_detail_item_photo.setImageResource(R.drawable.nophoto);
			imageLoader.loadImage(mList.get(position).get("authorphoto").toString(), holder.all_list_detail_item_photo, true);
			holder.all_list_detail_item_name.setText(mList.get(position).get("author").toString());
			holder.all_list_detail_item_time.setText(Html.fromHtml(mList.get(position).get("dateline").toString()));
			holder.all_list_detail_item_photo.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent(context, My.class);
					intent.putExtra("uid", mList.get(position).get("authorid").toString());
					intent.putExtra("username", mList.get(position).get("author").toString());
					context.startActivity(intent);
				}
			});
			holder.all_list_detail_item_name.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent(context, My.class);
					intent.putExtra("uid", mList.get(position).get("authorid").toString());
					intent.putExtra("username", mList.get(position).get("author").toString());
					context.startActivity(intent);
				}
			});
			// A ruid of "0" or "" marks a plain comment; any other value is a reply, and the
			// quoted part is shown above the text.
			if (mList.get(position).get("ruid").equals("0") || mList.get(position).get("ruid").equals("")) {
				holder.all_list_detail_item_recomment.setVisibility(View.GONE);
			} else {
				holder.all_list_detail_item_recomment.setVisibility(View.VISIBLE);
				// The literal string "null" in rmessage marks a reply whose original comment is
				// gone, which gets a fixed red notice instead of the quote.
				if (mList.get(position).get("rmessage").toString().equals("null")) {
					holder.all_list_detail_item_recomment.setText(Html.fromHtml("<font color='#ff6666'>原内容已被作者删除</font>"));
				} else {
					holder.all_list_detail_item_recomment.setText(Html.fromHtml("<font color='#3eafe5'>" + mList.get(position).get("rusername").toString() + "</font>"
							+ "   " + mList.get(position).get("rmessage").toString()));
				}
			}
			holder.all_list_detail_item_comment.setText(Html.fromHtml(mList.get(position).get("message").toString()));
			// Only the last row shows the second bottom view and hides the first, and every other
			// row does the reverse; this must be reset each time because views are reused.
			if (position == mList.size() - 1) {
				holder.all_list_detail_item_view.setVisibility(View.GONE);
				holder.all_list_detail_item_view2.setVisibility(View.VISIBLE);
			} else{
				holder.all_list_detail_item_view.setVisibility(View.VISIBLE);
				holder.all_list_detail_item_view2.setVisibility(View.GONE);
			}
			// Tapping a row makes that comment the reply target; the fields read here are later
			// sent by DoSubmit as rpid, ruid and rusername.
			convertView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					pid = mList.get(position).get("pid").toString();
					ruid = mList.get(position).get("authorid").toString();
					rusername = mList.get(position).get("author").toString();
					rmessage = mList.get(position).get("message").toString();
					all_llist_detail_edit.setHint("回复 "+mList.get(position).get("author").toString());
					commonUtil.showSoftKeyBoard(all_llist_detail_edit);
				}
			});
			// Long-press acts only on the user's own comments. A pid of "0" comes from a row added
			// after posting when the server returned no pid, so it cannot be deleted until a
			// refresh. Returning true keeps the long-press from also counting as a tap.
			convertView.setOnLongClickListener(new OnLongClickListener() {

				@Override
				public boolean onLongClick(View arg0) {
					if (mList.get(position).get("authorid").toString().equals(uid)) {
						if (!mList.get(position).get("pid").toString().equals("0")) {
							deletePid = mList.get(position).get("pid").toString();
							deletePosition = position;
							showDeletePop();
						}else{
							MyApplication.ShowToast(AllListDetail.this, "请刷新后重试");
						}
					}
					return true;
				}
			});
			return convertView;
		}

		public final class ViewHolder {
			private ImageView all_list_detail_item_photo;
			private TextView all_list_detail_item_name;
			private TextView all_list_detail_item_time;
			private TextView all_list_detail_item_recomment;
			private TextView all_list_detail_item_comment;
			private View all_list_detail_item_view;
			private View all_list_detail_item_view2;
		}

	}

	/**
	 * index 1 loads the first page and rebuilds header and list; any other index loads the page
	 * after the current one and appends it. For example, with page at 2 the request asks for page
	 * 3.
	 */
	class GetDetail extends AsyncTask<String, String, String> {

		private boolean Net = true;
		private String success = "";
		private int index;

		public GetDetail(int index) {
			this.index = index;
		}

		@Override
		protected void onPreExecute() {
			loading = true;
		}

		@Override
		protected String doInBackground(String... params) {
			// The shared list is replaced on the background thread before the request, so
			// onPostExecute always sees only this run's rows.
			mapList = new ArrayList<Map<String, Object>>();
			List<NameValuePair> list = new ArrayList<NameValuePair>();
			String url = CommonUtil.SERVER_IP + "forum.php?mod=viewthread&tid=" + tid
					+ "&appflag=1&noticeid=" + noticeid + "&noticetype="
					+ noticetype + "&page=" + (index == 1 ? 1 : page + 1);
			JSONObject json = jp.makeHttpRequest(url, "GET", list);
			if (json == null) {
				Net = false;
			} else {
				// page is changed on the background thread, once the request has answered.
				if (index == 1) {
					page = 1;
				} else {
					page = page + 1;
				}
				try {
					JSONObject data = json.getJSONObject("data");
					// A data object with a single key is read as a deleted thread; onPostExecute
					// then shows a toast and closes the screen.
					if (data.length() == 1) {
						success = "-1";
					}
					formhash = data.getString("formhash");
					nextpage = data.getString("nextpage");
					replies = data.getString("replies");
					liketimes = data.getString("liketimes");
					isliked = data.getString("isliked");
					fid = data.getString("fid");
					tid = data.getString("tid");
					authorid = data.getString("authorid");
					authorphoto = commonUtil.getImageUrl(authorid, "big");
					author = data.getString("author");
					dateline = data.getString("dateline");
					subject = data.getString("subject");

					JSONObject vagodata = data.getJSONObject("vagodata");
					messageempty = vagodata.getString("messageempty");
					placetid = vagodata.getString("placetid");
					placename = vagodata.getString("placename");
					longitude = vagodata.getString("longitude");
					latitude = vagodata.getString("latitude");
					schoolid = vagodata.getString("schoolid");
					schoolname = vagodata.getString("schoolname");

					JSONArray details = data.getJSONArray("details");
					for (int i = 0; i < details.length(); i++) {
						JSONObject ss = details.getJSONObject(i);
						// On page 1 the first entry is the thread's own post and fills the header
						// fields instead of becoming a row. So ten entries on page 1 give nine
						// rows, and ten on a later page give ten.
						if (i == 0 && page == 1) {
							firstPid = ss.getString("pid");
							pid = firstPid;
							JSONArray attachments = ss
									.getJSONArray("attachments");
							if (attachments.length() > 0) {
								JSONObject attach = attachments.getJSONObject(0);
								image = CommonUtil.SERVER_IP
										+ attach.getString("url");
								width = attach.getString("width");
								height = attach.getString("height");
							} else {
								image = "";
							}
							message = ss.getString("message");
						} else {
							Map<String, Object> map = new HashMap<String, Object>();
							map.put("message", ss.get("message"));
							map.put("author", ss.get("author"));
							map.put("dateline", ss.get("dateline"));
							map.put("authorid", ss.get("authorid"));
							map.put("authorphoto", commonUtil.getImageUrl(
									ss.get("authorid").toString(), "big"));
							map.put("pid", ss.get("pid"));
							map.put("tid", ss.get("tid"));
							map.put("fid", ss.get("fid"));
							map.put("rpid", ss.get("rpid"));
							map.put("ruid", ss.get("ruid"));
							map.put("rusername", ss.get("rusername"));
							map.put("messageempty", ss.get("messageempty"));
							map.put("rmessage", ss.get("rmessage"));
							// skip the user's comment that was already added locally after posting
							if (!returnMessage.equals(ss.get("message")
									.toString()) || !uid.equals(ss.get("authorid").toString())) {
								mapList.add(map);
							}

						}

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
			// loading is cleared first, so the next pull or scroll to the end can start another
			// load even if the rest of this method exits early.
			loading = false;
			if (Net) {
				if (success.equals("-1")) {
					MyApplication.ShowToast(AllListDetail.this, "该内容已被删除");
					finish();
					overridePendingTransition(R.anim.alpha_have_have,
							R.anim.center_to_right);
				}
				// The first page makes a new adapter, replacing any rows shown before, and stops
				// the refresh spinner after a 300 ms delay. The footer text is hidden only when
				// nextpage is "0".
				if (index == 1) {
					initHeaderData();
					allListDetailAdapter = new AllListDetailAdapter(
							AllListDetail.this, mapList);
					all_list_detail_listview.setAdapter(allListDetailAdapter);
					new Handler().postDelayed(new Runnable() {
						public void run() {
							all_list_detail_swipe.setRefreshing(false);
						}
					}, 300);
					if (nextpage.equals("0")) {
						footer_text.setVisibility(View.GONE);
					} else {
						footer_text.setVisibility(View.VISIBLE);
					}
				} else {
					// A later page is appended to the adapter's current list, keeping rows that
					// were added or removed locally.
					allListDetailAdapter.mList.addAll(mapList);
					allListDetailAdapter.notifyDataSetChanged();
					if (nextpage.equals("0")) {
						footer_text.setVisibility(View.GONE);
					} else {
						footer_text.setVisibility(View.VISIBLE);
					}
				}
			} else {
				// With no response at all, the spinner stops and the no-network notice is shown;
				// the current list stays as it was.
				all_list_detail_swipe.setRefreshing(false);
				commonUtil.nonet();
			}
		}
	}

	/**
	 * First step of posting a comment. It shows the progress dialog; DoSubmit dismisses it, or this
	 * task when its request fails.
	 */
	class GetCommentHidden extends AsyncTask<String, String, String> {

		private boolean Net = true;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = commonUtil.createDialog();
			dialog.show();
		}

		@Override
		protected String doInBackground(String... params) {
			List<NameValuePair> list = new ArrayList<NameValuePair>();
			// reppost carries pid, the current reply target, so the metadata returned matches the
			// post being answered.
			String url = CommonUtil.SERVER_IP + "forum.php?mod=post&action=reply&fid="
					+ fid + "&tid=" + tid + "&reppost=" + pid + "&appflag=1";
			JSONObject json = jp.makeHttpRequest(url, "GET", list);
			if (json == null) {
				Net = false;
			} else {
				try {
					JSONObject data = json.getJSONObject("data");
					// These values are sent back by DoSubmit. If parsing fails, the comment is not
					// sent and the no-network notice is shown.
					posttime = data.getString("posttime");
					noticeauthor = data.getString("noticeauthor");
					noticetrimstr = data.getString("noticetrimstr");
					noticeauthormsg = data.getString("noticeauthormsg");
					reppid = data.getString("reppid");
					reppost = data.getString("reppost");
				} catch (JSONException e) {
					e.printStackTrace();
					Net = false;
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (!Net) {
				dialog.dismiss();
				commonUtil.nonet();
			} else {
				new DoSubmit().execute();
			}
		}
	}

	/**
	 * Second step of posting: sends the edit box text with the metadata from GetCommentHidden,
	 * then shows the new comment locally without reloading.
	 */
	class DoSubmit extends AsyncTask<String, String, String> {

		private boolean Net = true;
		private String success = "", returnPid = "0";

		@Override
		protected String doInBackground(String... params) {
			List<NameValuePair> list = new ArrayList<NameValuePair>();
			list.add(new BasicNameValuePair("formhash", formhash));
			list.add(new BasicNameValuePair("posttime", posttime));
			list.add(new BasicNameValuePair("fid", fid));
			list.add(new BasicNameValuePair("tid", tid));
			list.add(new BasicNameValuePair("message",
					all_llist_detail_edit.getText().toString()));
			list.add(new BasicNameValuePair("messageempty", "0"));
			list.add(new BasicNameValuePair("attachnew_app", ""));
			// An empty ruid means a reply to the thread, which sends the notice fields from
			// GetCommentHidden; otherwise the chosen comment is sent as rpid, ruid and rusername.
			if (ruid.equals("")) {
				list.add(new BasicNameValuePair("noticeauthor", noticeauthor));
				list.add(new BasicNameValuePair("noticetrimstr", noticetrimstr));
				list.add(new BasicNameValuePair("noticeauthormsg",
						noticeauthormsg));
				list.add(new BasicNameValuePair("reppid", reppid));
				list.add(new BasicNameValuePair("reppost", reppost));
			} else {
				list.add(new BasicNameValuePair("rpid", pid));
				list.add(new BasicNameValuePair("ruid", ruid));
				list.add(new BasicNameValuePair("rusername", rusername));
			}

			String url = CommonUtil.SERVER_IP + "forum.php?mod=post&action=reply&fid="
					+ fid + "&tid=" + tid + "&replysubmit=yes&appflag=1";
			JSONObject json = jp.makeHttpRequest(url, "POST", list);
			if (json == null) {
				Net = false;
			} else {
				try {
					JSONObject data = json.getJSONObject("data");
					success = data.getString("success");
					// returnPid keeps its default "0" unless success is "1" and the pid is read;
					// the long-press handler relies on that "0".
					if (success.equals("1")) {
						returnPid = data.getString("pid");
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
			// The dialog shown by GetCommentHidden is closed here on every outcome.
			dialog.dismiss();
			if (Net) {
				if (success.equals("1")) {
					if (!replies.equals("")) {
						MyApplication.REPLIES = (Integer.parseInt(replies) + 1)
								+ "";
						replies = MyApplication.REPLIES;
						all_list_item_comment_text.setText(replies);
					}
					Map<String, Object> map = new HashMap<String, Object>();
					// The posted text is kept in returnMessage so that when the server's copy of
					// this comment shows up in a later page, GetDetail drops it and the locally
					// added row is not shown twice.
					returnMessage = all_llist_detail_edit.getText().toString();
					map.put("message", all_llist_detail_edit.getText()
							.toString());
					map.put("author", username);
					// The local row uses a fixed relative time and the user's own id and name,
					// since the server's version is not fetched.
					map.put("dateline", "1秒前");
					map.put("authorid", uid);
					map.put("authorphoto",
							commonUtil.getImageUrl(uid, "big"));
					map.put("pid", returnPid);
					map.put("tid", tid);
					map.put("fid", fid);
					map.put("rpid", "0");
					map.put("ruid", ruid);
					map.put("rusername", rusername);
					map.put("messageempty", "0");
					map.put("rmessage", rmessage);
					allListDetailAdapter.mList.add(map);
					allListDetailAdapter.notifyDataSetChanged();
					// getCount() includes header and footer, so the scroll goes to the very end of
					// the list where the new row was added.
					if (allListDetailAdapter.mList.size() > 0) {
						all_list_detail_listview
								.smoothScrollToPosition(all_list_detail_listview
										.getCount());
					}
					MyApplication.ShowToast(AllListDetail.this, "评论成功");
					// After a successful post the reply target falls back to the thread itself and
					// the edit box is cleared; on failure everything is left as typed.
					ruid = "";
					pid = firstPid;
					rusername = "";
					rmessage = "";
					all_llist_detail_edit.setText("");
					all_llist_detail_edit.setHint("写评论");
					commonUtil.hiddenSoftKeyBoard(all_llist_detail_edit);
				} else {
					MyApplication.ShowToast(AllListDetail.this, "评论失败");
				}
			} else {
				commonUtil.nonet();
			}
		}
	}

	/**
	 * Deletes the whole thread with tid and formhash from the last load; submitdelete is sent both
	 * in the URL and in the POST body, and the response is not read.
	 */
	class DoDeleteDetail extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... params) {
			List<NameValuePair> list = new ArrayList<NameValuePair>();
			list.add(new BasicNameValuePair("submitdelete", "1"));
			String url = CommonUtil.SERVER_IP + "forum.php?mod=threaddeletecp&op=delete&tid="
					+ tid + "&formhash=" + formhash
					+ "&appflag=1&submitdelete=1";
			jp.makeHttpRequest(url, "POST", list);
			return null;
		}
	}

	/**
	 * Deletes one comment; deletePid is read when the task runs, after the confirmation popup set
	 * it.
	 */
	class DoDelete extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... params) {
			List<NameValuePair> list = new ArrayList<NameValuePair>();
			list.add(new BasicNameValuePair("formhash", formhash));
			list.add(new BasicNameValuePair("tid", tid));
			list.add(new BasicNameValuePair("pid", deletePid));
			list.add(new BasicNameValuePair("delete", "1"));
			String url = CommonUtil.SERVER_IP
					+ "forum.php?mod=post&action=edit&editsubmit=1&appflag=1";
			JSONObject json = jp.makeHttpRequest(url, "POST", list);
			if (json != null) {
				System.out.println(json.toString());
			}
			return null;
		}
	}
	
	/**
	 * MobclickAgent.onResume and onPause are paired in the matching lifecycle methods so the
	 * analytics library can track the time spent on this screen.
	 */
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
