/*
 * Downloads one image URL in the background, decodes it into a Bitmap and, on the UI thread, sets
 * it on an ImageView held only through a weak reference, so the view can be collected while the
 * download runs. The target view can be swapped with setImage or postImage. The decoded bitmap is
 * also kept in a field, so postImage can show it after the task has finished. goRecycle and
 * onCancelled release that bitmap.
 */
package com.ralleno.plugin.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class ImageDownloader extends AsyncTask<String, Integer, Bitmap>
{
    private static final String TAG = ImageDownloader.class.getSimpleName();

    private WeakReference<ImageView> refer  = null;

    /**
     * Written in doInBackground and read by postImage and goRecycle. It is null before decoding,
     * when decoding fails, and after recycling or cancellation.
     */
    private Bitmap image                    = null;

    public ImageDownloader(ImageView vImage) {
        refer = new WeakReference<ImageView>(vImage);
    }

    public void goRecycle() {
        if(image != null) {
            if(!image.isRecycled())
                image.recycle();
            image = null;
        }
    }

    /**
     * If the task has finished, onPostExecute already ran for the old view, so the stored bitmap
     * is applied to the new view here. Otherwise onPostExecute fills the new view later.
     */
    public void postImage(ImageView view) {
        setImage(view);
        if(getStatus()==Status.FINISHED) {
            view.setImageBitmap(image);
        }
    }

    public ImageView getImage() {
        return refer.get();
    }

    public void setImage(ImageView view) {
        refer.clear();
        refer = new WeakReference<ImageView>(view);
    }

    @Override
    protected Bitmap doInBackground(String... params)
    {
        // Only params[0] is used, and a null array or null URL yields a null result, which
        // onPostExecute ignores.
        if(params == null)
            return null;

        String url = params[0];
        if(url == null)
            return null;

        try {
            HttpClient http = new DefaultHttpClient();
            HttpGet get = new HttpGet(url);
            get.setHeader("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_10_5) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/45.0.2454.85 Safari/537.36");
            HttpResponse response = http.execute(get);
            int codeHttp = response.getStatusLine().getStatusCode();
            // Non-200 replies are dropped before decoding, which returns null.
            if(codeHttp != HttpStatus.SC_OK) {
                http.getConnectionManager().shutdown();
                return null;
            }

            HttpEntity entity = response.getEntity();
            InputStream in = entity.getContent();
            image = BitmapFactory.decodeStream(in);
            in.close();
            http.getConnectionManager().shutdown();
        } catch(IOException ex) {
            Log.e(TAG, ex.getLocalizedMessage());
        } catch(Exception ex) {
            Log.e(TAG, ex.getLocalizedMessage());
        }
        return image;
    }

    @Override
    protected void onPostExecute(Bitmap result)
    {
        ImageView view = refer.get();
        if(view != null && result != null) {
            view.setImageBitmap(result);
        }
    }

    @Override
    protected void onCancelled(Bitmap result) {
        super.onCancelled(result);
        if(result != null) {
            if(!result.isRecycled())
                result.recycle();
        }
        image = null;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }
}
