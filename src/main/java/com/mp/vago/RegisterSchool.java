/*
 * Lists the schools of one province and returns the tapped school's name and id to the caller with
 * result code 666. The province id arrives in the "provid" extra. The screen reuses the province
 * layout and only changes its title. GetSchool requests the schools for that id and fills mList
 * off the UI thread, then attaches a SchoolAdapter over it.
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

public class RegisterSchool extends Activity{
	private ImageView register_province_back;
	private TextView register_province_title;
	private ListView register_province_listview;
	private List<Map<String,String>> mList = new ArrayList<Map<String,String>>();
	/**
	 * Overwritten in initAttr with the "provid" extra. It is null if the extra is absent.
	 */
	private String provid = "";
	private JSONParser jp;
	private CommonUtil commonUtil;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_province);
		overridePendingTransition(R.anim.right_to_center, R.anim.alpha_have_have);
		initAttr();
		// Without network no request is made and the list stays empty with no adapter.
		if (commonUtil.isNetworkAvailable()) {
			new GetSchool().execute();		
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.alpha_have_have, R.anim.center_to_right);
	}
	
	private void initAttr() {
		jp = new JSONParser(this);
		commonUtil = new CommonUtil(this);
		// Must be read before GetSchool starts, because the request URL is built from it.
		provid = getIntent().getStringExtra("provid");
		register_province_back = (ImageView)findViewById(R.id.register_province_back);
		register_province_title = (TextView)findViewById(R.id.register_province_title);
		register_province_title.setText("选择学校");
		register_province_listview = (ListView)findViewById(R.id.register_province_listview);
		register_province_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RegisterSchool.this.finish();
				overridePendingTransition(R.anim.alpha_have_have, R.anim.center_to_right);
			}
		});
	}

	

	/**
	 * Loads the province's schools; mList is filled in the background and the
	 * adapter is set after.
	 */
	class GetSchool extends AsyncTask<String, String, String> {
		/**
		 * Cleared on a null response or a parse error. onPostExecute reads it to show the
		 * no-network notice.
		 */
		private boolean Net = true;

		@Override
		protected String doInBackground(String... params) {
			List<NameValuePair> mParams = new ArrayList<NameValuePair>();
			String mUrl = CommonUtil.SERVER_IP + "forum.php?mod=school"
					+ "&action=showschool" + "&provid=" + provid + "&appflag=1";
			JSONObject mJsonObject = jp.makeHttpRequest(mUrl, "GET", mParams);
			// 如果没有网络
			if (mJsonObject == null) {
				Net = false;
				return null;
			}
			try {
				// On a JSONException the schools parsed before the error are kept and shown, and
				// the failure is reported like a failed request.
				JSONObject JsonData = mJsonObject.getJSONObject("data");
				JSONArray mJsonArray;
				mJsonArray = JsonData.getJSONArray("list");
				for (int i = 0; i < mJsonArray.length(); i++) {
					JSONObject mJsonObject2 = mJsonArray.getJSONObject(i);
					Map<String, String> map = new HashMap<String, String>();
					map.put("schoolid", mJsonObject2.getString("schoolid"));
					map.put("schoolname", mJsonObject2.getString("schoolname"));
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
			// Set even when Net is false, so partial or empty results are still displayed.
			SchoolAdapter mSchoolAdapter = new SchoolAdapter();
			register_province_listview.setAdapter(mSchoolAdapter);
			if (!Net) {
				commonUtil.nonet();
			}
		}

	}

	class SchoolAdapter extends BaseAdapter {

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
			return position;
		}

		@Override
		public View getView(final int position, View convertView,ViewGroup parent) {
			ViewHolder holder = null;
			// Rows are inflated only when no recycled view is offered. Otherwise the holder is
			// taken from the view tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(RegisterSchool.this).inflate(R.layout.register_province_item, null);
				holder.register_province_item_name = (TextView) convertView.findViewById(R.id.register_province_item_name);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.register_province_item_name.setText(mList.get(position).get("schoolname").toString());
			// Rebinding replaces the listener, so each click uses the row's current position.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					// The keys "schoolName" and "schoolId" must match those RegisterProvince reads
					// in onActivityResult.
					intent.putExtra("schoolName", mList.get(position).get("schoolname").toString());
					intent.putExtra("schoolId", mList.get(position).get("schoolid").toString());
					// RegisterProvince forwards the result only when the code is 666.
					setResult(666,intent);
					RegisterSchool.this.finish();
					overridePendingTransition(R.anim.alpha_have_have, R.anim.center_to_right);
					
				}
			});
			return convertView;
		}

		public final class ViewHolder {
			private TextView register_province_item_name;
		}

	}

	/**
	 * Reports the screen's start to the Umeng analytics SDK; it is paired with onPause below.
	 */
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
