/*
 * First registration step: checks an 11-digit phone number, asks the server to text a code, and
 * moves on to RegisterTwo once the typed code equals the one the server returned. GetHidden,
 * started from onCreate, loads the registration form's hidden values into fields. The next button
 * copies those values, with the phone number, into the RegisterTwo intent. GetCode posts the phone
 * and formhash and keeps the returned smscode only when the result is "1". onResume closes the
 * screen whenever a uid is already saved in the userinfo preferences.
 */
package com.mp.vago;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.mp.vago.utils.CommonUtil;
import com.mp.vago.utils.JSONParser;
import com.mp.vago.utils.MyApplication;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 注册第一步
 * 
 */
public class RegisterOne extends Activity {

	private ImageView register_one_back;
	private TextView register_one_next;
	private TextView register_one_getcode;

	private EditText register_one_phone;
	private EditText register_one_code;

	private TextView register_one_login;

	private CommonUtil commonUtil;// 公共类
	private JSONParser jp;

	/**
	 * Filled by GetHidden; they stay empty if that request never ran or failed, and are forwarded
	 * to RegisterTwo either way.
	 */
	private String formhash = "";
	private String referer = "";
	private String regsubmit = "";
	private String username = "";
	private String password = "";
	private String password2 = "";
	private String email = "";
	private String phone = "";

