/*
 * Background step does no work and always returns null.
 */
package com.ralleno.plugin.util;

import android.os.AsyncTask;

public class ImageLoader extends AsyncTask<Boolean, Void, Object>
{

    @Override
    protected Object doInBackground(Boolean... params) {

        return null;
    }
}
