/*
 * Signs a user in by phone number and password. initAttr wires the buttons. Submit runs validate,
 * then a network check, then the DoLogin task, which posts both fields and parses the reply's data
 * object. On success code "1" the task stores uid and username in the "userinfo" preferences
 * before opening Index. The loading dialog pd is created in onPreExecute and dismissed in
 * onPostExecute of the same task.
 */
package com.mp.vago;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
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
 * 登录
 * 
 */
public class Login extends Activity {

	private TextView login_back;
	private EditText login_phone;
	private EditText login_pass;
	private TextView login_submit;
	private TextView login_register;

	private CommonUtil commonUtil;// 公共类
	private JSONParser jp;
	/**
	 * Created fresh by each DoLogin in onPreExecute and dismissed in its onPostExecute.
	 */
	private Dialog pd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		overridePendingTransition(R.anim.bottom_to_center,
				R.anim.alpha_have_have);
		initAttr();
	}

	/**
	 * 初始化属性
	 */
	private void initAttr() {
		jp = new JSONParser(this);
		commonUtil = new CommonUtil(this);
		login_back = (TextView) findViewById(R.id.login_back);
		login_phone = (EditText) findViewById(R.id.login_phone);
		login_pass = (EditText) findViewById(R.id.login_pass);
		login_submit = (TextView) findViewById(R.id.login_submit);
		login_register = (TextView) findViewById(R.id.login_register);

		/** 设置监听 */
		// 返回按钮
		login_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				Login.this.finish();
				overridePendingTransition(R.anim.alpha_have_have,
						R.anim.center_to_bottom);

			}
		});
		// 注册
		login_register.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				Intent intent = new Intent(Login.this, RegisterOne.class);
				startActivity(intent);
				// Login is finished so that pressing back from the register flow does not return
				// here.
				finish();

			}
		});
		// 登录
		login_submit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				if (validate()) {
					// 判断网络是否可用
					if (commonUtil.isNetworkAvailable()) {
						new DoLogin().execute();
					}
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
	 * 手机号和密码都不能为空
	 * 
	 */
	private boolean validate() {
		boolean flag = false;
		// Fields are trimmed only for this check; doInBackground sends the untrimmed text, so "
		// 123 " is posted with its spaces.
		if (login_phone.getText().toString().trim().equals("")) {
			MyApplication.ShowToast(Login.this, "手机号码不能为空");
		} else if (login_pass.getText().toString().trim().equals("")) {
			MyApplication.ShowToast(Login.this, "密码不能为空");
		} else {
			flag = true;
		}
		return flag;
	}

	/**
	 * 登录请求，成功后保存uid和username并进入地图
	 * 
	 */
	class DoLogin extends AsyncTask<String, String, String> {

		/**
		 * Stays true unless the request returns no JSON at all; the fields below keep their empty
		 * defaults until the reply fills them.
		 */
		private boolean Net = true;
		private String success = "";
		private String myid = "";
		private String myname = "";
		private String message = "";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd = commonUtil.createDialog();
			pd.show();
		}

		@Override
		protected String doInBackground(String... arg0) {

			List<NameValuePair> params = new ArrayList<NameValuePair>();

			params.add(new BasicNameValuePair("phone", login_phone.getText()
					.toString()));
			params.add(new BasicNameValuePair("password", login_pass.getText()
					.toString()));

			String url = CommonUtil.SERVER_IP
					+ "member.php?mod=logging&action=login&loginsubmit=yes&appflag=1";
			// A null result is treated as no network, whatever the actual failure was.
			JSONObject json = jp.makeHttpRequest(url, "POST", params);

			// 如果没有网络
			if (json == null) {
				Net = false;
			} else {
				try {
					JSONObject object = json.getJSONObject("data");

					// A missing key throws JSONException, which leaves success or message as "";
					// onPostExecute then shows the generic failure toast.
					success = object.getString("success");
					if (success.equals("1")) {
						myid = object.getString("uid");
						myname = object.getString("username");
					} else {
						message = object.getString("message");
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
			pd.dismiss();
			// 判断有没有网络
			if (Net) {
				if (success.equals("1")) {
					MyApplication.ShowToast(Login.this, "登录成功");
					// Welcome reads this uid in onResume and closes itself once it is non-empty.
					SharedPreferences sp = getSharedPreferences("userinfo", MODE_PRIVATE);
					SharedPreferences.Editor edit = sp.edit();
					edit.putString("uid", myid);
					edit.putString("username", myname);
					edit.commit();
					Intent intent = new Intent(Login.this, Index.class);
					startActivity(intent);
					Login.this.finish();
					Login.this.overridePendingTransition(R.anim.alpha_have_have, R.anim.center_to_bottom);
				} else if (!message.equals("")) {
					MyApplication.ShowToast(Login.this, message);
				} else {
					MyApplication.ShowToast(Login.this, "登录失败");
				}
			} else {
				commonUtil.nonet();
			}
		}
	}

	/**
	 * 友盟统计
	 */
	@Override
	protected void onResume() {
		super.onResume();
		/** 友盟统计 */
		MobclickAgent.onResume(this);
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