	/**
	 * Empty means no code is held; the next button refuses to go on while it is empty, so a blank
	 * entry can never match.
	 */
	private String smscode = ""; // 验证码

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_one);
		overridePendingTransition(R.anim.bottom_to_center,
				R.anim.alpha_have_have);
		// initAttr must come before the network check because it creates commonUtil and jp.
		initAttr();
		
		// 判断网络是否可用
		if (commonUtil.isNetworkAvailable()) {
			// 获取formHash等
			new GetHidden().execute();
		}
		
	}

	/**
	 * 初始化属性
	 */
	private void initAttr() {
		jp = new JSONParser(this);
		commonUtil = new CommonUtil(this);
		register_one_back = (ImageView) findViewById(R.id.register_one_back);
		register_one_next = (TextView) findViewById(R.id.register_one_next);
		register_one_getcode = (TextView) findViewById(R.id.register_one_getcode);
		register_one_phone = (EditText) findViewById(R.id.register_one_phone);
		register_one_code = (EditText) findViewById(R.id.register_one_code);
		register_one_login = (TextView) findViewById(R.id.register_one_login);

		/** 设置监听 */
		// 返回按钮
		register_one_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				RegisterOne.this.finish();
				overridePendingTransition(R.anim.alpha_have_have,
						R.anim.center_to_bottom);

			}
		});
		// 登录
		register_one_login.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				Intent intent = new Intent(RegisterOne.this, Login.class);
				startActivity(intent);
				// Finishing removes this screen from the back stack, so backing out of Login does
				// not return here.
				finish();

			}
		});
		// 获取验证码
		register_one_getcode.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// 判断手机号是否正确
				if (isMobileNO()) {
					// 判断网络是否可用
					if (commonUtil.isNetworkAvailable()) {
						// 获取验证码，旧的验证码作废
						smscode = "";
						// Clearing smscode first means an earlier code cannot pass the next button
						// while this request is pending or if it fails.
						new GetCode().execute();
					}
				}
			}
		});
		// 下一步
		register_one_next.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// 判断验证码是否正确
				if (!smscode.equals("")
						&& register_one_code.getText().toString()
								.equals(smscode)) {
					// 携带隐藏属性进入下一步
					Intent intent = new Intent(RegisterOne.this,
							RegisterTwo.class);
					// Sends the phone number as typed now, together with every hidden value
					// GetHidden stored.
					intent.putExtra("phonenumber", register_one_phone.getText()
							.toString());
					intent.putExtra("formhash", formhash);
					intent.putExtra("referer", referer);
					intent.putExtra("regsubmit", regsubmit);
					intent.putExtra("username", username);
					intent.putExtra("password", password);
					intent.putExtra("password2", password2);
					intent.putExtra("email", email);
					intent.putExtra("phone", phone);

					startActivity(intent);
				} else {
					MyApplication.ShowToast(RegisterOne.this, "请输入正确的验证码");
				}

			}
		});

	}

	/**
	 * 按返回键消失activity
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();

		overridePendingTransition(R.anim.alpha_have_have,
				R.anim.center_to_bottom);
	}

	/**
	 * 判断手机号码是否正确
	 * 
	 */
	private boolean isMobileNO() {

		boolean flag = false;

		String mobiles = register_one_phone.getText().toString();

		// Example: 13812345678 matches; 1381234567 (10 digits) and +8613812345678 do not, since
		// matches requires the whole string to fit.
		String telRegex = "[1][0123456789]\\d{9}";// "[1]"代表第1位为数字1，"[0123456789]"代表第二位可以为0～9，"\\d{9}"代表后面是9位0～9的数字，共11位。
		// A blank or spaces-only entry gets the same toast as a malformed one; both leave flag
		// false.
		if (mobiles.trim().equals("")) {
			MyApplication.ShowToast(RegisterOne.this, "手机号码不正确");
		} else if (mobiles.matches(telRegex)) {
			flag = true;
		} else {
			MyApplication.ShowToast(RegisterOne.this, "手机号码不正确");
		}

		return flag;
	}

	/**
	 * 发送短信
	 * 
	 */
	class GetCode extends AsyncTask<String, String, String> {

		private boolean Net = true;
		private String success = "";

		@Override
		protected String doInBackground(String... arg0) {

			List<NameValuePair> params = new ArrayList<NameValuePair>();

			// formhash comes from GetHidden; if that has not finished, an empty value is sent.
			params.add(new BasicNameValuePair("formhash", formhash));
			params.add(new BasicNameValuePair("mobilenumber",
					register_one_phone.getText().toString()));

			String url = CommonUtil.SERVER_IP
					+ "misc.php?mod=mobileverify&getmobilesubmit=1&submitgetmobile=1&appflag=1";
			JSONObject json = jp.makeHttpRequest(url, "POST", params);

			// 如果没有网络
			if (json == null) {
				Net = false;
			} else {
				try {
					JSONObject object = json.getJSONObject("data");

					// A missing data object or result key is only logged: Net stays true and
					// success stays empty, so the user sees the generic failure toast.
					success = object.getString("result");
					if (success.equals("1")) {
						// The code is kept only on result "1"; any other result leaves smscode
						// empty, as the click handler set it.
						smscode = object.getString("smscode");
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
			// 判断有没有网络
			if (Net) {
				// Result codes: "1" sent, "0" failed, "-1" number already registered, "-2" invalid
				// number; any other value is reported as a failure.
				if (success.equals("1")) {
					MyApplication.ShowToast(RegisterOne.this, "短信发送成功");
				} else if (success.equals("0")) {
					MyApplication.ShowToast(RegisterOne.this, "短信发送失败");
				} else if (success.equals("-1")) {
					MyApplication.ShowToast(RegisterOne.this, "该手机号码已经注册过");
				} else if (success.equals("-2")) {
					MyApplication.ShowToast(RegisterOne.this, "请填写正确的手机号");
				} else {
					MyApplication.ShowToast(RegisterOne.this, "短信发送失败");
				}
			} else {
				commonUtil.nonet();
			}
		}
	}


	/**
	 * 获取formhash等参数
	 * 
	 */
	class GetHidden extends AsyncTask<String, String, String> {

		private boolean Net = true;

		@Override
		protected String doInBackground(String... arg0) {

			List<NameValuePair> params = new ArrayList<NameValuePair>();

			String url = CommonUtil.SERVER_IP
					+ "member.php?mod=register&appflag=1";
			JSONObject json = jp.makeHttpRequest(url, "GET", params);

			// 如果没有网络
			if (json == null) {
				Net = false;
			} else {
				try {
					JSONObject object = json.getJSONObject("data");

					// Forwarded unchanged to RegisterTwo. A missing key stops the assignments at
					// that point, leaving the earlier ones set, and marks Net false so the
					// no-network notice shows.
					formhash = object.getString("formhash");
					referer = object.getString("referer");
					regsubmit = object.getString("regsubmit");
					username = object.getString("username");
					password = object.getString("password");
					password2 = object.getString("password2");
					email = object.getString("email");
					phone = object.getString("phone");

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
			// 判断有没有网络
			if (!Net) {
				commonUtil.nonet();
			}
		}

	}

	/**
	 * 友盟统计，已登录则关闭注册页
	 */
	@Override
	protected void onResume() {
		super.onResume();
		/** 友盟统计 */
		MobclickAgent.onResume(this);
		
		// A non-empty uid in the userinfo preferences counts as logged in, so this screen finishes
		// on every resume while one is stored, including on return from a completed registration.
		SharedPreferences preferences = getSharedPreferences("userinfo", MODE_PRIVATE);
		String uidString = preferences.getString("uid", "");
		// 如果uid不为""
		if (!uidString.equals("")) {

			finish();

		}

	}

	/**
	 * 友盟统计
	 */
	@Override
	public void onPause() {
		super.onPause();
		/** 友盟统计 */
		MobclickAgent.onPause(this);
	}

}
