/*
 * Shows the device's PNG and JPEG images in a grid, where the user picks photos, can take a new
 * one with the camera, and can narrow the grid to one folder. onCreate builds the views and starts
 * a background MediaStore scan. The scan fills parentImages with one map per image and childArray
 * with one JSON entry per folder, then a Handler gives parentImages to an AlbumAdapter on the main
 * thread. The adapter keeps picks in MyApplication.mSelectedImage, onActivityResult adds a camera
 * shot there, and a folder chosen in AlbumListActivity swaps the grid's list.
 */
package com.mp.vago.utils.picture;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mp.vago.R;
import com.mp.vago.utils.CommonUtil;
import com.mp.vago.utils.MyApplication;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlbumActivity extends Activity {
	private GridView album_gridview;
	private AlbumAdapter mAdapter;
	private TextView album_title,album_submit;
	private LinearLayout album_to_list;
	/**
	 * Every image map from the scan, newest first, led by a camera placeholder whose path is "0";
	 * the keys are path, name, width, size, ppath, pname and bm.
	 */
	private List<Map<String, Object>> parentImages = new ArrayList<Map<String,Object>>();
	/**
	 * The images of the folder picked last, filtered out of parentImages by ppath.
	 */
	private List<Map<String, Object>> childImages = new ArrayList<Map<String,Object>>();
	/**
	 * The JSON list sent to AlbumListActivity: index 0 is the all-pictures entry, followed by one
	 * entry per folder with path, pname, ppath and pcount.
	 */
	private JSONArray childArray = new JSONArray();
	/**
	 * Name of the folder that got an entry last; a newly seen folder with that same name gets no
	 * entry in childArray.
	 */
	private String parentName = "";
	/**
	 * Folder paths already counted, so each folder is listed from disk only once; it is set to
	 * null after the scan.
	 */
	private HashSet<String> mDirPaths = new HashSet<String>();
	private ProgressDialog mProgressDialog;
	/**
	 * Static because the adapter also starts the camera and writes this path; onActivityResult
	 * reads it back when the request code is 0. The saved state keeps it while the camera is open.
	 */
	public static String cameraPath="";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.album);
		overridePendingTransition(R.anim.right_to_center, R.anim.center_to_left);
		// Any non-null "camera" extra opens the camera at once, and the gallery still loads behind
		// it. A screen rebuilt while the camera was open takes the photo's path back instead.
		if(savedInstanceState!=null){
			cameraPath=savedInstanceState.getString("cameraPath");
		}else if(getIntent().getStringExtra("camera")!=null){
			Intent openCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// The photo goes to a file named after the current time in milliseconds, under the
			// image cache folder on external storage; its path is kept so the result handler can
			// find it.
			File file = new File(Environment.getExternalStorageDirectory()+CommonUtil.IMG_CACHE+"/",String.valueOf(System.currentTimeMillis())+".jpg");
			cameraPath = file.getPath();
			Uri imageUri = Uri.fromFile(file);
			openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
			startActivityForResult(openCameraIntent, 0);
		}
		initView();
		getImages();
	}

	private void getImages() {
		if (!Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			// Without mounted storage no scan runs and no adapter is set, so the grid stays empty.
			Toast.makeText(this, "暂无外部存储", Toast.LENGTH_SHORT).show();
			return;
		}
		mProgressDialog = ProgressDialog.show(this, null, "正在加载...");
		new Thread(new Runnable() {
			@Override
			public void run() {
				String firstImage = null;
				// Index 0 is kept for the "所有图片" entry, which is filled in once the scan ends.
				childArray.put(JSONObject.NULL);
				Uri mImageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				ContentResolver mContentResolver = AlbumActivity.this.getContentResolver();
				// Asks MediaStore for PNG and JPEG rows, highest _ID first, so the most recently
				// added images come first.
				Cursor mCursor = mContentResolver.query(mImageUri, null,MediaStore.Images.Media.MIME_TYPE + "=? or "+ MediaStore.Images.Media.MIME_TYPE + "=? or "+ MediaStore.Images.Media.MIME_TYPE + "=?",new String[] { "image/png","image/jpeg","image/jpg" },MediaStore.Images.Media._ID + " DESC");
				while (mCursor.moveToNext()) {
					String path = mCursor.getString(mCursor.getColumnIndex(MediaStore.Images.Media.DATA));
					String name = mCursor.getString(mCursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME));
					String width = mCursor.getString(mCursor.getColumnIndex(MediaStore.Images.Media.WIDTH));
					String size = mCursor.getString(mCursor.getColumnIndex(MediaStore.Images.Media.SIZE));
					// The camera tile is added just before the first real image, so it is first in
					// the grid; when the query returns no rows it is never added and firstImage
					// stays null.
					if(firstImage == null){
						firstImage = path;
						Map<String, Object> lastImage = new HashMap<String, Object>();
						lastImage.put("path", "0");
						lastImage.put("name", "相机");
						lastImage.put("width", "0");
						lastImage.put("size", "0");
						lastImage.put("ppath", "0");
						lastImage.put("pname", "0");
						lastImage.put("bm", null);
						parentImages.add(lastImage);
					}
					// A row whose path has no parent folder is skipped entirely.
					File parentFile = new File(path).getParentFile();
					if(parentFile!=null){
						String dirPath = parentFile.getAbsolutePath();
						String dirName = parentFile.getName();
						Map<String, Object> lastImage = new HashMap<String, Object>();
						lastImage.put("path", path);
						lastImage.put("name", name);
						lastImage.put("width", width);
						lastImage.put("size", size);
						lastImage.put("ppath", dirPath);
						lastImage.put("pname", dirName);
						lastImage.put("bm", null);
						parentImages.add(lastImage);
						// Every image with a folder goes into parentImages; only the first image
						// seen in a folder goes on to count and list that folder.
						if (mDirPaths.contains(dirPath)) {
							continue;
						} else {
							// pcount is the count of .jpg/.png/.jpeg files on disk in the folder,
							// which can differ from how many of them the query returned; 0 when the
							// folder cannot be listed.
							String[] pics = parentFile.list(new FilenameFilter(){
								@Override
								public boolean accept(File dir, String filename) {
									if (filename.endsWith(".jpg")||filename.endsWith(".png")||filename.endsWith(".jpeg"))
										return true;
									return false;
								}
							});
							int picSize = pics==null?0:pics.length;
							mDirPaths.add(dirPath);
							if(!parentName.equals(dirName)){
								parentName = dirName;
								JSONObject json = new JSONObject();
								try {
									json.put("path", path);
									json.put("pname", dirName);
									json.put("ppath", dirPath);
									json.put("pcount", picSize+"");
									childArray.put(json);
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}
					}
				}
				JSONObject json = new JSONObject();
				try {
					json.put("path", firstImage);
					json.put("pname", "所有图片");
					json.put("ppath", "");
					json.put("pcount", mCursor.getCount());
					// Puts the "all pictures" entry into the slot kept at index 0, before the folders.
					// Its count is the query's row total, not counting the camera placeholder.
					childArray.put(0, json);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				mCursor.close();
				mDirPaths = null;
				// The handler acts on any message it gets, so the 0x110 value only labels this
				// one.
				mHandler.sendEmptyMessage(0x110);
			}
		}).start();
	}

	/**
	 * Created on the main thread along with the activity, so handleMessage runs there; it shows
	 * the full list once the scan ends.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			mProgressDialog.dismiss();
			mAdapter = new AlbumAdapter(AlbumActivity.this, parentImages);
			album_gridview.setAdapter(mAdapter);
		}
	};

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keeps the camera file path in case the system rebuilds this screen while the camera is
		// in front.
		outState.putString("cameraPath", cameraPath);
	}

	private void initView() {
		album_gridview = (GridView) findViewById(R.id.album_gridview);
		album_title = (TextView) findViewById(R.id.album_title);
		album_to_list = (LinearLayout) findViewById(R.id.album_to_list);
		album_submit = (TextView) findViewById(R.id.album_submit);

		album_to_list.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(AlbumActivity.this,AlbumListActivity.class);
				// Sends childArray as it stands at the moment of the click, so a list opened
				// before the scan ends lacks the later folders.
				intent.putExtra("childArray", childArray.toString());
				startActivityForResult(intent, 5);
			}
		});
		album_submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Submit only finishes the screen; the picks are already in
				// MyApplication.mSelectedImage.
				finish();
				overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled camera or folder list does nothing.
		if(resultCode!=RESULT_CANCELED){
			if(requestCode==0){
				// The name is the text between the last slash and the last dot, so .../123.jpg
				// gives 123. The width is fixed at 200, and the size is the file's length in
				// bytes.
				String nameStr = cameraPath.substring(cameraPath.lastIndexOf("/")+1, cameraPath.lastIndexOf("."));
				String picWidth = "200";
				String picSize = new File(cameraPath).length()+"";
				Map<String, Object> lastImage = new HashMap<String, Object>();
				lastImage.put("path", cameraPath);
				lastImage.put("name", nameStr);
				lastImage.put("width", picWidth);
				lastImage.put("size", picSize);
				lastImage.put("ppath", "");
				lastImage.put("pname", "");
				lastImage.put("bm", null);
				// The shot counts as picked at once, and the screen closes without showing it in
				// the grid.
				MyApplication.mSelectedImage.add(lastImage);
				finish();
				overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
			}
			if(requestCode==5){
				childImages = new ArrayList<Map<String, Object>>();
				// Reads the ppath and pname extras returned by AlbumListActivity.
				String ppath = data.getStringExtra("ppath");
				String pname = data.getStringExtra("pname");
				album_title.setText(pname);
				// A folder view keeps only the maps whose ppath matches, which leaves out the
				// camera tile (its ppath is "0"); the all-pictures view shows parentImages, tile
				// included.
				if(!pname.equals("所有图片")){
					for (int i = 0; i < parentImages.size(); i++) {
						if(parentImages.get(i).get("ppath").equals(ppath)){
							childImages.add(parentImages.get(i));
						}
					}
					mAdapter = new AlbumAdapter(AlbumActivity.this, childImages);
					album_gridview.setAdapter(mAdapter);
				}else{
					mAdapter = new AlbumAdapter(AlbumActivity.this, parentImages);
					album_gridview.setAdapter(mAdapter);
				}
			}
		}
	}

}
