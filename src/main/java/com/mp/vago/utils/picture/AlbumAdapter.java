/*
 * Binds a list of image maps to the album grid's cells. The entry whose path is "0" becomes a
 * camera tile that starts the camera; every other entry shows its picture through ImageLoader,
 * with a tick and a dark tint when it is picked. Tapping a picture adds it to or removes it from
 * the shared MyApplication.mSelectedImage list. getView reads that same list to show each cell's
 * state, so picks carry over between folder views.
 */
package com.mp.vago.utils.picture;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.mp.vago.R;
import com.mp.vago.imageutils.ImageLoader;
import com.mp.vago.utils.CommonUtil;
import com.mp.vago.utils.MyApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AlbumAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private ImageLoader imageLoader;
	private Activity activity;

	public List<Map<String, Object>> mList;

	/**
	 * Keeps the given list itself rather than a copy; a null or empty list is replaced by a new
	 * empty one.
	 */
	public AlbumAdapter(Activity activity,List<Map<String,Object>>pList) {
		this.mInflater = LayoutInflater.from(activity);
		this.imageLoader = ImageLoader.getInstance(3, ImageLoader.Type.LIFO);
		this.activity = activity;
		if(pList!=null&&pList.size()>0){
			mList = pList;
		}else{
			mList = new ArrayList<Map<String,Object>>();
		}
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int arg0) {
		return mList.get(arg0);
	}

	@Override
	public long getItemId(int arg0) {
		return arg0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup arg2) {
		ViewHolder holder = null;
		// Reuses a recycled cell when one is passed in; its ViewHolder, kept in the view's tag,
		// saves repeated findViewById calls.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.album_grid_item, null);
			holder.album_grid_item_image = (ImageView) convertView.findViewById(R.id.album_grid_item_image);
			holder.album_grid_item_select = (ImageButton) convertView.findViewById(R.id.album_grid_item_select);
			holder.album_grid_item_camera = (ImageView) convertView.findViewById(R.id.album_grid_item_camera);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		if(mList.get(position).get("path").equals("0")){
			holder.album_grid_item_camera.setVisibility(View.VISIBLE);
			holder.album_grid_item_camera.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Intent openCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					// Uses the same file naming as AlbumActivity; writing the static field lets
					// the activity's onActivityResult with request code 0 find the photo.
					File file = new File(Environment.getExternalStorageDirectory()+CommonUtil.IMG_CACHE+"/",String.valueOf(System.currentTimeMillis())+".jpg");
					AlbumActivity.cameraPath = file.getPath();
					Uri imageUri = Uri.fromFile(file);
					openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
					activity.startActivityForResult(openCameraIntent, 0);
				}
			});
		}else{
			holder.album_grid_item_camera.setVisibility(View.GONE);
			// A recycled cell may still carry another image, icon and tint, so it is reset to the
			// empty picture, the unpicked icon and no filter before the new load.
			holder.album_grid_item_image.setImageResource(R.drawable.album_empty);
			holder.album_grid_item_select.setImageResource(R.drawable.album_selecte);
			imageLoader.loadImage(mList.get(position).get("path").toString(), holder.album_grid_item_image, false);
			holder.album_grid_item_image.setColorFilter(null);
			// contains compares with HashMap equality, so a map with the same keys and values
			// counts as picked even when it is a different object.
			if(MyApplication.mSelectedImage.contains(mList.get(position))){
				holder.album_grid_item_select.setImageResource(R.drawable.album_selected);
				holder.album_grid_item_image.setColorFilter(Color.parseColor("#77000000"));
			}
			// A final copy so the click listener can reach this cell's views.
			final ViewHolder holder2 = holder;
			holder.album_grid_item_image.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					if(MyApplication.mSelectedImage.contains(mList.get(position))){
						MyApplication.mSelectedImage.remove(mList.get(position));
						holder2.album_grid_item_select.setImageResource(R.drawable.album_selecte);
						holder2.album_grid_item_image.setColorFilter(null);
					}else{
						MyApplication.mSelectedImage.add(mList.get(position));
						holder2.album_grid_item_select.setImageResource(R.drawable.album_selected);
						holder2.album_grid_item_image.setColorFilter(Color.parseColor("#77000000"));
					}
				}
			});
		}
		return convertView;
	}

	public final class ViewHolder {
		ImageView album_grid_item_image;
		ImageButton album_grid_item_select;
		ImageView album_grid_item_camera;
	}

}
