/*
 * Uploads one Bitmap as a JPEG in a multipart POST. On HTTP 200 it passes the response body to a
 * Handler as a Message, with what set to type and obj set to the body string. All inputs come
 * through the constructor, and because it does network I/O it must run off the UI thread. The
 * finally block shuts down the client's connection manager however the try block exits.
 */
package com.ralleno.plugin.util;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class ImagePoster implements Runnable
{
    private static final String TAG         = ImagePoster.class.getSimpleName();

    protected String url                    = null;
    protected String title                  = null;
    protected Handler handler               = null;
    protected int type                      = 0;
    protected Bitmap image                  = null;

    /**
     * ImagePoster
     *
     * @param url
     *            the address to upload the image to
     * @param title
     *            part name and file name of the uploaded image
     * @param bm
     *            the image to upload
     * @param handler
     *            Handler for the post result
     * @param type
     *            message type sent to the handler
     */
    public ImagePoster(String url, String title, Bitmap bm, Handler handler, int type) {
        this.url = url;
        this.title = title;
        this.handler = handler;
        this.type = type;
        this.image = bm;
    }

    @Override
    public void run()
    {
        HttpClient httpClient 	= new DefaultHttpClient();
        HttpPost   httpPost     = new HttpPost(url);

        try {
            MultipartEntityBuilder builder = MultipartEntityBuilder.create();
            // BROWSER_COMPATIBLE mode writes parts the way a browser form does, with only
            // Content-Disposition headers.
            builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);

            ByteArrayOutputStream photo = new ByteArrayOutputStream();
            // Quality is 80 out of 100. If compression fails, nothing is sent and the handler is
            // not called.
            if (!image.compress(Bitmap.CompressFormat.JPEG, 80, photo)) {
                Log.e(TAG, "Compress Error!");
            } else {
                // title names both the form part and the file, so title "avatar" uploads
                // avatar.jpg under the field avatar.
                String fileName = title + ".jpg";
                ByteArrayBody imgBody = new ByteArrayBody(photo.toByteArray(), fileName);
                builder.addPart(title, imgBody);

                HttpEntity entity = builder.build();
                httpPost.setEntity(entity);

                HttpResponse response = httpClient.execute(httpPost);
                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    String json = EntityUtils.toString(response.getEntity(), "UTF-8");
                    // With a null handler the upload still happens, but the reply is not
                    // delivered.
                    if (handler != null) {
                        Message msg = handler.obtainMessage(type, json);
                        handler.sendMessage(msg);
                    }
                } else {
                    // A non-200 reply is only logged, and the handler receives nothing.
                    Log.e(TAG, response.getStatusLine().toString());
                }
            }
        } catch (IOException e) {
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
    }
}
