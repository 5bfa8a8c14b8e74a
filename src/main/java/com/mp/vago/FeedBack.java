/*
 * A feedback form with a message field and a contact field. Submit checks that the message is not
 * empty and then runs FeedBackSubmit. That task shows a dialog, posts the content, contact and a
 * submit flag, and then either shows a thank-you toast and closes the screen or shows the
 * no-network message. The back arrow and the back key both close the screen with the same
 * slide-out animation.
 */
package com.mp.vago;

import android.app.Activity;
import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.mp.vago.utils.CommonUtil;
import com.mp.vago.utils.JSONParser;
import com.mp.vago.utils.MyApplication;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class FeedBack extends Activity
		{

				private ImageView feed_back_back;
				private TextView feed_back_submit;
				private EditText feed_back_message;
				private EditText feed_back_conect;
				private JSONParser jp;
				private CommonUtil commonUtil;

				@Override
				protected void onCreate(Bundle savedInstanceState)
				{
								super.onCreate(savedInstanceState);
								this.setContentView(R.layout.feedback);
								this.overridePendingTransition(R.anim.right_to_center,R.anim.alpha_have_have);
								initAttr();
				}

				private void initAttr()
				{
								jp=new JSONParser(this);
								commonUtil=new CommonUtil(this);
								feed_back_back=(ImageView) findViewById(R.id.feed_back_back);
								feed_back_submit=(TextView) findViewById(R.id.feed_back_submit);
								feed_back_message=(EditText) findViewById(R.id.feed_back_message);
								feed_back_conect=(EditText) findViewById(R.id.feed_back_conect);
								feed_back_back.setOnClickListener(new View.OnClickListener()
								{
												@Override
												public void onClick(View arg0)
												{
																FeedBack.this.finish();
																FeedBack.this.overridePendingTransition(R.anim.alpha_have_have,R.anim.center_to_right);
												}
								});
								feed_back_submit.setOnClickListener(new View.OnClickListener()
								{
												@Override
												public void onClick(View arg0)
												{
																// An empty message only shows a toast and sends
																// nothing; the contact field may be left empty.
																if(feed_back_message.getText().toString().equals(""))
																{
																				MyApplication.ShowToast(FeedBack.this, "请输入反馈内容");
																}else
																{
																				// With no network no task starts and the form stays
																				// as typed.
																				if(commonUtil.isNetworkAvailable()) new FeedBackSubmit().execute();
																}
												}
								});
				}
				
				@Override
				public void onBackPressed()
				{
								super.onBackPressed();
								// The animation is set after super.onBackPressed so it applies to
								// the closing started there.
								this.overridePendingTransition(R.anim.alpha_have_have,R.anim.center_to_right);
				}
				public void onResume()
    {
        super.onResume();
        MobclickAgent.onResume(this);
    }
    public void onPause()
    {
        super.onPause();
        MobclickAgent.onPause(this);
    }
				class FeedBackSubmit extends AsyncTask<String, String, String>
				{
								/**
								 * Progress dialog created in onPreExecute and dismissed in
								 * onPostExecute, success or not.
								 */
								private Dialog pd;
								private boolean Net = true;
								protected void onPreExecute()
								{
												super.onPreExecute();
												pd=commonUtil.createDialog();
												pd.show();
								}
								
								@Override
								protected String doInBackground(String... params)
								{
												String url=CommonUtil.SERVER_IP+"misc.php?mod=about&do=feedback&action=submit&appflag=1";
												// The fields are read when the task runs, so they
												// hold whatever was in the form at that moment.
												String message=feed_back_message.getText().toString();
												String email=feed_back_conect.getText().toString();
												List<NameValuePair> param=new ArrayList<NameValuePair>();
												param.add(new BasicNameValuePair("content", message));
												param.add(new BasicNameValuePair("contact", email));
												param.add(new BasicNameValuePair("submit","1"));
												// Only a request that returns no JSON counts as failed;
												// the screen then stays open with the typed text.
												if(jp.makeHttpRequest(url, "POST", param)==null) Net=false;
												return null;
								}
								
								@Override
								protected void onPostExecute(String result)
								{
												super.onPostExecute(result);
												// The dialog is dismissed before the toast or the
												// error message appears.
												pd.dismiss();
												if(Net)
												{
																MyApplication.ShowToast(FeedBack.this, "感谢您提出的宝贵意见，我们会努力做到更好！");
																// Closes without the slide-out animation used by the
																// back arrow and the back key.
																FeedBack.this.finish();
												}else commonUtil.nonet();
								}
				}

		}
