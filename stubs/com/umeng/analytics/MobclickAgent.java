/*
 * Stand-in for Umeng's analytics SDK (com.umeng.analytics.MobclickAgent), which no package registry
 * serves. The app only reports page time with it; this stand-in counts nothing and sends nothing.
 */
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
