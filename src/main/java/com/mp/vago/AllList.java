/*
 * Shows a paged, pull-to-refresh list of threads for the school held in MyApplication.SCHOOLID.
 * GetList fetches one page of JSON on a worker thread and turns each thread into a map. On the UI
 * thread it then either builds a new adapter for page 1 or appends the rows to the adapter it has.
 * onResume reads static values in MyApplication that other screens set (new post, like, reply
 * count, school) and either patches rows in place or reloads page 1. The scroll callbacks track
 * the last visible item so that stopping at the bottom loads the next page.
 */
package com.mp.vago;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mp.vago.adapter.AllListAdapter;
import com.mp.vago.utils.CommonUtil;
import com.mp.vago.utils.JSONParser;
import com.mp.vago.utils.MyApplication;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own pull-to-refresh listener and list scroll listener, so onRefresh and the two
 * scroll callbacks below are called by the views wired up in initAttr.
 */
public class AllList extends Activity implements SwipeRefreshLayout.OnRefreshListener, AbsListView.OnScrollListener{

				private RelativeLayout all_list_top_layout;
				private AllListAdapter allListAdapter;
				/**
				 * Token from the last response, handed to each new adapter.
				 */
				private String formhash="";
				/**
				 * The server's nextpage flag from the last response: "1" lets a scroll to the
				 * bottom load more, "0" hides the footer.
				 */
				private String nextpage="";
				private String count="";
				private String schoolid="";
				private String schoolname="";
				/**
				 * Overwritten in initAttr by the intent extra of the same name, then passed on to
				 * IndexLeft.
				 */
				private String countnewnotice="0";
				/**
				 * Rows parsed by the current GetList; each run starts a new list, so rows appended
				 * at the bottom are never the list already given to the adapter.
				 */
				private List<Map<String, Object>> mapList=new ArrayList<Map<String, Object>>();
				/**
				 * Page number of the last page loaded; it goes back to 1 on a reload.
				 */
				private int page=1;
				private String centerlongitude="";
				private String centerlatitude="";
				/**
				 * School id used by the most recent GetList; onResume compares it with
				 * MyApplication.SCHOOLID to spot a school change.
				 */
				private String firstSchoolid="";
				
				private TextView all_list_name;
				private TextView all_list_count;
				private ImageView all_list_write;
				private LinearLayout all_list_left;
				private ImageView all_list_right;
				private ListView all_list_listview;
				private SwipeRefreshLayout all_list_swipe;
				
				private JSONParser jp;
				private CommonUtil commonUtil;
				
				/**
				 * Index one past the last visible item, kept by onScroll for onScrollStateChanged.
				 */
				private int lastItemIndex=0;
				/**
				 * True until the first onResume, which must not reload because onCreate has just
				 * started the first load.
				 */
				private boolean firstLoad=true;
				// True while a GetList runs, so that a pull or a next page does not start a second one.
				private boolean loading=false;
				
				private TextView footer_text;
				
				/**
				 * Holds the single click sound played by the left and right header buttons.
				 */
				private SoundPool soundPool;
				int soundId = 0;
				
				@Override
				protected void onCreate(Bundle savedInstanceState) {
								super.onCreate(savedInstanceState);
								this.setContentView(R.layout.all_list);
								this.overridePendingTransition(R.anim.alpha_none_have, R.anim.alpha_have_have);
								initSoundPool();
								initAttr();
								// Without a network no load starts here, and the list stays empty
								// until a pull-to-refresh or a reload from onResume.
								if(commonUtil.isNetworkAvailable()) new GetList(1).execute();
				}

				private void initAttr()
				{
								jp=new JSONParser(this);
								commonUtil=new CommonUtil(this);
								// getStringExtra returns null for a missing extra, so these three
								// fields can be null and are passed on as is.
								countnewnotice=this.getIntent().getStringExtra("countnewnotice");
								centerlongitude=this.getIntent().getStringExtra("centerlongitude");
								centerlatitude=this.getIntent().getStringExtra("centerlatitude");
								all_list_top_layout=(RelativeLayout)findViewById(R.id.all_list_top_layout);
								all_list_name=(TextView)findViewById(R.id.all_list_name);
								all_list_count=(TextView)findViewById(R.id.all_list_count);
								all_list_write=(ImageView)findViewById(R.id.all_list_write);
								all_list_left=(LinearLayout)findViewById(R.id.all_list_left);
								all_list_right=(ImageView)findViewById(R.id.all_list_right);
								all_list_listview=(ListView)findViewById(R.id.all_list_listview);
								all_list_listview.setOnScrollListener(this);
								
								all_list_swipe=(SwipeRefreshLayout)findViewById(R.id.all_list_swipe);
								all_list_swipe.setOnRefreshListener(this);
								all_list_swipe.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light,
								android.R.color.holo_orange_light, android.R.color.holo_red_light);
								// The pull distance in pixels needed to fire onRefresh.
								all_list_swipe.setDistanceToTriggerSync(300);
								all_list_swipe.setSize(SwipeRefreshLayout.DEFAULT);
								
