/*
 * Lists picture folders as rows, each with its first picture and "name（count）", and sends the
 * picked folder's "ppath" and "pname" back with RESULT_OK. The folders arrive as a JSON array in
 * the "childArray" extra. onCreate parses that extra into mList before it builds the views, so the
 * adapter, which reads mList directly, has every row at the first layout. Cancel, back and a pick
 * all close the screen with the same slide-down transition, and only a pick sets a result.
 */
package com.mp.vago.utils.picture;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mp.vago.R;
import com.mp.vago.imageutils.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Folder list for AlbumActivity. The folders come in the "childArray" extra (first picture,
 * folder name, folder path and picture count of each, "所有图片" first); a folder picked returns
 * its "ppath" and "pname" so AlbumActivity filters its grid.
 */
public class AlbumListActivity extends Activity {
	private TextView album_list_cancel;
	private ListView album_list_listview;
	/**
	 * Holds one map per folder, with keys path, pname, ppath and pcount, in the order of the JSON
	 * array. List positions index it directly.
	 */
	private List<Map<String, Object>> mList = new ArrayList<Map<String, Object>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.album_list);
		// Plays the slide-up entry. Each way out plays the reverse pair right after finish().
		overridePendingTransition(R.anim.bottom_to_center, R.anim.alpha_have_have);
		initData();
		initView();
	}

	/**
	 * A malformed extra, or an entry that lacks pname, ppath or pcount, throws JSONException. The
	 * loop stops there, so only the entries before it are listed, and none if the array itself
	 * cannot be parsed.
	 */
	private void initData() {
		try {
			JSONArray childArray = new JSONArray(getIntent().getStringExtra("childArray"));
			for (int i = 0; i < childArray.length(); i++) {
				JSONObject json = childArray.getJSONObject(i);
				Map<String, Object> map = new HashMap<String, Object>();
				// "所有图片" has no path when the gallery is empty.
				map.put("path", json.optString("path"));
				// getString throws when a key is missing, so unlike path these three keys are
				// required.
				map.put("pname", json.getString("pname"));
				map.put("ppath", json.getString("ppath"));
				map.put("pcount", json.getString("pcount"));
				mList.add(map);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void initView() {
		album_list_cancel = (TextView) findViewById(R.id.album_list_cancel);
		album_list_listview = (ListView) findViewById(R.id.album_list_listview);
		album_list_listview.setAdapter(new AlbumListAdapter());
		album_list_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent();
				// The list has no header rows, so the clicked position is the mList index of the
				// folder.
				intent.putExtra("ppath", mList.get(position).get("ppath").toString());
				intent.putExtra("pname", mList.get(position).get("pname").toString());
				setResult(RESULT_OK, intent);
				finish();
				// Runs after finish() so that the exit uses the slide-down pair instead of the
				// default.
				overridePendingTransition(R.anim.alpha_have_have, R.anim.center_to_bottom);
			}
		});
		album_list_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
				overridePendingTransition(R.anim.alpha_have_have, R.anim.center_to_bottom);
			}
		});
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// super has already finished the activity, and this gives back the same exit animation as
		// cancel and pick.
		overridePendingTransition(R.anim.alpha_have_have, R.anim.center_to_bottom);
	}

	class AlbumListAdapter extends BaseAdapter {
		private LayoutInflater mInflater = LayoutInflater.from(AlbumListActivity.this);
		private ImageLoader imageLoader = ImageLoader.getInstance(3, ImageLoader.Type.LIFO);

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
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// A new row caches its two child views in a ViewHolder kept in the tag. A recycled
			// convertView reuses them and skips findViewById.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.album_list_item, null);
				holder.album_list_item_image = (ImageView) convertView.findViewById(R.id.album_list_item_image);
				holder.album_list_item_text = (TextView) convertView.findViewById(R.id.album_list_item_text);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			Map<String, Object> map = mList.get(position);
			// A recycled row still holds the previous folder's picture.
			holder.album_list_item_image.setImageResource(R.drawable.album_list_empty);
			// An empty path, which optString gives for a folder without one, keeps the placeholder
			// image set above.
			if (!map.get("path").toString().equals("")) {
				imageLoader.loadImage(map.get("path").toString(), holder.album_list_item_image, false);
			}
			// Full-width parentheses, e.g. pname "Camera" with pcount "12" shows Camera（12）.
			holder.album_list_item_text.setText(map.get("pname") + "（" + map.get("pcount") + "）");
			return convertView;
		}

		final class ViewHolder {
			ImageView album_list_item_image;
			TextView album_list_item_text;
		}
	}
}
