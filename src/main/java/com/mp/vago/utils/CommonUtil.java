/*
 * Helpers bound to one Context: a network check, a no-network toast, avatar addresses, opening the
 * picture viewer, a blocking wait dialog and the soft keyboard. SERVER_IP is read once from the
 * vago.server system property, with a local default. SHARE_IMAGE is built from SERVER_IP when the
 * class loads, so a later change to SERVER_IP does not reach it.
 */
package com.mp.vago.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mp.vago.R;

/**
 * Helpers the screens share: the server address, the network check, avatar addresses, the
 * picture viewer, the waiting dialog and the soft keyboard.
 */
public class CommonUtil {
	// 服务器地址 (a setting: system property vago.server)
	public static String SERVER_IP = System.getProperty("vago.server", "http://127.0.0.1:8765/");
	// 分享时附带的图片
	public static final String SHARE_IMAGE = SERVER_IP + "static/image/share.png";
	// 图片文件夹 (under external storage)
	public static final String IMG_CACHE = "/Vago/images";

	private Context context;

	public CommonUtil(Context context) {
		this.context = context;
	}

	public boolean isNetworkAvailable() {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing manager or no active network both end as false.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public void nonet() {
		Toast.makeText(context, "网络连接失败，请检查网络", Toast.LENGTH_SHORT).show();
	}

	// size: big, middle or small
	public String getImageUrl(String uid, String size) {
		// Example: uid "12" and size "small" give SERVER_IP +
		// "uc_server/avatar.php?uid=12&size=small". Neither value is URL-encoded.
		return SERVER_IP + "uc_server/avatar.php?uid=" + uid + "&size=" + size;
	}

	public void imageBrowser(int position, String[] urls) {
		// position must be a valid index into urls, because the viewer indexes the array with it
		// directly.
		Intent intent = new Intent(context, ImagePagerActivity.class);
		intent.putExtra(ImagePagerActivity.EXTRA_IMAGE_URLS, urls);
		intent.putExtra(ImagePagerActivity.EXTRA_IMAGE_INDEX, position);
		context.startActivity(intent);
	}

	public Dialog createDialog() {
		// The dialog is returned unshown, and with setCancelable(false) back does not close it, so
		// the caller must show and dismiss it.
		Dialog dialog = new Dialog(context, R.style.CustomProgressDialog);
		View view = View.inflate(context, R.layout.progress_dialog, null);
		ImageView pd_image = (ImageView) view.findViewById(R.id.pd_image);
		TextView pd_text = (TextView) view.findViewById(R.id.pd_text);
		pd_image.startAnimation(AnimationUtils.loadAnimation(context, R.anim.progress_image_anim));
		pd_text.setText("请稍候...");
		dialog.setContentView(view);
		dialog.setCancelable(false);
		return dialog;
	}

	public void showSoftKeyBoard(View view) {
		// Focus is requested first so the keyboard attaches to this view; SHOW_IMPLICIT asks for
		// it as a non-explicit request.
		view.requestFocus();
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
	}

	public void hiddenSoftKeyBoard(View view) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The view's window token is used, so the view must be attached to a window for the
		// keyboard to hide.
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}
}
