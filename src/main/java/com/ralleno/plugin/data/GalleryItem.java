/*
 * Serializable record pairing a URL fixed at construction with a separate data URL and an
 * in-memory Bitmap. The Bitmap field is transient, so after deserialization getImage returns null
 * until setImage is called again.
 */
package com.ralleno.plugin.data;

import android.graphics.Bitmap;

import java.io.Serializable;

public class GalleryItem implements Serializable {
    private static final long serialVersionUID = 1L;
    // URL
    private String url      = null;
    // Image
    private transient Bitmap image    = null;
    private String urlData  = null;
    /**
     * Only the image and data URL have setters, so url cannot change after construction.
     */
    public GalleryItem(String url) {
        super();
        this.url    = url;
    }
    public String getUrl() {
        return url;
    }
    public void setImage(Bitmap image) {
        this.image = image;
    }
    public Bitmap getImage() {
        return image;
    }
    public void setUrlData(String url) {
        urlData = url;
    }

    public String getUrlData() {
        return urlData;
    }
}