								initFooter();
								
								all_list_write.setOnClickListener(new View.OnClickListener()
								{
												@Override
												public void onClick(View arg0)
												{
																Intent intent=new Intent(AllList.this,Write.class);
																intent.putExtra("centerlongitude",centerlongitude);
																intent.putExtra("centerlatitude", centerlatitude);
																startActivity(intent);
												}
								});
								
								all_list_left.setOnClickListener(new View.OnClickListener()
								{										
												@Override
												public void onClick(View arg0)
												{           
																// The sound plays only when the "music" preference
																// "state" is true; the default is off.
																if(getSharedPreferences("music", MODE_PRIVATE).getBoolean("state", false)) playSound();
																Intent intent=new Intent(AllList.this, IndexLeft.class);
																intent.putExtra("countnewnotice", countnewnotice);
																intent.putExtra("centerlongitude",centerlongitude);
																intent.putExtra("centerlatitude", centerlatitude);
																startActivity(intent);
												}
								});
								
								all_list_right.setOnClickListener(new View.OnClickListener() {			
												@Override
												public void onClick(View arg0)
												{
																if(getSharedPreferences("music", MODE_PRIVATE).getBoolean("state", false)) playSound();
																Intent intent=new Intent();
																// Uses the same result code 222 and the same closing
																// animation as the back key in dispatchKeyEvent.
																AllList.this.setResult(222, intent);
																AllList.this.finish();
																AllList.this.overridePendingTransition(R.anim.alpha_have_have, R.anim.alpha_have_none);
												}
								});
								
