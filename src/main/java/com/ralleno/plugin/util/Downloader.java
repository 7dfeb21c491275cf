/*
 * Fetches a URL with an HTTP GET on whichever thread runs it. The body is read as a UTF-8 string
 * and handed to a Handler as a Message, with what set to the given type and obj set to the body.
 * Errors are only logged, so on failure the handler receives no message.
 */
package com.ralleno.plugin.util;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class Downloader implements Runnable
{
    private static final String TAG   = Downloader.class.getSimpleName();

    private String  urlData = null;
    private int     type    = 0;
    private Handler handler = null;

    public Downloader(String url, Handler handler, int type) {
        urlData     = url;
        this.type   = type;
        this.handler= handler;
    }

    @Override
    public void run()
    {
        // With no handler there is nowhere to deliver, and with no URL there is nothing to fetch,
        // so the run ends at once.
        if(handler == null || urlData == null)
            return;

        try {
            HttpClient http = new DefaultHttpClient();
            HttpGet get = new HttpGet(urlData);
            get.setHeader("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_10_5) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/45.0.2454.85 Safari/537.36");
            HttpResponse response = http.execute(get);
            // No status check happens here, so the body of a non-200 reply is sent to the handler
            // as well.
            String json = EntityUtils.toString(response.getEntity(), "utf-8");
            Message msg = handler.obtainMessage(type, json);
            // sendMessage returns false when the handler's looper is exiting, and that case is
            // only logged.
            if(!handler.sendMessage(msg))
            {
                Log.d(TAG, String.format("Cannot Send URL = %s, type = %d", urlData, type));
            }
        } catch (ClientProtocolException e) {
            Log.e(TAG, "Exception in Suke Data Downloading : " + e.getMessage());
        } catch (IOException e) {
            Log.e(TAG, "Exception in Suke Data Downloading : " + e.getMessage());
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage());
        }
    }
}
