/*
 * Scans the external MediaStore images, groups them into albums by bucket id, and returns the
 * albums to an OnLoadAlbums listener on the UI thread. Call init with a Context and call
 * setOnLoadAlbums before execute, because the background step queries through the resolver and
 * onPostExecute calls the listener. doInBackground rebuilds the album map on refresh, or when no
 * scan has completed, and then copies the map's values into a list.
 */
package com.ralleno.plugin.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Media;
import android.util.Log;

import com.ralleno.data.AlbumItem;
import com.ralleno.data.PhotoItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;

public class ImageReader extends AsyncTask<Boolean, Void, Object>
{
    private static final String TAG = ImageReader.class.getSimpleName();

    private ContentResolver resolver    = null;
    /**
     * Maps an image id, as a decimal string, to its mini thumbnail's file path.
     */
    private HashMap<String, String> thumbnails  = new HashMap<String, String>();
    private HashMap<String, AlbumItem> albums   = new HashMap<String, AlbumItem>();
    private OnLoadAlbums albumsLoader   = null;
    /**
     * Set false when a non-empty scan starts and true once every row has been visited. An empty
     * query leaves it unchanged.
     */
    private boolean isPhotoLoaded       = false;

    public interface OnLoadAlbums {
        public void onLoadAlbums(List<AlbumItem> alAlbums);
    }

    public static ImageReader getHelper() {
        return new ImageReader();
    }

    public ImageReader() { }

    public void init(Context context)
    {
        if(context != null)
            resolver = context.getContentResolver();
    }

    /**
     * Expects IMAGE_ID and DATA columns. An empty cursor adds nothing, and a repeated id
     * overwrites the earlier path.
     */
    public void getThumbnailData(Cursor cursor)
    {
        if (cursor.moveToFirst()) {
            int image_idColumn  = cursor.getColumnIndex(MediaStore.Images.Thumbnails.IMAGE_ID);
            int dataColumn      = cursor.getColumnIndex(MediaStore.Images.Thumbnails.DATA);
            do {
                int image_id        = cursor.getInt(image_idColumn);
                String image_path   = cursor.getString(dataColumn);
                thumbnails.put("" + image_id, image_path);
            } while (cursor.moveToNext());
        }
    }

    public void getThumbnails()
    {
        String[] projection = { MediaStore.Images.Thumbnails._ID,
                                            MediaStore.Images.Thumbnails.IMAGE_ID,
                                            MediaStore.Images.Thumbnails.DATA};
        Cursor cursor = MediaStore.Images.Thumbnails.queryMiniThumbnails(resolver,
                        MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI,
                        MediaStore.Images.Thumbnails.MINI_KIND, projection);
        getThumbnailData(cursor);
        cursor.close();
    }

    private void buildPhotoList()
    {
        getThumbnails();
        final String[] projection = new String[] {
                        Media._ID,
                        Media.BUCKET_ID,
                        Media.PICASA_ID,
                        Media.DATA,
                        Media.DISPLAY_NAME,
                        Media.TITLE,
                        Media.SIZE,
                        Media.BUCKET_DISPLAY_NAME};

        // Rows arrive newest-modified first.
        final String order = Media.DATE_MODIFIED + " desc";
        final Cursor cursor = resolver.query(Media.EXTERNAL_CONTENT_URI, projection, null, null, order);

        if (cursor.moveToFirst()) {
            isPhotoLoaded = false;
            int photoIDIndex                = cursor.getColumnIndexOrThrow(Media._ID);
            int photoPathIndex              = cursor.getColumnIndexOrThrow(Media.DATA);
            int bucketDisplayNameIndex      = cursor.getColumnIndexOrThrow(Media.BUCKET_DISPLAY_NAME);
            int bucketIdIndex               = cursor.getColumnIndexOrThrow(Media.BUCKET_ID);

            do {
                // The name check takes the text between the last slash and the last dot. For
                // "/sdcard/DCIM/ .jpg" that text is one blank, which strips to length 0, so the
                // row is skipped. A path with no dot after its last slash makes substring throw,
                // and the catch below logs the error.
                try {
                    // Skip files whose name (without extension) is empty or only blanks
                    if (cursor.getString(photoPathIndex).substring(cursor.getString(photoPathIndex).lastIndexOf("/") + 1, cursor.getString(photoPathIndex).lastIndexOf(".")).replaceAll(" ", "").length() <= 0)
                    {
                        Log.d(TAG, "cursor.getString(photoPathIndex)=" + cursor.getString(photoPathIndex));
                    }
                    else
                    {
                        String _id          = cursor.getString(photoIDIndex);
                        String path         = cursor.getString(photoPathIndex);
                        String bucketName   = cursor.getString(bucketDisplayNameIndex);
                        String bucketId     = cursor.getString(bucketIdIndex);
                        // The first image of a bucket creates its AlbumItem with an empty list and
                        // the bucket display name as title. Later images of that bucket reuse the
                        // same AlbumItem for addCount and setImage.
                        AlbumItem album     = albums.get(bucketId);
                        if (album == null) {
                            album = new AlbumItem();
                            albums.put(bucketId, album);
                            album.setImages(new ArrayList<PhotoItem>());
                            album.setTitle(bucketName);
                        }
                        album.addCount();
                        PhotoItem item = new PhotoItem();
                        item.setPhotoID(_id);
                        item.setPath(path);
                        album.setImage(item);
                    }
                } catch (Exception ex) {
                    // A failing row is logged and skipped, and the loop continues with the next
                    // row.
                    String val = cursor.getString(photoPathIndex);
                    Log.e(TAG, "" + val);
                    Log.e(TAG, ex.getLocalizedMessage());
                }
            } while (cursor.moveToNext());
            isPhotoLoaded = true;
        }
        cursor.close();
    }

    @Override
    protected Object doInBackground(Boolean... params)
    {
        // params[0] must be given. True forces a new scan, while false scans only if none has
        // completed.
        boolean refresh = params[0];
        if(refresh || (!refresh && !isPhotoLoaded)) {
            buildPhotoList();
        }

        // HashMap order is unspecified, so the albums are not returned in any sorted order.
        List<AlbumItem> alAlbums = new ArrayList<AlbumItem>();
        Iterator<Entry<String, AlbumItem>> entries = albums.entrySet().iterator();
        while ( entries.hasNext()  ) {
            Entry<String, AlbumItem> entry = entries.next();
            alAlbums.add(entry.getValue());
        }
        return alAlbums;
    }
    @Override
    protected void onPostExecute(Object result)
    {
        super.onPostExecute(result);
        // Runs on the UI thread and passes the list to the listener set by setOnLoadAlbums.
        albumsLoader.onLoadAlbums((List<AlbumItem>)result);
    }
    public void setOnLoadAlbums(OnLoadAlbums loader) {
        albumsLoader = loader;
    }
}