								// 顶部遮盖按钮
								all_list_top_layout.setOnClickListener(new View.OnClickListener() {
												@Override
												public void onClick(View arg0) {
																
																// Tapping the top bar scrolls the list back to the
																// first thread.
																all_list_listview.smoothScrollToPosition(0);
												}
								});
				}
				
				private void initFooter()
				{
								// The footer row is always in the list; only footer_text is shown
								// or hidden, following nextpage.
								View footer= LayoutInflater.from(this).inflate(R.layout.swipe_footer, null);
								footer_text = (TextView) footer.findViewById(R.id.footer_text);
								all_list_listview.addFooterView(footer);
				}
				
				@Override
				protected void onResume()
				{
								super.onResume();
								MobclickAgent.onResume(this);
								// Handles the POSTSTATE flag in three cases. On the first resume
								// the flag is only cleared, because onCreate already loaded page
								// 1. On a later resume a set flag reloads page 1 and is then
								// cleared. With the flag unset, the first resume just clears
								// firstLoad.
								if(firstLoad&&MyApplication.POSTSTATE)
								{
												firstLoad=false;
												MyApplication.POSTSTATE=false;
								}else if(!firstLoad&&MyApplication.POSTSTATE)
								{
												if(commonUtil.isNetworkAvailable()) new GetList(1).execute();
												MyApplication.POSTSTATE=false;
								}else if(firstLoad){firstLoad=false;}
								
								// An empty stored uid closes the screen with the same animation as
								// a normal exit.
								if(this.getSharedPreferences("userinfo", Context.MODE_PRIVATE).getString("uid", "").equals(""))
								{
												this.finish();
												this.overridePendingTransition(R.anim.alpha_have_have, R.anim.alpha_have_none);
								}
								// Copies the like state recorded elsewhere into the row at
								// LIKEPOSITION, but only if that row exists. It then resets all
								// three values to their "-1" markers so the change is applied
								// once.
								if(!MyApplication.ISLIKED.equals("-1")&&allListAdapter!=null&&allListAdapter.mList.size()>MyApplication.LIKEPOSITION)
								{          
												allListAdapter.mList.get(MyApplication.LIKEPOSITION).put("isliked", MyApplication.ISLIKED);
												allListAdapter.mList.get(MyApplication.LIKEPOSITION).put("liketimes", MyApplication.LIKETIMES);
												allListAdapter.notifyDataSetChanged();
												MyApplication.LIKEPOSITION=-1;
												MyApplication.ISLIKED="-1";
												MyApplication.LIKETIMES="-1";
								}
								
								// Writes the reply count back into the row the adapter last
								// recorded as clicked. With no list yet, or no row at that
								// position, the count is of a post this list did not open and is
								// dropped.
								if(!MyApplication.REPLIES.equals("-1"))
								{
												if(allListAdapter!=null&&allListAdapter.mList.size()>allListAdapter.CLICKPOSITION)
												{
																allListAdapter.mList.get(allListAdapter.CLICKPOSITION).put("replies", MyApplication.REPLIES);
																allListAdapter.notifyDataSetChanged();
												}
												MyApplication.REPLIES="-1";
								}
								
								// Reloads page 1 when the shared school changed after the last
								// load; before the first load firstSchoolid is empty and nothing
								// happens.
								if(!firstSchoolid.equals("")&&!firstSchoolid.equals(MyApplication.SCHOOLID)&&commonUtil.isNetworkAvailable()) new GetList(1).execute();
				}
				
				@Override
				protected void onActivityResult(int requestCode, int resultCode, Intent data)
				{
								super.onActivityResult(requestCode, resultCode, data);
								// Result code 999 removes the row the adapter recorded as clicked.
								if(resultCode==999)
								{
												allListAdapter.mList.remove(allListAdapter.CLICKPOSITION);
												allListAdapter.notifyDataSetChanged();
								}
				}
				
				@Override
				public boolean dispatchKeyEvent(KeyEvent event)
				{
								boolean back=false;
								// Back key down closes the screen with result 222 and consumes the
								// event; every other event, including back key up, goes to the
								// default dispatch.
								if(event.getKeyCode()==KeyEvent.KEYCODE_BACK&&event.getAction()==KeyEvent.ACTION_DOWN)
								{
												Intent intent=new Intent();
												this.setResult(222, intent);
												this.finish();
												this.overridePendingTransition(R.anim.alpha_have_have, R.anim.alpha_have_none);
												back=true;
								}
								else {return super.dispatchKeyEvent(event);}
								return back;
				}
				
				/**
				 * Loads one page of threads. An index of 1 resets to page 1 and replaces the
				 * adapter; any other index advances page and appends. The worker thread writes
				 * activity fields that onPostExecute then reads on the UI thread, so only one
				 * task runs at a time (loading).
				 */
				class GetList extends AsyncTask<String, String, String>
				{
								/**
								 * Set to false when the response is null or cannot be parsed;
								 * onPostExecute then shows the no-network message instead of rows.
								 */
								private boolean Net=true;
								private int index;
								public GetList(int i){index=i;}
								
								@Override
								protected void onPreExecute(){loading=true;}
								
								@Override
								protected String doInBackground(String... arg0)
								{
												// Records the school being loaded before the
												// request, so a school change during the request
												// still differs from it on the next resume.
												firstSchoolid=MyApplication.SCHOOLID;         
												mapList=new ArrayList<Map<String, Object>>();
												List<NameValuePair> params = new ArrayList<NameValuePair>();
												// Index 1 always asks for page 1; any other index
												// asks for the page after the current one, for
												// example page 3 leads to a request for page 4.
												String url=CommonUtil.SERVER_IP+"forum.php?mod=threadlist&ac=school&schoolid="+MyApplication.SCHOOLID+"&appflag=1&page="+(index==1?1:page+1);
												JSONObject json = jp.makeHttpRequest(url,"GET", params);
												// A null response means the network failed.
												// onPostExecute then shows the no-network message
												// and leaves the list and the page unchanged.
												if(json==null){Net=false;return null;}
												// page changes only after a non-null response, so a
												// failed request leaves the next request asking for
												// the same page.
												if(index==1){page=1;}else{page+=1;}
												try
												{
																JSONObject data=json.getJSONObject("data");
																formhash=data.getString("formhash");
																nextpage=data.getString("nextpage");
																count=data.getString("count");
																schoolid=data.getString("schoolid");
																schoolname=data.getString("schoolname");
																JSONArray list=data.getJSONArray("list");
																for(int i=0;i<list.length();i++)
																{
																				JSONObject c=list.getJSONObject(i);
																				Map<String, Object> map=new HashMap<String,Object>();
																				map.put("tid",c.getString("tid"));
																				map.put("subject",c.getString("subject"));
																				map.put("replies",c.getString("replies"));
																				map.put("liketimes",c.getString("liketimes"));
																				map.put("author",c.getString("author"));
																				map.put("authorid",c.getString("authorid"));
																				// The author photo URL comes from
																				// commonUtil.getImageUrl with the author id and
																				// "big", not from the response.
																				map.put("authorphoto",commonUtil.getImageUrl(c.getString("authorid"),"big"));
																				map.put("dateline",c.getString("dateline"));
																				map.put("fid",c.getString("fid"));
																				map.put("isliked",c.getString("isliked"));
																				map.put("message",c.getString("message"));
																				map.put("messageempty",c.getString("messageempty"));
																				map.put("schoolid",c.getString("schoolid"));
																				map.put("schoolname",c.getString("schoolname"));
																				map.put("placetid",c.getString("placetid"));
																				map.put("placename",c.getString("placename"));
																				// Prefixes the server address and removes
																				// ".thumb.jpg" from the path, so "x/a.thumb.jpg"
																				// becomes SERVER_IP + "x/a".
																				map.put("image",(CommonUtil.SERVER_IP+c.getString("image")).replace(".thumb.jpg", ""));
																				mapList.add(map);
																}
												}catch (JSONException e)
												{
																e.printStackTrace();
																// Rows parsed before the failing field stay in
																// mapList but are never shown, because Net is now
																// false.
																Net=false;
												}
												return null;
								}
								
								@Override
								protected void onPostExecute(String result)
								{
												super.onPostExecute(result);
												// Cleared before the result is used, so a pull or
												// scroll can start the next load right after this
												// one.
												loading=false;
												if(Net)
												{
																if(index==1)
																{
																				all_list_name.setText(schoolname);
																				all_list_count.setText(count+"条帖子");
																				// A new adapter replaces the old one, which drops
																				// any appended pages and the scroll position. It
																				// also sets allListFlag on the new adapter.
																				allListAdapter =new AllListAdapter(AllList.this, mapList, formhash);
																				all_list_listview.setAdapter(allListAdapter);
																				allListAdapter.allListFlag=true;
																				// Stops the refresh spinner 300 ms after the new
																				// adapter is set, not at once.
																				new Handler().postDelayed(new Runnable()
																				{
																								public void run()
																								{
																												all_list_swipe.setRefreshing(false);
																								}
																				}, 300); 
																				
																				if(nextpage.equals("0")){footer_text.setVisibility(View.GONE);}else{footer_text.setVisibility(View.VISIBLE);}
																}else
																{
																				// Next-page rows go into the adapter's own list,
																				// which then redraws.
																				allListAdapter.mList.addAll(mapList);
																				allListAdapter.notifyDataSetChanged();
																				if(nextpage.equals("0")){footer_text.setVisibility(View.GONE);}else{footer_text.setVisibility(View.VISIBLE);}
																}
												}
												else{all_list_swipe.setRefreshing(false);commonUtil.nonet();}
								}
				}
				
				@Override
				public void onRefresh()
				{
								// While a load runs or with no network, the pull is ignored and
								// the spinner is stopped right away.
								if(!loading&&commonUtil.isNetworkAvailable()) new GetList(1).execute();
								else all_list_swipe.setRefreshing(false);
				}
				public void onPause()
    {
        super.onPause();
        // Pairs with MobclickAgent.onResume in onResume for the analytics session.
        MobclickAgent.onPause(this);
    }
				@Override
				protected void onDestroy()
				{
								super.onDestroy();
								// Frees the sound loaded in initSoundPool; playSound must not run
								// after this.
								soundPool.release();
				}
				private void initSoundPool()
				{
								// Allows one stream at a time on the music stream; the sound id is
								// kept for playSound.
								soundPool = new SoundPool(1,AudioManager.STREAM_MUSIC, 0);//设置音频流就是MUSIC 还有就是最后一个参数音质，然后是声音  
								soundId = soundPool.load(this, R.raw.m2, 1);//第三个参数，优先级别没有用到  
				}
				private void playSound()
				{
								AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);//实例化AudioManager对象

								float audioMaxVolume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);//返回当前AudioManager对象的最大音量值  
								float audioCurrentVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);//返回当前AudioManager对象的音量值  
								// Plays at the music stream's current level relative to its
								// maximum, for example 6 of 15 gives 0.4 for both channels.
								float volumeRatio = audioCurrentVolume / audioMaxVolume; 
								soundPool.play(soundId,volumeRatio,volumeRatio,1,0,1); 
				}
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, 
				                    int visibleItemCount, int totalItemCount) 
				{ 
				    // For example, first visible item 10 with 5 items visible gives 15; with 14
				    // rows plus the footer, view.getCount() is also 15, so a stop here counts as
				    // the bottom.
				    lastItemIndex = firstVisibleItem + visibleItemCount; 
				} 
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) 
				{ 
				    // Loads the next page when scrolling stops at the very bottom, unless a
				    // GetList is still running.
				    if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && lastItemIndex == view.getCount()) {
				        // Index 2 stands for "next page"; any index other than 1 appends.
				        if (!loading&&nextpage.equals("1")&&commonUtil.isNetworkAvailable()) new GetList(2).execute();
				    } 
				}
}
