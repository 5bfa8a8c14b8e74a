/*
 * Shows the installed app's version name, with slide transitions on opening and closing and
 * analytics session calls on resume and pause.
 */
package com.mp.vago;

import android.app.Activity;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

/**
 * 关于我们：显示当前版本号
 */
public class About extends Activity {
	private TextView aboutus_back;
	private TextView about_us_version;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		// Called right after setContentView so this custom enter animation replaces the default
		// one for opening this screen.
		overridePendingTransition(R.anim.right_to_center,R.anim.alpha_have_have);
		initAttr();
	}

	private void initAttr() {
		aboutus_back = (TextView) findViewById(R.id.aboutus_back);
		about_us_version = (TextView) findViewById(R.id.about_us_version);
		// The version comes from this app's own package info; if NameNotFoundException is thrown,
		// the label keeps its layout text.
		try {
			String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			about_us_version.setText("当前版本：V" + versionName);
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		aboutus_back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
				// Called after finish so the back button closes the screen with the same animation
				// as the back key in onBackPressed.
				overridePendingTransition(R.anim.alpha_have_have,R.anim.center_to_right);
			}
		});
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.alpha_have_have,R.anim.center_to_right);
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
