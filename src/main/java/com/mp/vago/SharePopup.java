/*
 * Shows a bottom share sheet over an activity and routes one tap to one share action. The
 * constructor stores the title, text and link and builds the popup at once. Each target button
 * builds an intent and hands it to startShare, which starts it, turns a missing app into a toast
 * and closes the sheet. The copy button instead puts the link on the clipboard.
 */
package com.mp.vago;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mp.vago.utils.MyApplication;

/**
 * Share panel shown from the bottom as soon as it is made. Each target hands the title, text and
 * link to another app: messages, e-mail, the clipboard, or a social app chosen by its package.
 */
public class SharePopup {
	private Activity activity;
	private String title = "";
	private String text = "";
	private String link = "";
	private PopupWindow pop;

	// imageUrl is taken as the callers give it; every target here shares text, so it is not handed on.
	public SharePopup(Activity activity, String title, String text, String imageUrl, String link) {
		this.activity = activity;
		this.title = title;
		this.text = text;
		this.link = link;
		showSharePop();
	}

	private void showSharePop() {
		View view = LayoutInflater.from(activity).inflate(R.layout.share_popup, null);
		// Full-screen window whose background area and cancel button both dismiss it.
		pop = new PopupWindow(view, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, false);
		pop.setAnimationStyle(R.style.pop_anim);
		pop.setFocusable(true);
		pop.setOutsideTouchable(true);
		// An empty background drawable is set because a PopupWindow dismisses on outside touches
		// and the back key only when it has a background.
		pop.setBackgroundDrawable(new BitmapDrawable());
		// Anchored to the activity's decor view, whose window token the popup needs, so the
		// caller's activity must already be showing.
		pop.showAtLocation(activity.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);

		RelativeLayout share_dialog_bg = (RelativeLayout) view.findViewById(R.id.share_dialog_bg);
		TextView share_qq = (TextView) view.findViewById(R.id.share_qq);
		TextView share_qzone = (TextView) view.findViewById(R.id.share_qzone);
		TextView share_weixin = (TextView) view.findViewById(R.id.share_weixin);
		TextView share_pengyouquan = (TextView) view.findViewById(R.id.share_pengyouquan);
		TextView share_sina = (TextView) view.findViewById(R.id.share_sina);
		TextView share_message = (TextView) view.findViewById(R.id.share_message);
		TextView share_email = (TextView) view.findViewById(R.id.share_email);
		TextView share_fuzhi = (TextView) view.findViewById(R.id.share_fuzhi);
		TextView share_popup_cancel = (TextView) view.findViewById(R.id.share_popup_cancel);

		share_dialog_bg.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				pop.dismiss();
			}
		});
		share_popup_cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				pop.dismiss();
			}
		});
		share_weixin.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// This button and the next send to the same package, so they open the same share
				// target.
				shareToApp("com.tencent.mm", "微信");
			}
		});
		share_pengyouquan.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				shareToApp("com.tencent.mm", "微信");
			}
		});
		share_qq.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				shareToApp("com.tencent.mobileqq", "QQ");
			}
		});
		share_qzone.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				shareToApp("com.qzone", "QQ空间");
			}
		});
		share_sina.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				shareToApp("com.sina.weibo", "新浪微博");
			}
		});
		share_message.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// An smsto: Uri with no number leaves the recipient open; for title A, text B and
				// link L the body is "【A】B L".
				Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
				intent.putExtra("sms_body", "【" + title + "】" + text + " " + link);
				startShare(intent, "未找到短信应用");
			}
		});
		share_email.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_SEND);
				// The message/rfc822 type asks for an e-mail app; the link goes on its own line,
				// so text B and link L give "B\nL".
				intent.setType("message/rfc822");
				intent.putExtra(Intent.EXTRA_SUBJECT, title);
				intent.putExtra(Intent.EXTRA_TEXT, text + "\n" + link);
				startShare(intent, "未找到邮件应用");
			}
		});
		share_fuzhi.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
				// Only the link is copied; the title is just the clip label.
				cm.setPrimaryClip(ClipData.newPlainText(title, link));
				MyApplication.ShowToast(activity, "链接已复制");
				pop.dismiss();
			}
		});
	}

	/**
	 * Plain text to the given package. A phone without that app gets a toast instead.
	 */
	private void shareToApp(String packageName, String appName) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		// setPackage makes startActivity throw ActivityNotFoundException when that package is not
		// installed or takes no plain-text send, which startShare turns into the toast.
		intent.setPackage(packageName);
		intent.putExtra(Intent.EXTRA_SUBJECT, title);
		intent.putExtra(Intent.EXTRA_TITLE, title);
		// The title goes in both the subject and title extras; text B with link L becomes "B L".
		intent.putExtra(Intent.EXTRA_TEXT, text + " " + link);
		startShare(intent, "未安装" + appName);
	}

	private void startShare(Intent intent, String failText) {
		try {
			activity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			MyApplication.ShowToast(activity, failText);
		}
		// The sheet closes whether the start succeeded or failed.
		pop.dismiss();
	}
}
