/*
 * Edits the signed-in user's avatar and school. Tapping the photo row opens a reusable popup.
 * Camera or album results go through cropImg into the single temp file from UploadImageUtils, are
 * decoded in onActivityResult and shown. DoUploadPhoto then sends them by calling uploadFiles on
 * its background thread, and deletes the temp file afterwards. Tapping the school row starts
 * RegisterProvince, and its 666 result starts DoChangeSchool. Both tasks share the pd dialog field
 * and the formhash field; DoUploadPhoto overwrites formhash with a fresh value, which a later
 * school change then sends.
 */
package com.mp.vago;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mp.vago.imageutils.ImageLoader;
import com.mp.vago.utils.CommonUtil;
import com.mp.vago.utils.JSONParser;
import com.mp.vago.utils.MyApplication;
import com.mp.vago.utils.PersistentCookieStore;
import com.mp.vago.utils.UploadImageUtils;
import com.umeng.analytics.MobclickAgent;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.cookie.Cookie;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Own profile, opened from My with the uid, username, school and formhash as extras. A new photo
 * (camera or album, then cropped) is uploaded at once the way RegisterThree uploads it; a new
 * school is picked through RegisterProvince and saved. Either change sets result 666 so My
 * reloads its header.
 */
public class MyInfo extends Activity {
	/**
	 * Popup content, inflated once by showUploadPop and kept with pop for later shows.
	 */
	private View view;
	private PopupWindow pop;
	private TextView my_info_back;
	private RelativeLayout my_info_photo_layout;
	private ImageView my_info_photo;
	private TextView my_info_name;
	private RelativeLayout my_info_school_layout;
	private TextView my_info_school_name;
	private RelativeLayout upload_photo_pop_bg;
	private TextView upload_photo_pop_camera;
	private TextView upload_photo_pop_album;
	private TextView upload_photo_pop_cancel;
	private JSONParser jp;
	private CommonUtil commonUtil;
	private MyApplication myApplication;
	private PersistentCookieStore myCookieStore;
	private UploadImageUtils uploadImageUtils;
	private ImageLoader imageLoader;
	private Dialog pd;
	/**
	 * Request codes for the three steps of the photo flow: camera capture, album pick, then crop.
	 */
	private static final int RESULT_PHOTO_CROP_PATH = 301;
	private static final int RESULT_ALBUM_CROP_PATH = 302;
	private static final int RESULT_CAMERA_CROP_PATH_RESULT = 303;
	/**
	 * Last decoded crop; reset to null at the start of every crop result so a failed decode never
	 * reuses an older picture.
	 */
	private Bitmap lastPhoto;
	private String uid = "";
	private String username = "";
	private String schoolname = "";
	/**
	 * Form token first taken from the launching intent; DoUploadPhoto replaces it and
	 * DoChangeSchool posts whatever value it holds.
	 */
	private String formhash = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_info);
		overridePendingTransition(R.anim.right_to_center, R.anim.alpha_have_have);
		initAttr();
	}

	private void initAttr() {
		this.jp = new JSONParser(MyInfo.this);
		this.commonUtil = new CommonUtil(MyInfo.this);
		this.myApplication = (MyApplication) getApplication();
		this.myCookieStore = this.myApplication.getCookies();
		this.uploadImageUtils = new UploadImageUtils();
		this.imageLoader = ImageLoader.getInstance();
		Intent intent = getIntent();
		// Extras are read without defaults, so a launch without them leaves these fields null and
		// the name and school labels empty.
		this.uid = intent.getStringExtra("uid");
		this.username = intent.getStringExtra("username");
		this.schoolname = intent.getStringExtra("schoolname");
		this.formhash = intent.getStringExtra("formhash");
		this.my_info_back = (TextView) findViewById(R.id.my_info_back);
		this.my_info_photo_layout = (RelativeLayout) findViewById(R.id.my_info_photo_layout);
		this.my_info_photo = (ImageView) findViewById(R.id.my_info_photo);
		this.my_info_name = (TextView) findViewById(R.id.my_info_name);
		this.my_info_school_layout = (RelativeLayout) findViewById(R.id.my_info_school_layout);
		this.my_info_school_name = (TextView) findViewById(R.id.my_info_school_name);
		// The big avatar URL for this uid is also the cache key that DoUploadPhoto later evicts,
		// so both places must build it the same way.
		imageLoader.loadImage(commonUtil.getImageUrl(uid, "big"), my_info_photo, true);
		my_info_name.setText(username);
		my_info_school_name.setText(schoolname);
		my_info_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				MyInfo.this.finish();
				MyInfo.this.overridePendingTransition(R.anim.alpha_have_have, R.anim.center_to_right);
			}
		});
		my_info_school_layout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(MyInfo.this, RegisterProvince.class);
				// RegisterProvince answers with result code 666 and the schoolName/schoolId extras.
				startActivityForResult(intent, 666);
			}
		});
		my_info_photo_layout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showUploadPop();
			}
		});
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		MyInfo.this.overridePendingTransition(R.anim.alpha_have_have, R.anim.center_to_right);
	}

	/**
	 * 往上滑出PopupWindow
	 */
	private void showUploadPop() {
		// The popup and its views are built on first use only; later calls reuse them and only
		// reassign the listeners.
		if (pop == null) {
			view = LayoutInflater.from(this).inflate(R.layout.upload_photo_pop, null);
			pop = new PopupWindow(view, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, false);
			pop.setFocusable(true);
			pop.setAnimationStyle(R.style.pop_anim);
			upload_photo_pop_bg = (RelativeLayout) view.findViewById(R.id.upload_photo_pop_bg);
			upload_photo_pop_camera = (TextView) view.findViewById(R.id.upload_photo_pop_camera);
			upload_photo_pop_album = (TextView) view.findViewById(R.id.upload_photo_pop_album);
			upload_photo_pop_cancel = (TextView) view.findViewById(R.id.upload_photo_pop_cancel);
		}
		pop.showAtLocation(view, Gravity.BOTTOM, 0, 0);
		Animation anim = AnimationUtils.loadAnimation(MyInfo.this, R.anim.upload_pop_anim);
		// The background gets its own animation on every show, on top of the window's pop_anim
		// style.
		upload_photo_pop_bg.startAnimation(anim);
		upload_photo_pop_bg.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				pop.dismiss();
			}
		});
		upload_photo_pop_camera.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The capture is started before the popup is dismissed; the camera then writes
				// straight to the temp file.
				takePhotoCropPath();
				pop.dismiss();
			}
		});
		upload_photo_pop_album.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				takeAlbumCropPath();
				pop.dismiss();
			}
		});
		upload_photo_pop_cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				pop.dismiss();
			}
		});
	}

	/**
	 * Sends the raw bytes of the temp file as the POST body, with the session cookies copied into
	 * the header, as RegisterThree does.
	 */
	private void uploadFiles() {
		// 图片上传
		HttpURLConnection conn = null;
		DataOutputStream dos = null;
		InputStream is = null;
		FileInputStream fStream = null;
		String urlServer;
		int bufferSize;
		byte[] buffer;
		String boundary = "*****";
		try {
			// formhash is read here on the worker thread, so it is the value DoUploadPhoto just
			// fetched, or the earlier value if that parse failed.
			urlServer = CommonUtil.SERVER_IP + "forum.php?mod=uploadphoto_android&formhash=" + formhash;
			URL url = new URL(urlServer);
			conn = (HttpURLConnection) url.openConnection();
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.setRequestProperty("Charset", "UTF-8");
			conn.setRequestProperty("enctype", "multipart/form-data;boundary=" + boundary);
			List<Cookie> cookies = this.myCookieStore.getCookies();
			StringBuffer sb = new StringBuffer();
			// Builds one Cookie header from the persistent store, skipping entries with an empty
			// name or value; cookies a=1 and b=2 give "a=1;b=2;".
			for (int i = 0; i < cookies.size(); i++) {
				Cookie cookie = cookies.get(i);
				String cookieName = cookie.getName();
				String cookieValue = cookie.getValue();
				if (!TextUtils.isEmpty(cookieName) && !TextUtils.isEmpty(cookieValue)) {
					sb.append(cookieName + "=");
					sb.append(cookieValue + ";");
				}
			}
			conn.setRequestProperty("Cookie", sb.toString());
			// The body is only the raw file bytes, copied in 1024-byte chunks with nothing wrapped
			// around them.
			dos = new DataOutputStream(conn.getOutputStream());
			fStream = new FileInputStream(uploadImageUtils.getTempFile());
			bufferSize = 1024;
			buffer = new byte[bufferSize];
			// 从文件读取数据到缓冲区
			int length = -1;
			while ((length = fStream.read(buffer)) != -1) {
				// 将资料写入DataOutputStream中
				dos.write(buffer, 0, length);
			}
			fStream.close();
			dos.flush();
			// 截取上传服务器的返回值
			is = conn.getInputStream();
			StringBuffer b = new StringBuffer();
			int ch;
			while ((ch = is.read()) != -1) {
				b.append((char) ch);
			}
			System.out.println(b.toString());
			dos.close();
		} catch (Exception e) {
		} finally {
			// The file stream is closed again here because an exception before the first close
			// would otherwise leave it open; closing twice does no harm.
			try {
				if (fStream != null) {
					fStream.close();
				}
			} catch (IOException e) {
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * 从相册中选择
	 */
	private void takeAlbumCropPath() {
		// No crop is asked of the picker; the chosen image goes through cropImg once its path is
		// known.
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
		intent.setType("image/*");
		startActivityForResult(intent, RESULT_ALBUM_CROP_PATH);
	}

	/**
	 * 从相机中选择
	 */
	private void takePhotoCropPath() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The camera writes the full picture into the temp file rather than returning a thumbnail
		// in the result intent.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(uploadImageUtils.getTempFile()));
		startActivityForResult(intent, RESULT_PHOTO_CROP_PATH);
	}

	/**
	 * 裁切图片
	 * 
	 * @param uri
	 */
	public void cropImg(Uri uri) {
		// The same temp file is both the crop output and, on the camera path, its input, so the
		// cropped picture replaces the capture.
		File tempFile = uploadImageUtils.getTempFile();
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		// A 1:1 aspect with a 700 by 700 output gives a square avatar; return-data false keeps the
		// bitmap out of the result intent, so onActivityResult reads it from the temp file.
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 700);
		intent.putExtra("outputY", 700);
		intent.putExtra("return-data", false);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempFile));
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("noFaceDetection", true);
		startActivityForResult(intent, RESULT_CAMERA_CROP_PATH_RESULT);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Checked before and apart from requestCode: any result with code 666 is taken as a school
		// pick, so it must carry a data intent with the schoolName and schoolId extras.
		if (resultCode == 666) {
			String schoolName = data.getStringExtra("schoolName");
			String schoolId = data.getStringExtra("schoolId");
			if (commonUtil.isNetworkAvailable()) {
				new DoChangeSchool(schoolId, schoolName).execute();
			}
		}
		// Cancelled or failed picker, camera or crop steps return another code and are ignored.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case RESULT_PHOTO_CROP_PATH:
				File tempFile = uploadImageUtils.getTempFile();
				cropImg(Uri.fromFile(tempFile));
				break;
			case RESULT_ALBUM_CROP_PATH:
				// parsePicturePath turns the album's content Uri into a file path so cropImg can
				// be given a file Uri.
				String picPath = uploadImageUtils.parsePicturePath(this, data.getData());
				File file = new File(picPath);
				Uri uri = Uri.fromFile(file);
				cropImg(uri);
				break;
			case RESULT_CAMERA_CROP_PATH_RESULT:
				lastPhoto = null;
				// Two crop result shapes are handled. With extras, the picture is in the temp file
				// and is scaled with setScaleBitmap before display. With only a data Uri, it is
				// loaded through the content resolver.
				if (data != null && data.getExtras() != null) {
					Bitmap bitmap = BitmapFactory.decodeFile(uploadImageUtils.getTempFile().getAbsolutePath(), null);
					if (bitmap != null) {
						lastPhoto = uploadImageUtils.setScaleBitmap(bitmap, 2);
					}
				} else if (data != null && data.getData() != null) {
					try {
						lastPhoto = MediaStore.Images.Media.getBitmap(this.getContentResolver(), data.getData());
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				// Nothing is shown or uploaded when neither shape produced a bitmap; without a
				// network the upload is skipped while the new picture stays on screen.
				if (lastPhoto != null) {
					my_info_photo.setImageBitmap(lastPhoto);
					if (commonUtil.isNetworkAvailable()) {
						new DoUploadPhoto().execute();
					}
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Fetches a fresh formhash and uploads the photo, as RegisterThree does, then deletes the temp
	 * file.
	 */
	class DoUploadPhoto extends AsyncTask<String, String, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd = commonUtil.createDialog();
			pd.show();
		}

		@Override
		protected String doInBackground(String... params) {
			// null means a JSON reply came back and the upload ran; "" means no reply, which
			// onPostExecute reports as no network.
			String result = null;
			List<NameValuePair> parameters = new ArrayList<NameValuePair>();
			// This GET is made only for the formhash in its data object; a reply without one keeps
			// the old value and the upload still runs.
			String requestUrl = CommonUtil.SERVER_IP + "forum.php?mod=school&action=registerselectschool&appflag=1";
			JSONObject json = jp.makeHttpRequest(requestUrl, "GET", parameters);
			if (json == null) {
				result = "";
			} else {
				try {
					JSONObject dataObj = json.getJSONObject("data");
					formhash = dataObj.getString("formhash");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				uploadFiles();
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			pd.dismiss();
			// The temp file is deleted on both outcomes, so each new photo begins with a new
			// capture or crop.
			File file = uploadImageUtils.getTempFile();
			file.delete();
			if (result == null) {
				// The avatar keeps its address, so its cached picture is dropped for My to load the
				// new one.
				imageLoader.mLruCache.remove(commonUtil.getImageUrl(uid, "big"));
				MyApplication.ShowToast(MyInfo.this, "头像修改成功");
				// Only the last result set counts: a later school change sets the same code, and
				// leaving with no change keeps the default result.
				setResult(666);
			} else {
				commonUtil.nonet();
			}
		}
	}

	/**
	 * Saves the school picked in RegisterProvince.
	 */
	class DoChangeSchool extends AsyncTask<String, String, String> {
		/**
		 * Net is false only when the POST returned no JSON; success stays "" if the reply lacks
		 * data.success, which counts as a failure.
		 */
		private boolean Net = true;
		private String success = "";
		private String newSchoolid = "";
		private String newSchoolname = "";

		/**
		 * Id and name come from RegisterProvince's result and are posted together with the current
		 * formhash.
		 */
		public DoChangeSchool(String newSchoolid, String newSchoolname) {
			this.newSchoolid = newSchoolid;
			this.newSchoolname = newSchoolname;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd = commonUtil.createDialog();
			pd.show();
		}

		@Override
		protected String doInBackground(String... params) {
			List<NameValuePair> parameters = new ArrayList<NameValuePair>();
			parameters.add(new BasicNameValuePair("formhash", formhash));
			parameters.add(new BasicNameValuePair("schoolid", newSchoolid));
			parameters.add(new BasicNameValuePair("schoolname", newSchoolname));
			String requestUrl = CommonUtil.SERVER_IP + "home.php?mod=spacecp&ac=profile&op=school&appflag=1";
			JSONObject json = jp.makeHttpRequest(requestUrl, "POST", parameters);
			if (json == null) {
				Net = false;
			} else {
				try {
					JSONObject dataObj = json.getJSONObject("data");
					success = dataObj.getString("success");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			pd.dismiss();
			if (Net) {
				if (success.equals("1")) {
					// The label and the schoolname field change only after the server answers "1",
					// so a failed save leaves the old school shown.
					schoolname = newSchoolname;
					my_info_school_name.setText(schoolname);
					MyApplication.ShowToast(MyInfo.this, "学校修改成功");
					setResult(666);
				} else {
					MyApplication.ShowToast(MyInfo.this, "学校修改失败");
				}
			} else {
				commonUtil.nonet();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
