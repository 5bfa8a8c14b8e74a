/*
 * Binds a list of place maps to rows of single text views and turns a tap into the calling
 * activity's result. Each map needs a "subject" and a "tid" value, read with toString, so a row
 * whose map lacks either fails when shown or tapped.
 */
package com.mp.vago.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mp.vago.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Adapter for the place list of WriteAddr. A row shows the place name ("subject"); tapping it
 * returns the place's "placename" and "placeid" (its tid) to the caller with result code 666, as
 * WriteAddr does after creating a place.
 */
public class WriteAddrAdapter extends BaseAdapter {
	private Activity activity;
	public List<Map<String, Object>> mList;
	private LayoutInflater mInflater;

	public WriteAddrAdapter(Activity activity, List<Map<String, Object>> pList) {
		mInflater = LayoutInflater.from(activity);
		this.activity = activity;
		// A null or empty input list is swapped for a new empty list, so getCount returns 0; a
		// non-empty list is kept as given, so later changes to it show after notifyDataSetChanged.
		if (pList != null && pList.size() > 0) {
			this.mList = pList;
		} else {
			mList = new ArrayList<Map<String, Object>>();
		}
	}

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

	private class ViewHolder {
		private TextView write_addr_item_text;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.write_addr_item, null);
			holder.write_addr_item_text = (TextView) convertView.findViewById(R.id.write_addr_item_text);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.write_addr_item_text.setText(mList.get(position).get("subject").toString());
		// The listener is set on every bind because recycled rows would otherwise keep a listener
		// for an older position.
		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("placename", mList.get(position).get("subject").toString());
				intent.putExtra("placeid", mList.get(position).get("tid").toString());
				// Setting the result and then finishing the host hands the pick back to the
				// activity that started it for a result.
				activity.setResult(666, intent);
				activity.finish();
				activity.overridePendingTransition(R.anim.alpha_have_have, R.anim.center_to_right);
			}
		});
		return convertView;
	}
}
