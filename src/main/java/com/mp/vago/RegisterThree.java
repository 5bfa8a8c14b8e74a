/*
 * Final registration screen: it collects a display name, a school picked on another screen and an
 * optional cropped avatar, then posts the account to the server. Form tokens and the server's
 * field names arrive as intent extras from the previous step. DoSubmit sends them and, on success,
 * saves the uid, name and phone to the "userinfo" preferences. If a photo was picked,
 * DoUploadPhoto then fetches a fresh formhash and runs uploadFiles on the cropped temp file before
 * opening Index. The progress dialog in pd is shown by DoSubmit and dismissed by whichever task
 * ends the flow.
 */
package com.mp.vago;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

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

public class RegisterThree extends Activity {
	private View view;
	private PopupWindow pop;
	private ImageView register_three_back;
	/**
	 * Its tag is "1" once a cropped photo has been shown and "0" before that; DoSubmit's
	 * onPostExecute reads it to decide whether to upload.
	 */
	private ImageView register_three_photo;
	private TextView register_three_submit;
	private EditText register_three_name;
	/**
	 * Its text is the chosen school name, which validate checks, and its tag is the school id, "0"
	 * until one is picked; DoSubmit sends both.
	 */
	private TextView register_three_school;
	private JSONParser jp;
	private CommonUtil commonUtil;
	private String formhash = "";
	private String referer = "";
	private String regsubmit = "";
	/**
	 * username, password, password2 and phone hold the server's form field names, not user input:
	 * DoSubmit uses them as parameter keys.
	 */
	private String username = "";
	private String password = "";
	private String password2 = "";
	private String email = "";
	private String phone = "";
	/**
	 * The phone value sent under the phone key and saved to preferences after success.
	 */
	private String phonenumber = "";
	private Dialog pd;
	private MyApplication myApplication;
	private PersistentCookieStore myCookieStore;
	/**
	 * The password typed in RegisterTwo, sent under both password keys.
	 */
	private String passnumber = "";
	private RelativeLayout upload_photo_pop_bg;
	private TextView upload_photo_pop_camera;
	private TextView upload_photo_pop_album;
	private TextView upload_photo_pop_cancel;
	private UploadImageUtils uploadImageUtils;
	/**
	 * Request codes for the photo flow: camera shot, album pick, then crop. School selection uses
	 * the literal 666 instead.
	 */
	private static final int RESULT_PHOTO_CROP_PATH = 301;
	private static final int RESULT_ALBUM_CROP_PATH = 302;
	private static final int RESULT_CAMERA_CROP_PATH_RESULT = 303;
	private Bitmap lastPhoto;
	/**
	 * Holds the uid on success, or on failure the server's negative code, which picks the toast.
	 */
	private String myid = "";
	private String myname = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_three);
		overridePendingTransition(R.anim.right_to_center, R.anim.alpha_have_have);
		initAttr();
	}

	private void initAttr() {
		this.jp = new JSONParser(RegisterThree.this);
		this.commonUtil = new CommonUtil(RegisterThree.this);
		this.myApplication = (MyApplication) getApplication();
		this.myCookieStore = this.myApplication.getCookies();
		this.uploadImageUtils = new UploadImageUtils();
		this.register_three_back = (ImageView) findViewById(R.id.register_three_back);
		this.register_three_photo = (ImageView) findViewById(R.id.register_three_photo);
		this.register_three_photo.setTag("0");
		this.register_three_submit = (TextView) findViewById(R.id.register_three_submit);
		this.register_three_school = (TextView) findViewById(R.id.register_three_school);
		this.register_three_school.setTag("0");
		this.register_three_name = (EditText) findViewById(R.id.register_three_name);
		Intent intent = getIntent();
		// getStringExtra returns null for an absent extra, so these fields can lose their ""
		// defaults.
		this.formhash = intent.getStringExtra("formhash");
		this.referer = intent.getStringExtra("referer");
		this.regsubmit = intent.getStringExtra("regsubmit");
		this.username = intent.getStringExtra("username");
		this.password = intent.getStringExtra("password");
		this.password2 = intent.getStringExtra("password2");
		this.email = intent.getStringExtra("email");
		this.phone = intent.getStringExtra("phone");
		this.phonenumber = intent.getStringExtra("phonenumber");
		this.passnumber = intent.getStringExtra("passnumber");
		register_three_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				RegisterThree.this.finish();
				RegisterThree.this.overridePendingTransition(R.anim.alpha_have_have, R.anim.center_to_right);
			}
		});
		register_three_school.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(RegisterThree.this, RegisterProvince.class);
				// The reply is recognised in onActivityResult by resultCode 666, not by this
				// request code.
				startActivityForResult(intent, 666);
			}
		});
		register_three_photo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showUploadPop();
			}
		});
		register_three_submit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Submission starts only when validate passes and the network is up; otherwise
				// this listener does nothing further.
				if (validate()) {
					if (commonUtil.isNetworkAvailable()) {
						new DoSubmit().execute();
					}
				}
			}
		});
	}

	/**
	 * The 3–15 range uses String_length weights, so each Chinese character counts as 2: "张三"
	 * scores 4 and passes, while eight Chinese characters score 16 and fail. The school check
	 * looks only at the displayed text.
	 */
	private boolean validate() {
		boolean flag = false;
		String name = register_three_name.getText().toString();
		String school = register_three_school.getText().toString();
		int s = String_length(name);
		if (s < 3 || s > 15) {
			MyApplication.ShowToast(RegisterThree.this, "用户名字符长度须在3-15个字符之间");
		} else if (school.equals("")) {
			MyApplication.ShowToast(RegisterThree.this, "请选择所在学校");
		} else {
			flag = true;
		}
		return flag;
	}

	/**
	 * Walks the string one UTF-16 unit at a time, adding 2 for characters in U+4E00–U+9FA5 and 1
	 * for anything else. For example, "ab中" gives 1 + 1 + 2 = 4. An empty string gives 0 and a
	 * null value throws.
	 */
	public static int String_length(String value) {
		int valueLength = 0;
		String chinese = "[\u4e00-\u9fa5]";
		for (int i = 0; i < value.length(); i++) {
			String temp = value.substring(i, i + 1);
			if (temp.matches(chinese)) {
				valueLength += 2;
			} else {
				valueLength += 1;
			}
		}
		return valueLength;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		RegisterThree.this.overridePendingTransition(R.anim.alpha_have_have, R.anim.center_to_right);
	}

	/**
	 * 往上滑出PopupWindow
	 */
	private void showUploadPop() {
		// The popup and its views are built once and then reused. The listeners below are
		// reattached on every show and replace the earlier ones.
		if (pop == null) {
			view = LayoutInflater.from(this).inflate(R.layout.upload_photo_pop, null);
			pop = new PopupWindow(view, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, false);
			pop.setFocusable(true);
			pop.setAnimationStyle(R.style.pop_anim);
			upload_photo_pop_bg = (RelativeLayout) view.findViewById(R.id.upload_photo_pop_bg);
			upload_photo_pop_camera = (TextView) view.findViewById(R.id.upload_photo_pop_camera);
			upload_photo_pop_album = (TextView) view.findViewById(R.id.upload_photo_pop_album);
			upload_photo_pop_cancel = (TextView) view.findViewById(R.id.upload_photo_pop_cancel);
		}
		pop.showAtLocation(view, Gravity.BOTTOM, 0, 0);
		Animation anim = AnimationUtils.loadAnimation(RegisterThree.this, R.anim.upload_pop_anim);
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
				// The chooser is launched first and the popup closed afterwards; the picture comes
				// back through onActivityResult.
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
	 * Runs on DoUploadPhoto's background thread and posts the raw bytes of the temp crop file to
	 * the upload endpoint, with the current formhash in the query. Every exception is swallowed,
	 * so a failed upload still lets DoUploadPhoto move on to Index.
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
			// Session cookies from the shared store are joined into one Cookie header as
			// name=value; pairs, and any cookie with an empty name or value is skipped.
			List<Cookie> cookies = this.myCookieStore.getCookies();
			StringBuffer sb = new StringBuffer();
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
			dos = new DataOutputStream(conn.getOutputStream());
			fStream = new FileInputStream(uploadImageUtils.getTempFile());
			// The file is copied in 1024-byte chunks. read returns the count it actually filled,
			// so only that many bytes are written each pass.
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
			// Closing the file stream again here covers the exception path; disconnect releases
			// the connection in every case.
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
		// Any image type may be picked; the chosen Uri returns under RESULT_ALBUM_CROP_PATH.
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
		intent.setType("image/*");
		startActivityForResult(intent, RESULT_ALBUM_CROP_PATH);
	}

	/**
	 * 从相机中选择
	 */
	private void takePhotoCropPath() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The camera writes the full image to the temp file instead of returning a thumbnail, so
		// the RESULT_PHOTO_CROP_PATH handler can crop that file.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(uploadImageUtils.getTempFile()));
		startActivityForResult(intent, RESULT_PHOTO_CROP_PATH);
	}

	/**
	 * 裁切图片
	 * 
	 * @param uri
	 */
	public void cropImg(Uri uri) {
		// On the camera path the input and output are the same temp file. The crop writes a
		// 700×700 square JPEG back into it, and with return-data false no bitmap comes back in the
		// intent.
		File tempFile = uploadImageUtils.getTempFile();
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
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
		// School selection is detected by resultCode 666, separately from RESULT_OK. The reply
		// must carry schoolName and schoolId.
		if (resultCode == 666) {
			String schoolName = data.getStringExtra("schoolName");
			String schoolId = data.getStringExtra("schoolId");
			register_three_school.setText(schoolName);
			register_three_school.setTag(schoolId);
		}
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case RESULT_PHOTO_CROP_PATH:
				// The temp file already holds the camera shot, so it is passed straight to the
				// crop.
				File tempFile = uploadImageUtils.getTempFile();
				cropImg(Uri.fromFile(tempFile));
				break;
			case RESULT_ALBUM_CROP_PATH:
				// The album's content Uri is resolved to a file path so the crop can read it as a
				// file Uri.
				String picPath = uploadImageUtils.parsePicturePath(this, data.getData());
				File file = new File(picPath);
				Uri uri = Uri.fromFile(file);
				cropImg(uri);
				break;
			case RESULT_CAMERA_CROP_PATH_RESULT:
				// The crop output sits in the temp file. When the reply has extras, the image is
				// decoded from that file and scaled; otherwise a returned data Uri is loaded
				// instead. If both fail, lastPhoto keeps any earlier value.
				Bitmap bitmap;
				if (data.getExtras() != null) {
					bitmap = BitmapFactory.decodeFile(uploadImageUtils.getTempFile().getAbsolutePath(), null);
					if (bitmap != null) {
						lastPhoto = uploadImageUtils.setScaleBitmap(bitmap, 2);
					}
				} else if (data.getData() != null) {
					try {
						lastPhoto = MediaStore.Images.Media.getBitmap(this.getContentResolver(), data.getData());
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (lastPhoto != null) {
					// Marking the tag "1" is what makes a successful registration go on to upload
					// the photo.
					register_three_photo.setTag("1");
					register_three_photo.setImageBitmap(lastPhoto);
					register_three_photo.setImageBitmap(null);
					register_three_photo.setImageBitmap(lastPhoto);
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Returns null when the server answered with JSON and "" when it did not. The success field
	 * carries the server's flag over to onPostExecute.
	 */
	class DoSubmit extends AsyncTask<String, String, String> {
		private String success = "";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd = commonUtil.createDialog();
			pd.show();
		}

		@Override
		protected String doInBackground(String... params) {
			String result = null;
			List<NameValuePair> parameters = new ArrayList<NameValuePair>();
			parameters.add(new BasicNameValuePair("formhash", formhash));
			parameters.add(new BasicNameValuePair("referer", referer));
			parameters.add(new BasicNameValuePair("regsubmit", regsubmit));
			// The keys for name, both passwords and phone are whatever names the earlier step
			// passed in; both password keys get the same passnumber.
			parameters.add(new BasicNameValuePair(username, register_three_name.getText().toString()));
			parameters.add(new BasicNameValuePair(password, passnumber));
			parameters.add(new BasicNameValuePair(password2, passnumber));
			parameters.add(new BasicNameValuePair(phone, phonenumber));
			parameters.add(new BasicNameValuePair("schoolname", register_three_school.getText().toString()));
			parameters.add(new BasicNameValuePair("schoolid", register_three_school.getTag().toString()));
			String requestUrl = CommonUtil.SERVER_IP + "member.php?mod=register&appflag=1&mobile=0&regandlgn=regandlgn";
			JSONObject json = jp.makeHttpRequest(requestUrl, "POST", parameters);
			if (json == null) {
				result = "";
			} else {
				try {
					JSONObject dataObj = json.getJSONObject("data");
					success = dataObj.getString("success");
					// On "1" the uid and username come from data.userinfo; on "0", data.uid holds
					// a failure code. A JSONException stops parsing at that point, and if success
					// was never read it stays "", which ends in the generic failure toast.
					if (success.equals("1")) {
						JSONObject userInfoObj = dataObj.getJSONObject("userinfo");
						myid = userInfoObj.getString("uid");
						myname = userInfoObj.getString("username");
					} else if (success.equals("0")) {
						myid = dataObj.getString("uid");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// A non-null result means no JSON came back, which is reported through nonet.
			if (result == null) {
				if (success.equals("1")) {
					MyApplication.ShowToast(RegisterThree.this, "注册成功");
					// RegisterTwo's onResume looks for this uid, so saving it also closes the
					// password screen left on the back stack.
					SharedPreferences sp = getSharedPreferences("userinfo", MODE_PRIVATE);
					SharedPreferences.Editor edit = sp.edit();
					edit.putString("uid", myid);
					edit.putString("username", myname);
					edit.putString("phone", phonenumber);
					edit.commit();
					// The dialog stays open while the photo upload runs; DoUploadPhoto dismisses
					// it.
					if (register_three_photo.getTag().toString().equals("1") && commonUtil.isNetworkAvailable()) {
						new DoUploadPhoto().execute();
					} else {
						pd.dismiss();
						Intent intent = new Intent(RegisterThree.this, Index.class);
						startActivity(intent);
						RegisterThree.this.finish();
						RegisterThree.this.overridePendingTransition(R.anim.alpha_have_have, R.anim.center_to_right);
					}
				} else if (success.equals("0")) {
					pd.dismiss();
					// The codes -1, -2 and -3 mean a sensitive word, a blocked character and a
					// name already taken; any other code gets the generic failure toast.
					if (myid.equals("-1")) {
						MyApplication.ShowToast(RegisterThree.this, "用户名包含敏感字符");
					} else if (myid.equals("-2")) {
						MyApplication.ShowToast(RegisterThree.this, "用户名包含被系统屏蔽的字符");
					} else if (myid.equals("-3")) {
						MyApplication.ShowToast(RegisterThree.this, "该用户名已被注册");
					} else {
						MyApplication.ShowToast(RegisterThree.this, "注册失败");
					}
				} else {
					pd.dismiss();
					MyApplication.ShowToast(RegisterThree.this, "注册失败");
				}
			} else {
				pd.dismiss();
				commonUtil.nonet();
			}
		}
	}

	/**
	 * First GETs the school-selection page to refresh formhash for the upload URL. If the JSON
	 * lacks it, the older formhash is kept and the upload still runs. With no JSON at all the
	 * upload is skipped, yet onPostExecute goes on the same way.
	 */
	class DoUploadPhoto extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... params) {
			String result = null;
			List<NameValuePair> parameters = new ArrayList<NameValuePair>();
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
			// Whatever the upload outcome, the temp crop file is deleted and Index opens in place
			// of this screen.
			pd.dismiss();
			File file = uploadImageUtils.getTempFile();
			file.delete();
			Intent intent = new Intent(RegisterThree.this, Index.class);
			startActivity(intent);
			RegisterThree.this.finish();
			RegisterThree.this.overridePendingTransition(R.anim.alpha_have_have, R.anim.center_to_right);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The Umeng analytics resume and pause calls are paired so each visit to this screen is
		// timed.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
