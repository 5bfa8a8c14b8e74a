/*
 * Second registration step: it asks for a password twice and, once validate accepts it, forwards
 * it as passnumber to RegisterThree. The form tokens, field names and phone number it received are
 * passed through unchanged. onResume closes this screen whenever the "userinfo" preferences
 * already hold a uid, which RegisterThree writes after a successful registration.
 */
package com.mp.vago;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.mp.vago.utils.MyApplication;
import com.umeng.analytics.MobclickAgent;

public class RegisterTwo extends Activity {
	private ImageView register_two_back;
	private TextView register_two_next;
	private EditText register_two_pass;
	private EditText register_two_pass2;
	private String formhash = "";
	private String referer = "";
	private String regsubmit = "";
	/**
	 * These hold the server's form field names from the previous step; they are only passed on to
	 * RegisterThree.
	 */
	private String username = "";
	private String password = "";
	private String password2 = "";
	private String email = "";
	private String phone = "";
	private String phonenumber = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_two);
		overridePendingTransition(R.anim.right_to_center, R.anim.alpha_have_have);
		initAttr();
	}

	private void initAttr() {
		this.register_two_back = (ImageView) findViewById(R.id.register_two_back);
		this.register_two_next = (TextView) findViewById(R.id.register_two_next);
		this.register_two_pass = (EditText) findViewById(R.id.register_two_pass);
		this.register_two_pass2 = (EditText) findViewById(R.id.register_two_pass2);
		Intent intent = getIntent();
		this.formhash = intent.getStringExtra("formhash");
		this.referer = intent.getStringExtra("referer");
		this.regsubmit = intent.getStringExtra("regsubmit");
		this.username = intent.getStringExtra("username");
		this.password = intent.getStringExtra("password");
		this.password2 = intent.getStringExtra("password2");
		this.email = intent.getStringExtra("email");
		this.phone = intent.getStringExtra("phone");
		this.phonenumber = intent.getStringExtra("phonenumber");
		register_two_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				RegisterTwo.this.finish();
				RegisterTwo.this.overridePendingTransition(R.anim.alpha_have_have, R.anim.center_to_right);
			}
		});
		register_two_next.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without finish, this screen stays on the back stack under RegisterThree, so back
				// returns here with the typed fields intact.
				if (validate()) {
					Intent intent = new Intent(RegisterTwo.this, RegisterThree.class);
					intent.putExtra("phonenumber", phonenumber);
					intent.putExtra("formhash", formhash);
					intent.putExtra("referer", referer);
					intent.putExtra("regsubmit", regsubmit);
					intent.putExtra("username", username);
					intent.putExtra("password", password);
					intent.putExtra("password2", password2);
					intent.putExtra("email", email);
					intent.putExtra("phone", phone);
					// Sent as typed, which validate compares with the confirmation field.
					intent.putExtra("passnumber", register_two_pass.getText().toString());
					startActivity(intent);
				}
			}
		});
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.alpha_have_have, R.anim.center_to_right);
	}

	/**
	 * Checks run in order: empty, mismatch, then length under 6. The empty and length checks use
	 * trimmed text and the mismatch check the text as typed. For example, "  abc  " typed twice
	 * passes the first two and fails on length 3.
	 */
	private boolean validate() {
		boolean flag = false;
		if (register_two_pass.getText().toString().trim().equals("")) {
			MyApplication.ShowToast(RegisterTwo.this, "密码不能为空");
		} else if (!register_two_pass.getText().toString().equals(register_two_pass2.getText().toString())) {
			MyApplication.ShowToast(RegisterTwo.this, "两次密码不一致");
		} else if (register_two_pass.getText().toString().trim().length() < 6) {
			MyApplication.ShowToast(RegisterTwo.this, "密码长度不能小于6个字符");
		} else {
			flag = true;
		}
		return flag;
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// A stored uid means registration already succeeded, so this screen closes itself the next
		// time it resumes instead of showing the password form again.
		SharedPreferences sp = getSharedPreferences("userinfo", MODE_PRIVATE);
		String uid = sp.getString("uid", "");
		if (!uid.equals("")) {
			RegisterTwo.this.finish();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
