/*
 * Binds notice maps to rows with a header divider, an unread badge, text, a reply excerpt and an
 * optional image, and handles taps and long presses on each row. A tap hides the unread badge,
 * sets the map's new value to "0" and opens AllListDetail with the notice's tid, id and type. A
 * long press first stores the notice's id, type and position in fields, then shows a confirm
 * popup. Confirming removes that row from mList at once and runs DoDelete, which reads the same
 * fields to build the delete request. The fields hold only the most recent long press.
 */
package com.mp.vago.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mp.vago.AllListDetail;
import com.mp.vago.R;
import com.mp.vago.imageutils.ImageLoader;
import com.mp.vago.utils.CommonUtil;
import com.mp.vago.utils.JSONParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;

public class NoticeAdapter extends BaseAdapter {
	private Context context;
	public List<Map<String, Object>> mList;
	private LayoutInflater mInflater;
	private ImageLoader imageLoader;

	private String formhash = "";
	private JSONParser jp;

	private CommonUtil commonUtil;
	//长按事件中所需的该消息的Type和ID
	private String noticeid="";
	private String noticetype="";
	/**
	 * Index into mList that the confirm button removes; set by the long-press handler just before
	 * the popup is shown.
	 */
	private int deletePosition = 0;

	public NoticeAdapter(Context context, List<Map<String, Object>> pList, String pformhash) {
		mInflater = LayoutInflater.from(context);
		this.context = context;
		this.formhash = pformhash;
		commonUtil=new CommonUtil(context);
		jp=new JSONParser(context);
		imageLoader=ImageLoader.getInstance();

		// Only a non-empty list is kept by reference; null or an empty list is replaced by a new
		// ArrayList.
		if (pList != null && pList.size() > 0) {
			this.mList = pList;
		} else {
			mList = new ArrayList<Map<String, Object>>();
		}
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	/**
	 * 获得某一位置的数据
	 */
	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	/**
	 * 获得唯一标识
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Item View 的类，用于缓存控件
	 */
	private class ViewHolder {
		private View notice_item_top_view; //头部分割线
		private ImageView notice_item_new; // 消息新的提示
		private LinearLayout notice_item_layout; // 消息的整体布局

		private ImageView notice_item_photo;
		private TextView notice_item_title;
		private TextView notice_item_time;
		private TextView notice_item_message;

		private TextView notice_item_retitle;
		private TextView notice_item_remessage;

		private LinearLayout notice_item_relayout; // 回复内容的整体布局
		private ImageView notice_item_imageview;
	}
	
	/**
	 * 绘制Item的函数
	 */
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// convertView为null的时候初始化convertView。
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.notice_item, null);
			
			holder.notice_item_top_view = convertView.findViewById(R.id.notice_item_top_view);
			holder.notice_item_new = (ImageView) convertView.findViewById(R.id.notice_item_new);
			holder.notice_item_layout = (LinearLayout) convertView.findViewById(R.id.notice_item_layout);
			
			holder.notice_item_photo = (ImageView) convertView.findViewById(R.id.notice_item_photo);
			holder.notice_item_title = (TextView) convertView.findViewById(R.id.notice_item_title);
			holder.notice_item_time = (TextView) convertView.findViewById(R.id.notice_item_time);
			holder.notice_item_message = (TextView) convertView.findViewById(R.id.notice_item_message);
			
			holder.notice_item_retitle = (TextView) convertView.findViewById(R.id.notice_item_retitle);
			holder.notice_item_remessage = (TextView) convertView.findViewById(R.id.notice_item_remessage);
			
			holder.notice_item_relayout = (LinearLayout) convertView.findViewById(R.id.notice_item_relayout);
			holder.notice_item_imageview = (ImageView) convertView.findViewById(R.id.notice_item_imageview);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		//仅第一条显示头部的灰色横线
		if(position==0){
			// Rows are recycled, so the divider is set explicitly in both branches and appears
			// only at position 0.
			holder.notice_item_top_view.setVisibility(View.VISIBLE);
		}else{
			holder.notice_item_top_view.setVisibility(View.GONE);
		}

		//头像
		imageLoader.loadImage(mList.get(position).get("authorphoto").toString(),holder.notice_item_photo,true);
		//图片分享
		if(mList.get(position).get("image").toString().equals("")){
			holder.notice_item_imageview.setVisibility(View.GONE);
		}else{
			holder.notice_item_imageview.setVisibility(View.VISIBLE);
			imageLoader.loadImage(mList.get(position).get("image").toString(),holder.notice_item_imageview,true);
		}

