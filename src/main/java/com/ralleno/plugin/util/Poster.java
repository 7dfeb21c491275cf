/*
 * Sends a URL-encoded form POST of name/value pairs in one of two ways. run, used as a Runnable,
 * delivers an HTTP 200 body to a Handler as a Message with what set to type. postData blocks and
 * returns that body directly. Both skip the request when the URL is null or empty or the pairs are
 * null, and both log errors instead of throwing them.
 */
package com.ralleno.plugin.util;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class Poster implements Runnable
{
    protected static final String TAG   = Poster.class.getSimpleName();
    protected String urlData            = null;
    protected List<NameValuePair> params = null;

    protected Handler handler           = null;
    protected int     type              = 0;

    /**
     * Without a handler, run still posts but delivers nothing, so this form suits postData.
     */
    public Poster(String urlData, List<NameValuePair> params) {
        this.urlData = urlData;
        this.params  = params;
    }

    public Poster(String urlData, List<NameValuePair> params, Handler handler, int type) {
        this.urlData = urlData;
        this.params  = params;
        this.handler = handler;
        this.type    = type;
    }

    @Override
    public void run()
    {
        // An empty URL or null pair list returns before any network work, and nothing is sent to
        // the handler.
        if(urlData==null || urlData.length() == 0 || params==null)
            return;

        try {
            HttpPost httpPost = new HttpPost(urlData);
            // Values are percent-encoded from their UTF-8 bytes, so non-ASCII text reaches the
            // server intact.
            UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params,"UTF-8");
            httpPost.setEntity(entity);
            HttpClient httpClient = new DefaultHttpClient();
            HttpResponse resp = httpClient.execute(httpPost);
            // Only a 200 reply is delivered; any other status is logged, and the handler receives
            // nothing.
            if (resp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                String json = EntityUtils.toString(resp.getEntity(),"UTF-8");
                if(handler != null) {
                    Message msg = handler.obtainMessage(type, json);
                    handler.sendMessage(msg);
                }
            }
            else
            {
                Log.e(TAG, resp.getStatusLine().toString());
            }
        }  catch (Exception ex) {
            Log.e(TAG, ex.getLocalizedMessage());
        }
    }

    /**
     * Returns the response body on HTTP 200. It returns null when the request is skipped, the
     * status is not 200, or any exception occurs. It blocks the calling thread, so on Android it
     * must run off the UI thread.
     */
    public String postData()
    {
        String result = null;

        if(urlData==null || urlData.length() == 0 || params==null)
            return result;

        try {
            HttpPost httpPost = new HttpPost(urlData);
            UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params,"UTF-8");
            httpPost.setEntity(entity);
            HttpClient httpClient = new DefaultHttpClient();
            HttpResponse resp = httpClient.execute(httpPost);
            if (resp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                result = EntityUtils.toString(resp.getEntity(),"UTF-8");
            }
        }  catch (Exception ex) {
            Log.e(TAG, ex.getLocalizedMessage());
        }
        return result;
    }

}
