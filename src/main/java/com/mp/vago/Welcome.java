/*
 * Entry screen offering login or registration; each button starts its screen on top without
 * finishing this one. On every resume it checks the stored uid in the "userinfo" preferences,
 * which Login writes on success, and finishes itself when one is present.
 */
package com.mp.vago;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

/**
 * 欢迎页：选择登录或注册
 * 
 */
public class Welcome extends Activity {

	private TextView welcome_login;
	private TextView welcome_register;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.welcome);
		overridePendingTransition(R.anim.alpha_none_have,
				R.anim.alpha_have_have);
		initAttr();
	}

	/**
	 * 初始化属性
	 */
	private void initAttr() {
		welcome_login = (TextView) findViewById(R.id.welcome_login);
		welcome_register = (TextView) findViewById(R.id.welcome_register);

		// 登录
		welcome_login.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(Welcome.this, Login.class);
				// Welcome stays below Login, so leaving Login without signing in returns here.
				startActivity(intent);
			}
		});
		// 注册
		welcome_register.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(Welcome.this, RegisterOne.class);
				startActivity(intent);
			}
		});
	}

	/**
	 * 友盟统计，已登录则关闭欢迎页
	 */
	@Override
	protected void onResume() {
		super.onResume();
		/** 友盟统计 */
		MobclickAgent.onResume(this);

		SharedPreferences preferences = getSharedPreferences("userinfo", MODE_PRIVATE);
		// The empty default means a missing key counts as signed out, the same as an empty stored
		// uid.
		String uidString = preferences.getString("uid", "");
		// 登录或注册完成后回到这里时关闭欢迎页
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
