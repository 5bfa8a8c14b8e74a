/*
 * Composes and publishes a new post tied to a place. The user types text, picks images through the
 * album screen, and gets a place either from the launching intent or from the address picker. Each
 * place choice runs GetHidden, which fetches the form hash, post time, forum id and place id that
 * DoSubmit later sends. DoSubmit first uploads every selected image through DoUploadPicture and
 * then posts the thread. The write_addr tag is shared state: "0" means no usable place, and any
 * other value is the place id sent to the server.
 */
package com.mp.vago;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.services.core.LatLonPoint;
import com.mp.vago.imageutils.ImageLoader;
import com.mp.vago.utils.CommonUtil;
import com.mp.vago.utils.JSONParser;
import com.mp.vago.utils.MyApplication;
import com.mp.vago.utils.PersistentCookieStore;
import com.mp.vago.utils.PictureUtils;
import com.mp.vago.utils.picture.AlbumActivity;
import com.umeng.analytics.MobclickAgent;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.cookie.Cookie;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class Write extends Activity {
	private ImageView  write_back , write_camera;     
	private TextView write_submit , write_addr;
	private EditText write_edit;
	private LinearLayout write_addr_layout;
	private AMap aMap;
	private ImageLoader imageLoader;
	/**
	 * GetHidden fills formhash, posttime, fid, placetid and placename, and DoUploadPicture fills
	 * attachnew_app. These are written on background threads and read by DoSubmit. All start as
	 * empty strings, so DoSubmit sends an empty field for any value not yet filled.
	 */
	private String centerlatitude = "" , centerlongitude = "" ,formhash = "", posttime = "" ,fid = "" , placetid = "" ,placename = "" , 
			uid = "" , username = "" , attachnew_app = "";
    private MapView write_mapview ;
    private MyApplication myApplication;
    private PersistentCookieStore myCookieStore;
    private JSONParser jp;
    private CommonUtil commonUtil;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.write);
		overridePendingTransition(R.anim.right_to_center, R.anim.alpha_have_have);
		// The MapView must receive onCreate with the saved state before init calls getMap. The
		// other lifecycle overrides forward onResume, onPause, onSaveInstanceState and onDestroy
		// to it in the same way.
		write_mapview = (MapView) findViewById(R.id.write_mapview);
        write_mapview.onCreate(savedInstanceState);// 此方法必须重写
		initAttr();
	}
	
	private void initAttr() {
		jp = new JSONParser(this);
		commonUtil = new CommonUtil(this);
		imageLoader = ImageLoader.getInstance();
		myApplication = (MyApplication)getApplication();
		myCookieStore = myApplication.getCookies();
		
		// uid and username fall back to empty strings when the userinfo preferences lack them, and
		// they are sent as they are in every request.
		SharedPreferences sp = getSharedPreferences("userinfo", MODE_PRIVATE);
        uid = sp.getString("uid", "");
        username = sp.getString("username", "");
        
        // Replacing the shared static list drops images left over from an earlier compose screen;
        // onResume and DoSubmit read this new list.
        MyApplication.mSelectedImage = new ArrayList<>();
        
        write_back = (ImageView) findViewById(R.id.write_back);
        write_camera = (ImageView) findViewById(R.id.write_camera);
        write_submit = (TextView) findViewById(R.id.write_submit);
        write_edit = (EditText) findViewById(R.id.write_edit);
        write_addr_layout = (LinearLayout) findViewById(R.id.write_addr_layout);
        write_addr = (TextView) findViewById(R.id.write_addr);
        
        // Tag "0" is the no-place sentinel that the submit handler rejects.
        write_addr.setTag("0");
        
        // Without a placeid extra, the user picks the place: the map centred on the passed
        // coordinates is shown and the address row opens the picker. With one, the place is fixed,
        // the map and picker row are hidden, and GetHidden fetches the form values at once.
        if (getIntent().getStringExtra("placeid") == null) {
        	init();
		} else {
			placetid = getIntent().getStringExtra("placeid");
			write_addr_layout.setVisibility(View.GONE);
			write_mapview.setVisibility(View.GONE);
			write_addr.setTag(placetid);
			
			// When offline nothing is fetched, so the tag keeps the place id while formhash and
			// fid stay empty.
			if (commonUtil.isNetworkAvailable()) {
				new GetHidden().execute();
	        }
		}
		
        write_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Write.this.finish();
				// Reverses the entry transition from onCreate; onBackPressed plays the same
				// transition.
				overridePendingTransition(R.anim.alpha_have_have, R.anim.center_to_right);
			}
		});
        
        write_addr_layout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Write.this ,WriteAddr.class);
				intent.putExtra("centerlatitude", centerlatitude);
				intent.putExtra("centerlongitude", centerlongitude);
				// Request code 666 is passed, but onActivityResult checks only the result code. It
				// expects the picker to return 666 with placename and placeid extras.
				Write.this.startActivityForResult(intent, 666);
			}
		});
        
        write_camera.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Write.this.startActivity(new Intent(Write.this, AlbumActivity.class));
			}
		});
        
        write_submit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Checks run in order: empty text with no images, then the "0" place sentinel,
				// then the network. An offline device gets no feedback from this handler.
				if (write_edit.getText().toString().equals("") && MyApplication.mSelectedImage.size() == 0) {
					MyApplication.ShowToast(Write.this, "请添加内容后进行发布");
                }else if (write_addr.getTag().toString().equals("0")) {
                	MyApplication.ShowToast(Write.this, "请选择地点");
				}else if (commonUtil.isNetworkAvailable()) {
		        		new DoSubmit().execute();
		        }
			}
		});
    }

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		write_mapview.onResume();
		// Runs on every return, including from AlbumActivity. The first selected image becomes the
		// camera button's thumbnail. Its downscaled bitmap is cached under "bm" once, so DoSubmit
		// can compress it; only index 0 is filled here.
		if (MyApplication.mSelectedImage.size() > 0) {
			write_camera.setVisibility(View.VISIBLE);
			write_camera.setScaleType(ImageView.ScaleType.CENTER_CROP);
			imageLoader.loadImage(MyApplication.mSelectedImage.get(0).get("path").toString(), write_camera, false);
			if (MyApplication.mSelectedImage.get(0).get("bm") == null) {
				MyApplication.mSelectedImage.get(0).put("bm", PictureUtils.getSmallBitmap(MyApplication.mSelectedImage.get(0).get("path").toString()));
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Matches on result code 666 rather than requestCode, and data must carry placename and
		// placeid.
		if (resultCode == 666 && data != null) {
			write_addr.setText(data.getStringExtra("placename"));
			write_addr.setTag(data.getStringExtra("placeid"));
			
			// GetHidden builds its URL from this tag and on completion replaces both the label and
			// the tag with the server's placename and placetid, or the tag with "0" if the lookup
			// failed.
			if (!write_addr.getTag().toString().equals("")) {
				if (commonUtil.isNetworkAvailable()) {
					new GetHidden().execute();
		        }
			}
		}
	}
	
	/**
	 * Uploads all images and then posts the thread, with a dialog shown for the whole run. Net
	 * records whether the post request got a JSON reply at all. success holds the server's
	 * data.success string; it stays empty if parsing failed, and onPostExecute treats that as
	 * failure.
	 */
	class DoSubmit extends AsyncTask<String, String, String>{

		private Dialog dialog;
		private boolean Net = true;
		private String success = "";
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = commonUtil.createDialog();
			dialog.show();
		}

		@Override
		protected String doInBackground(String... param) {
			// Images are uploaded one at a time on this background thread. Failures inside
			// DoUploadPicture are absorbed, so the post still goes out. Each entry needs name,
			// width and size keys, or toString throws here.
			for (int i = 0; i < MyApplication.mSelectedImage.size(); i++) {
				DoUploadPicture(MyApplication.mSelectedImage.get(i).get("name").toString(), MyApplication.mSelectedImage.get(i).get("width").toString(), MyApplication.mSelectedImage.get(i).get("size").toString(), MyApplication.mSelectedImage.get(i).get("bm"));
			}
			
			List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("formhash", formhash));
            params.add(new BasicNameValuePair("posttime", posttime));
            params.add(new BasicNameValuePair("newthfid", fid));
            params.add(new BasicNameValuePair("fid", fid));
            params.add(new BasicNameValuePair("uid", uid));
            params.add(new BasicNameValuePair("username", username));
            params.add(new BasicNameValuePair("message", write_edit.getText().toString()));
            
            // The subject is derived from the message. Text longer than 10 characters gives its
            // first 10, so "Hello world again" yields "Hello worl". Empty text, an image-only
            // post, uses a fixed picture caption and sets messageempty to 1. Any other text is
            // used whole.
            if (write_edit.getText().toString().length() > 10) {
                params.add(new BasicNameValuePair("subject", write_edit.getText().toString().substring(0, 10)));
                params.add(new BasicNameValuePair("messageempty", "0"));
			} else if (write_edit.getText().toString().equals("")) {
				params.add(new BasicNameValuePair("subject", "上传图片"));
                params.add(new BasicNameValuePair("messageempty", "1"));
			} else {
				params.add(new BasicNameValuePair("subject", write_edit.getText().toString()));
				params.add(new BasicNameValuePair("messageempty", "0"));
			}
            
            params.add(new BasicNameValuePair("placetid", placetid));
            // Holds the aid from the most recent successful upload, or an empty string when no
            // upload succeeded.
            params.add(new BasicNameValuePair("attachnew_app", attachnew_app));
            
            String url = CommonUtil.SERVER_IP + "forum.php?mod=post&appflag=1&action=newthread&topicsubmit=yes&fid=" + formhash + "&uid=" + uid;
            JSONObject json = jp.makeHttpRequest(url, "POST", params);
            // A null reply means the request failed, and the user then gets the no-network notice.
            if (json == null) {
				Net = false;
			} else {
				try {
					JSONObject data = json.getJSONObject("data");
					success = data.getString("success");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			dialog.dismiss();
			if (Net) {
				// On success, POSTSTATE is raised in the application class. When the screen was
				// opened without a placeid, it moves on to PointList for the chosen place. When
				// opened with one, it returns result 666 to the caller instead.
				if (success.equals("1")) {
					MyApplication.POSTSTATE = true;
					
					if (getIntent().getStringExtra("placeid") == null) {
						Intent intent = new Intent(Write.this ,PointList.class);
						intent.putExtra("placetid", placetid);
						Write.this.startActivity(intent);
					} else {
						Intent intent = new Intent();
						Write.this.setResult(666, intent);
					}
					
					MyApplication.ShowToast(Write.this, "发布成功");
					Write.this.finish();
				} else {
					MyApplication.ShowToast(Write.this, "发布失败");
				}
			} else {
				commonUtil.nonet();
			}
		}
	}
	
	/**
	 * Fetches the new-thread form for the place id held in write_addr's tag and stores the
	 * server's form values in the activity fields for DoSubmit. It runs from initAttr when the
	 * place is fixed and after each address pick.
	 */
	class GetHidden extends AsyncTask<String, String, String>{

		/**
		 * Net is set once the form values are read. Otherwise onPostExecute puts the place back to
		 * the "0" sentinel, so the post is not sent with an empty place or form hash.
		 */
		boolean Net = false;
		
		@Override
		protected String doInBackground(String... param) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
            // The tag is read on the background thread, so it reflects the place set just before
            // execute. fid=2 is fixed in this request, while DoSubmit sends the fid the server
            // returns.
            String url = CommonUtil.SERVER_IP + "forum.php?mod=post&action=newthread&fid=2&placetid=" + write_addr.getTag().toString() + "&appflag=1";
            JSONObject object = jp.makeHttpRequest(url, "GET", params);
            if (object != null) {
	            try {
	            	JSONObject data = object.getJSONObject("data");
	            	formhash = data.getString("formhash");
	            	posttime = data.getString("posttime");
	    			fid = data.getString("fid");
	    			// placetid and placename come from the reply, so the id shown and later sent
	    			// may differ from the one requested.
	    			placetid = data.getString("placetid");
	    			placename = data.getString("placename");
	    			Net = true;
				} catch (JSONException e) {
					e.printStackTrace();
				}
            }
			return null;
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (Net) {
				write_addr.setText(placename);
				write_addr.setTag(placetid);
			} else {
				// Resetting the tag to "0" blocks submit until a later lookup succeeds.
				write_addr.setTag("0");
				commonUtil.nonet();
			}
		}
	}
	
	/**
	 * Two-step upload that runs on DoSubmit's thread. First it posts the JPEG bytes to the upload
	 * endpoint, whose trimmed text reply is the attachment reference. Then it registers that
	 * reference with the file name, width and size, and stores the returned aid. Any exception in
	 * the first step, or a null reply in the second, returns without changing attachnew_app.
	 */
	private void DoUploadPicture(String filename , String width , String filesize , Object image) {	
        StringBuffer sb =null;

		String boundary ="*****";
		String attachment;
		try{
			URL url = new URL(CommonUtil.SERVER_IP + "misc.php?mod=uploadandroid&formhash=" + formhash  + "&uid=" + uid);
			HttpURLConnection con = (HttpURLConnection)url.openConnection();
			con.setDoInput(true);      
			con.setDoOutput(true);      
			con.setUseCaches(false);      
			con.setRequestMethod("POST");      
			con.setRequestProperty("Connection", "Keep-Alive");    
			con.setRequestProperty("Charset", "UTF-8");      
			con.setRequestProperty("enctype", "multipart/form-data;boundary=" + boundary);
			
			sb = new StringBuffer();  
            // Session cookies from the application's shared store are joined into one header by
            // hand. Entries with an empty name or value are skipped, giving for example
            // "a=1;b=2;".
            List<Cookie> cookies = myCookieStore.getCookies();  
            for (int i = 0; i < cookies.size(); i++) {  
                Cookie cookie = cookies.get(i);  
                String cookieName = cookie.getName();  
                String cookieValue = cookie.getValue();  
                if (!TextUtils.isEmpty(cookieName)&& !TextUtils.isEmpty(cookieValue)) {  
                    sb.append(cookieName+"=");  
                    sb.append(cookieValue+";");                      
                }
            }  
            con.setRequestProperty("Cookie", sb.toString());  
            
            // The bitmap is re-encoded as JPEG at quality 50 and written as the raw request body.
            // A missing "bm" entry makes compress throw, and the catch then skips this image.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ((Bitmap) image).compress(Bitmap.CompressFormat.JPEG, 50, baos);
            byte[] bt = baos.toByteArray();
			
			OutputStream os = con.getOutputStream();  
	        os.write(bt);  
	        os.close();
			
			InputStream is = con.getInputStream();  
            StringBuffer b =new StringBuffer();
            int ch; 
            // Reads the reply one byte at a time, turning each byte into one char, until the end
            // of the stream.
            while( (ch = is.read())!= -1){
            	b.append((char)ch);
            } 
	        attachment = b.toString().trim();
	        is.close();
	        con.disconnect();
		}catch(Exception e){
			return;
		}
		
        List<NameValuePair> params = new ArrayList<NameValuePair>();  
        params.add(new BasicNameValuePair("filename", filename));  
        params.add(new BasicNameValuePair("width", width));  
        params.add(new BasicNameValuePair("filesize", filesize));
        params.add(new BasicNameValuePair("attachment", attachment));  
        // fid is the one GetHidden stored, so it is empty if that lookup has not succeeded.
        String insertUrl = CommonUtil.SERVER_IP + "misc.php?mod=swfupload&operation=upload&type=image&inajax=yes&infloat=yes&simple=2&appflag=1&uid=" + uid + "&fid=" + fid;
        JSONObject json = jp.makeHttpRequest(insertUrl, "POST", params);
        if (json == null) {
        	return;
        }
        try {
        	// The aid is read as whatever JSON type it holds and turned into text. A missing key
        	// leaves attachnew_app unchanged.
        	attachnew_app = json.get("aid").toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.alpha_have_have, R.anim.center_to_right);
	}

	private void init() {
		// The coordinates arrive as strings and setUpMap parses them, so a missing or non-numeric
		// extra throws there.
		centerlatitude = getIntent().getStringExtra("centerlatitude");  
        centerlongitude = getIntent().getStringExtra("centerlongitude");  
        // The map is fetched and set up only once; a later call with aMap already set skips the
        // setup.
        if (aMap == null) {  
            aMap = write_mapview.getMap();  
            setUpMap();
        }
	}
	
	private void setUpMap() {
		aMap.getUiSettings().setZoomControlsEnabled(false);
		aMap.getUiSettings().setScaleControlsEnabled(false);
		LatLonPoint latLonPoint = new LatLonPoint(Double.parseDouble(centerlatitude), Double.parseDouble(centerlongitude));
		// Zoom level 18 centres closely on the point. The marker below uses the same coordinates,
		// is anchored at its centre and has z-index 10.
		aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(convertToLatLng(latLonPoint), 18));  
		MarkerOptions markerOptions = new MarkerOptions();   
		markerOptions.anchor(0.5f, 0.5f);
		markerOptions.position(new LatLng(Double.parseDouble(centerlatitude), Double.parseDouble(centerlongitude)));
		markerOptions.zIndex(10);
		// The marker icon is the index_marker7 layout labelled with MyApplication.SCHOOLNAME,
		// rendered to an image by the map library.
		markerOptions.icon(BitmapDescriptorFactory.fromView(getView7(MyApplication.SCHOOLNAME)));
		aMap.addMarker(markerOptions);
	}
	
	public static LatLng convertToLatLng(LatLonPoint latLonPoint) {  
		return new LatLng(latLonPoint.getLatitude(), latLonPoint.getLongitude());
	}
	
	/**
	 * Measures the view with no size limits, lays it out at its natural size and returns its
	 * drawing cache as the bitmap.
	 */
	public static Bitmap getViewBitmap(View v) {
		v.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));  
        v.layout(0,0,v.getMeasuredWidth(),v.getMeasuredHeight());  
        
        v.buildDrawingCache();
        return v.getDrawingCache();
	}
	
	/**
	 * Inflated without a parent, so the view exists only to be rendered into a marker icon.
	 */
	private View getView7(String title) {  
        View view = getLayoutInflater().inflate(R.layout.index_marker7, null);  
        TextView textView = (TextView) view.findViewById(R.id.index_marker_text7);  
        textView.setText(title);  
        return view;  
    }
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		write_mapview.onPause();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		write_mapview.onSaveInstanceState(outState);
	}

	/**
	 * Forwarding destroy lets the MapView release what it built in its own onCreate.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		write_mapview.onDestroy();
	}
}
