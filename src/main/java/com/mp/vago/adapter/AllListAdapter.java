/*
 * Binds a list of post maps to recycled rows that show the author photo, an optional shared image,
 * the message, the place, the like count and the reply count. It also wires each row's clicks.
 * getView reads the map at a position through toString(), and each listener it sets captures that
 * position and reads mList again when it fires, so in-place edits to mList are seen by later
 * clicks. A like tap updates the map entry, the row widgets and the icon tag together, then sends
 * the change with DoLike.
 */
package com.mp.vago.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mp.vago.AllListDetail;
import com.mp.vago.DoLike;
import com.mp.vago.My;
import com.mp.vago.PointList;
import com.mp.vago.R;
import com.mp.vago.imageutils.ImageLoader;
import com.mp.vago.utils.CommonUtil;
import com.mp.vago.utils.MyApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AllListAdapter extends BaseAdapter{
	private Context context;
	/**
	 * Rows shown by the adapter; public so callers can edit it in place, and getCount, getView and
	 * the click handlers all read it directly, so outside changes appear only after
	 * notifyDataSetChanged.
	 */
	public List<Map<String, Object>> mList;
	private LayoutInflater mInflater;
	private ImageLoader imageLoader;

	/**
	 * Passed to every DoLike request; set once in the constructor.
	 */
	private String formhash="";
	
	private CommonUtil commonUtil;
	
	/**
	 * Starts false; when a caller sets it true, getView shows the place name in blue and makes it
	 * open PointList with that row's placetid, otherwise the name is plain text.
	 */
	public boolean allListFlag;
	
	/**
	 * Position of the last tapped row, written just before AllListDetail is started for a result,
	 * so the caller handling that result can tell which row it came from.
	 */
	public int CLICKPOSITION=0;

	public AllListAdapter(Context context,List<Map<String, Object>> pList,String pformhash) {
		mInflater = LayoutInflater.from(context);
		this.context=context;
		this.formhash=pformhash;
		commonUtil=new CommonUtil(context);
		imageLoader=ImageLoader.getInstance();
		allListFlag=false;

		// Only a non-empty list is kept by reference; for null or an empty list a new ArrayList is
		// used, so items later added to the caller's own empty list are not seen through mList.
		if(pList!=null && pList.size()>0){
			this.mList = pList;
		}else{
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
		// The id is the position itself, so ids shift when rows are inserted or removed.
		return position;
	}

	/**
	 * Item View 的类，用于缓存控件
	 */
	private class ViewHolder {
		private ImageView all_list_item_photo; // 头像
		private ImageView all_list_item_image;// 分享图片
		private ImageView all_list_item_like_image; // 是否喜欢的图标

		private TextView all_list_item_name;//用户名
		private TextView all_list_item_time;//时间
		private TextView all_list_item_message;//内容
		private TextView all_list_item_addr_text;//地标
		private TextView all_list_item_like_text;//喜欢数量
		private TextView all_list_item_comment_text;//评论数量

		private LinearLayout all_llist_item_addr_layout;//地标
		private LinearLayout all_list_item_like_layout;//喜欢
		private LinearLayout all_list_item_comment_layout;//评论
	}
	
	/**
	 * 绘制Item的函数
	 */
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Every key read below must map to a non-null value when it is read, because each value is
		// converted with toString().
		ViewHolder holder = null;
		// convertView为null的时候初始化convertView。
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.all_list_item, null);

			holder.all_list_item_photo = (ImageView) convertView.findViewById(R.id.all_list_item_photo);
			holder.all_list_item_image = (ImageView) convertView.findViewById(R.id.all_list_item_image);
			holder.all_list_item_like_image = (ImageView) convertView.findViewById(R.id.all_list_item_like_image);

			holder.all_list_item_name = (TextView) convertView.findViewById(R.id.all_list_item_name);
			holder.all_list_item_time = (TextView) convertView.findViewById(R.id.all_list_item_time);
			holder.all_list_item_message = (TextView) convertView.findViewById(R.id.all_list_item_message);
			holder.all_list_item_addr_text = (TextView) convertView.findViewById(R.id.all_list_item_addr_text);
			holder.all_list_item_like_text = (TextView) convertView.findViewById(R.id.all_list_item_like_text);
			holder.all_list_item_comment_text = (TextView) convertView.findViewById(R.id.all_list_item_comment_text);

			holder.all_llist_item_addr_layout = (LinearLayout) convertView.findViewById(R.id.all_llist_item_addr_layout);
			holder.all_list_item_like_layout = (LinearLayout) convertView.findViewById(R.id.all_list_item_like_layout);
			holder.all_list_item_comment_layout = (LinearLayout) convertView.findViewById(R.id.all_list_item_comment_layout);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		//先填充默认图片避免空
		holder.all_list_item_photo.setImageResource(R.drawable.nophoto);
		//用户图标
		imageLoader.loadImage(mList.get(position).get("authorphoto").toString(),holder.all_list_item_photo,true);

		// An image value equal to the bare server address counts as no image and hides the view;
		// rows are recycled, so both branches set visibility explicitly.
		if(mList.get(position).get("image").toString().equals(CommonUtil.SERVER_IP)){
			holder.all_list_item_image.setVisibility(View.GONE);
		}else{
			holder.all_list_item_image.setVisibility(View.VISIBLE);
			//先填充默认图片
			holder.all_list_item_image.setImageResource(R.drawable.empty_photo);
			//分享图片
			imageLoader.loadImage(mList.get(position).get("image").toString(),holder.all_list_item_image,true);
			//大图查看
			holder.all_list_item_image.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					commonUtil.imageBrowser(0,new String[]{mList.get(position).get("image").toString()});
				}
			});
		}


		holder.all_list_item_name.setText(Html.fromHtml(mList.get(position).get("author").toString()));
		//点击头像或者昵称都可进入个人主页
		holder.all_list_item_photo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The photo and name listeners build the same intent, passing the author's id as
				// uid and the display name as username.
				Intent intentMyself = new Intent(context, My.class);
				intentMyself.putExtra("uid", mList.get(position).get("authorid").toString());
				intentMyself.putExtra("username", mList.get(position).get("author").toString());
				context.startActivity(intentMyself);
			}
		});
		holder.all_list_item_name.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intentMyself = new Intent(context, My.class);
				intentMyself.putExtra("uid", mList.get(position).get("authorid").toString());
				intentMyself.putExtra("username", mList.get(position).get("author").toString());
				context.startActivity(intentMyself);
			}
		});

		holder.all_list_item_time.setText(Html.fromHtml(mList.get(position).get("dateline").toString()));
		//纯图片的分享时不显示内容
		holder.all_list_item_message.setText(Html.fromHtml(mList.get(position).get("message").toString()));
		// A messageempty value of "1" hides the message view; any other value shows it with the
		// HTML-parsed message.
		if(mList.get(position).get("messageempty").toString().equals("1")){
			holder.all_list_item_message.setVisibility(View.GONE);
		}else{
			holder.all_list_item_message.setVisibility(View.VISIBLE);
			holder.all_list_item_message.setText(Html.fromHtml(mList.get(position).get("message").toString()));
		}
		if(allListFlag){
			holder.all_list_item_addr_text.setText(Html.fromHtml("<font color='#3eafe5'>"+mList.get(position).get("placename").toString()+"</font>" ));
			holder.all_list_item_addr_text.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intentPointList = new Intent(context, PointList.class);
					intentPointList.putExtra("placetid", mList.get(position).get("placetid").toString());
					context.startActivity(intentPointList);
				}
			});
		}else{
			holder.all_list_item_addr_text.setText(Html.fromHtml(mList.get(position).get("placename").toString()));
		}
		// The icon's tag mirrors isliked as "1" or "0"; the like handler reads this tag, not the
		// map, to decide which way to toggle.
		if(mList.get(position).get("isliked").toString().equals("1")){
			holder.all_list_item_like_image.setImageResource(R.drawable.liked);
			holder.all_list_item_like_image.setTag("1");
		}else{
			holder.all_list_item_like_image.setImageResource(R.drawable.like);
			holder.all_list_item_like_image.setTag("0");
		}
		holder.all_list_item_like_text.setText(mList.get(position).get("liketimes").toString());
		holder.all_list_item_comment_text.setText(mList.get(position).get("replies").toString());

		//设定可点击位置的点击事件
		final ViewHolder itemHolder = holder;
		//喜欢
		holder.all_list_item_like_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no network the tap does nothing: the map, the row and the server are all
				// left unchanged. Example: tag "1" and liketimes "5" give isliked "0", liketimes
				// 4, text "4" and a DoLike sent with true; the other branch adds one and sends
				// false.
				if(commonUtil.isNetworkAvailable()){
					if(itemHolder.all_list_item_like_image.getTag().toString().equals("1")){
						//去掉喜欢
						mList.get(position).put("isliked","0");
						// liketimes may hold a String from the data or an Integer stored by an
						// earlier tap; toString() followed by parseInt handles both.
						int likeTimes=Integer.parseInt(mList.get(position).get("liketimes").toString())-1;
						mList.get(position).put("liketimes",likeTimes);
						itemHolder.all_list_item_like_image.setImageResource(R.drawable.like);
						itemHolder.all_list_item_like_image.setTag("0");
						itemHolder.all_list_item_like_text.setText(likeTimes+ "");

						// The first DoLike argument is true when a like is removed and false when
						// one is added, followed by formhash and the post's tid.
						new DoLike(true,context,formhash,mList.get(position).get("tid").toString()).execute();
					}else{
						//喜欢
						mList.get(position).put("isliked","1");
						int likeTimes=Integer.parseInt(mList.get(position).get("liketimes").toString())+1;
						mList.get(position).put("liketimes",likeTimes);
						itemHolder.all_list_item_like_image.setImageResource(R.drawable.liked);
						itemHolder.all_list_item_like_image.setTag("1");
						itemHolder.all_list_item_like_text.setText(likeTimes+ "");

						new DoLike(false,context,formhash,mList.get(position).get("tid").toString()).execute();
					}
				}
			}
		});
		//通用的点击事件
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both positions are recorded before the detail screen opens. The context must be
				// an Activity here, since it is cast to start the screen for a result with request
				// code 999.
				MyApplication.LIKEPOSITION=position;
				CLICKPOSITION=position;
				Intent intent=new Intent(context, AllListDetail.class);
				intent.putExtra("tid", mList.get(position).get("tid").toString());
				((Activity)context).startActivityForResult(intent, 999);
			}
		});

		return convertView;
	}

}