		// An empty title hides the whole main block, so its title, time, message and unread badge
		// are set only when a title exists.
		if(mList.get(position).get("title").toString().equals("")){
			holder.notice_item_layout.setVisibility(View.GONE);
		}else{
			holder.notice_item_layout.setVisibility(View.VISIBLE);
			holder.notice_item_title.setText(Html.fromHtml(mList.get(position).get("title").toString()));
			holder.notice_item_time.setText(Html.fromHtml(mList.get(position).get("datelineapp").toString()));
			if(mList.get(position).get("message").toString().equals("")){
				holder.notice_item_message.setVisibility(View.GONE);
			}else{
				holder.notice_item_message.setVisibility(View.VISIBLE);
				holder.notice_item_message.setText(Html.fromHtml(mList.get(position).get("message").toString()));
			}

			//检查该消息是否是未读消息，未读则设定新标记
			if(mList.get(position).get("new").toString().equals("1")){
				holder.notice_item_new.setVisibility(View.VISIBLE);
			}else{
				holder.notice_item_new.setVisibility(View.GONE);
			}
		}
		
		// An empty retitle hides the reply block; otherwise retitle and remessage are both shown,
		// so remessage must be non-null whenever retitle is non-empty.
		if(mList.get(position).get("retitle").toString().equals("")){
			holder.notice_item_relayout.setVisibility(View.GONE);
		}else{
			holder.notice_item_relayout.setVisibility(View.VISIBLE);
			holder.notice_item_retitle.setText(Html.fromHtml(mList.get(position).get("retitle").toString()));
			holder.notice_item_remessage.setText(Html.fromHtml(mList.get(position).get("remessage").toString()));
		}
		
		//设定可点击位置的点击事件
		final ViewHolder itemHolder = holder;
		//通用的点击事件
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//当前通知是新通知的话，点击后设为已读
				if(itemHolder.notice_item_new.getVisibility()==View.VISIBLE){
					// The badge's visibility stands for the unread state here; the map is updated
					// as well, so a later rebind of this row keeps the badge hidden.
					itemHolder.notice_item_new.setVisibility(View.GONE);
					mList.get(position).put("new", "0");
				}
				//进入分享详细页
				Intent intent = new Intent(context, AllListDetail.class);
				// The detail screen gets the post tid plus this notice's id and type; it is
				// started with startActivity, so no result comes back to the list.
				intent.putExtra("tid", mList.get(position).get("tid").toString());
				intent.putExtra("noticeid", mList.get(position).get("id").toString());
				intent.putExtra("noticetype", mList.get(position).get("type").toString());
				context.startActivity(intent);
			}

		});
		//长按事件
		convertView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				// The confirm button and DoDelete read these three fields later, so they must be
				// set before showDeletePop; returning true consumes the long press, so the row's
				// tap listener does not also fire.
				noticeid= mList.get(position).get("id").toString();
				noticetype= mList.get(position).get("type").toString();
				deletePosition = position;
				showDeletePop();
				return true;
			}
		});

		return convertView;
	}
	
	//删除指定评论的弹出框
	
	private void showDeletePop() {
		// Inflates a new full-screen popup on each call, anchored to its own root view. The title
		// and body are set in code, and both cancel and a tap on the outside area just dismiss it.
		View view = LayoutInflater.from(context).inflate(R.layout.back_pop, null);
		final PopupWindow pop = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, false);
		pop.setAnimationStyle(R.style.pop_anim);
		pop.setFocusable(true);
		pop.setOutsideTouchable(true);

		pop.setBackgroundDrawable(new BitmapDrawable());
		pop.showAsDropDown(view);

		final RelativeLayout back_outside = (RelativeLayout) view.findViewById(R.id.back_outside);
		final TextView back_title = (TextView) view.findViewById(R.id.back_title);
		final TextView back_content = (TextView) view.findViewById(R.id.back_content);
		final TextView back_cancel = (TextView) view.findViewById(R.id.back_cancel);
		final TextView back_ok = (TextView) view.findViewById(R.id.back_ok);

		back_title.setText("提示");
		back_content.setText("确定要删除该评论？");

		back_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no network, confirming only closes the popup and the row stays. Otherwise
				// the row is removed and the list is redrawn before the server call starts in the
				// background; the request's response is not read.
				if(commonUtil.isNetworkAvailable()){
					//立即从数据列表中删除该条数据
					mList.remove(deletePosition);
					notifyDataSetChanged();
					//后台执行删除任务
					new DoDelete().execute();
				}
				pop.dismiss();
			}
		});
		back_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pop.dismiss();
			}
		});
		back_outside.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pop.dismiss();
			}
		});
		//空的点击事件
		back_content.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View view) { }
		});
		//空的消失事件
		pop.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override public void onDismiss() { }
		});
	}

	/**
	 * Sends the delete request off the UI thread and returns null; all of the request values go
	 * into the query string, so the parameter list stays empty.
	 */
	class DoDelete extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... args) {
			List<NameValuePair> params1 = new ArrayList<NameValuePair>();
			// The URL is built when the task runs, from the values noticeid, noticetype and
			// formhash hold at that moment, followed by appflag=1.
			String deleteNoticeUrl = CommonUtil.SERVER_IP
					+ "home.php?mod=spacecp&ac=notice&op=delete&noticeid="+noticeid
					+ "&noticetype="+noticetype+"&formhash=" + formhash + "&appflag=1";
			jp.makeHttpRequest(deleteNoticeUrl, "GET", params1);
			return null;
		}
	}
}
