/*
 * Sends a like or unlike request for one thread in the background, using the given hash and thread
 * id. A true like state means the thread is already liked, so unlike is sent. The response is
 * ignored, so nothing on screen changes from the result or from a failure.
 */
package com.mp.vago;

import android.content.Context;
import android.os.AsyncTask;

import com.mp.vago.utils.CommonUtil;
import com.mp.vago.utils.JSONParser;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;

public class DoLike extends AsyncTask<String, String, String>{
    private boolean LikeState=false;
    private JSONParser jp;
    private String formhash="";
    private String tid="";

    public DoLike(boolean likestate, Context context, String hash,String id)
    {
        formhash=hash;
        tid=id;
        jp=new JSONParser(context);
        LikeState=likestate;
    }
    @Override
    protected String doInBackground(String... arg1)
    {
        List<NameValuePair> params= new ArrayList<NameValuePair>();
        String url="";
        if(LikeState)
        {
            url=CommonUtil.SERVER_IP+"forum.php?mod=threadlikecp&op=unlike&tid="+tid+"&formhash="+formhash+"&appflag=1";
        }else
        {
            url=CommonUtil.SERVER_IP+"forum.php?mod=threadlikecp&op=like&tid="+tid+"&formhash="+formhash+"&appflag=1";
        }
        jp.makeHttpRequest(url,"GET",params);
        return null;
    }

}
