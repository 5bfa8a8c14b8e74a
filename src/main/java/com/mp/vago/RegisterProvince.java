/*
 * Shows a list of provinces loaded from the server and, when one is tapped, opens RegisterSchool
 * for it. A school picked there comes back through onActivityResult and is passed straight on to
 * this screen's caller, which then closes. GetProvince fills mList on a background thread; only
 * after that does onPostExecute attach a ProvinceAdapter that reads mList. Every entry and exit is
 * paired with overridePendingTransition so the slide animations match.
 */
package com.mp.vago;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mp.vago.utils.CommonUtil;
import com.mp.vago.utils.JSONParser;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterProvince extends Activity{
	private ImageView register_province_back;
	private TextView register_province_title;
	private ListView register_province_listview;
	/**
	 * Written only by GetProvince.doInBackground and read by ProvinceAdapter. Each entry holds the
	 * keys "provid" and "provname".
	 */
	private List<Map<String,String>> mList = new ArrayList<Map<String,String>>();
	private JSONParser jp;
	private CommonUtil commonUtil;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_province);
		overridePendingTransition(R.anim.right_to_center, R.anim.alpha_have_have);
		initAttr();
		// When no network is reported, no request is made and the list never gets an adapter.
		if (commonUtil.isNetworkAvailable()) {
			new GetProvince().execute();		
		}
	}
	
	
	/**
	 * Must run before GetProvince starts, because the task uses jp and commonUtil and its
	 * onPostExecute uses the list view.
	 */
	private void initAttr() {
		jp = new JSONParser(this);
		commonUtil = new CommonUtil(this);
		register_province_back = (ImageView)findViewById(R.id.register_province_back);
		register_province_title = (TextView)findViewById(R.id.register_province_title);
		register_province_listview = (ListView)findViewById(R.id.register_province_listview);
		register_province_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RegisterProvince.this.finish();
				overridePendingTransition(R.anim.alpha_have_have, R.anim.center_to_right);
			}
		});
	}
	

	// Passes the school picked in RegisterSchool back to the caller
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 666 is the code RegisterSchool sets when a school is tapped. Any other result leaves
		// this screen open so another province can be chosen; a back press from RegisterSchool
		// gives RESULT_CANCELED.
		if (resultCode == 666) {
			String schoolName = data.getStringExtra("schoolName");
			String schoolId = data.getStringExtra("schoolId");
			Intent intent = new Intent();
			intent.putExtra("schoolName", schoolName);
			intent.putExtra("schoolId", schoolId);
			setResult(666, intent);
			this.finish();
			overridePendingTransition(R.anim.alpha_have_have, R.anim.center_to_right);
		}
	}
	

	class GetProvince extends AsyncTask<String, String, String> {
		/**
		 * Starts true. It is cleared when the request returns null or parsing fails, and
		 * onPostExecute reads it to decide whether to show the no-network notice.
		 */
		private boolean Net = true;

		@Override
		protected String doInBackground(String... params) {
			List<NameValuePair> mParams = new ArrayList<NameValuePair>();
			// All query values are fixed in the URL, so mParams stays empty.
			String mUrl = CommonUtil.SERVER_IP + "forum.php?mod=school"
					+ "&action=registerselectschool" + "&appflag=1";
			JSONObject mJsonObject = jp.makeHttpRequest(mUrl, "GET", mParams);
			// 如果没有网络
			if (mJsonObject == null) {
				Net = false;
				return null;
			}
			try {
				// A JSONException stops the loop, keeping the provinces parsed so far, and is
				// reported like a failed request.
				JSONObject JsonData = mJsonObject.getJSONObject("data");
				JSONArray mJsonArray;
				mJsonArray = JsonData.getJSONArray("list");
				for (int i = 0; i < mJsonArray.length(); i++) {
					JSONObject mJsonObject2 = mJsonArray.getJSONObject(i);
					Map<String, String> map = new HashMap<String, String>();
					map.put("provid", mJsonObject2.getString("provid"));
					map.put("provname",mJsonObject2.getString("provname"));
					mList.add(map);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Net = false;
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The adapter is set even after a failure, so the list shows whatever was parsed. That
			// may be nothing.
			ProvinceAdapter mProvinceAdapter = new ProvinceAdapter();
			register_province_listview.setAdapter(mProvinceAdapter);
			if (!Net) {
				commonUtil.nonet();
			}
		}

	}

	class ProvinceAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public Object getItem(int position) {
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The id is simply the row position, so it carries no province identity.
			return position;
		}

		@Override
		public View getView(final int position, View convertView,ViewGroup parent) {
			ViewHolder holder = null;
			// A new row is inflated only when there is no recycled view. Recycled rows get their
			// ViewHolder back from the view tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(RegisterProvince.this).inflate(R.layout.register_province_item, null);
				holder.register_province_item_name = (TextView) convertView.findViewById(R.id.register_province_item_name);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.register_province_item_name.setText(mList.get(position).get("provname").toString());
			// The listener is replaced on each bind, so the captured position always matches the
			// row's current data.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(RegisterProvince.this,RegisterSchool.class);
					intent.putExtra("provid", mList.get(position).get("provid").toString());
					// The request code 666 is not checked in onActivityResult; only the result
					// code is.
					startActivityForResult(intent, 666);
				}
			});
			return convertView;
		}

		public final class ViewHolder {
			private TextView register_province_item_name;
		}

	}

	/**
	 * Paired with onPause so the Umeng analytics SDK can track how long the screen is in use.
	 */
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}


	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.alpha_have_have, R.anim.center_to_right);
	}
}
