/*
 * Serializable record for one shared entry: string ids for share, shop, user and suke, display
 * text, a thumbnail, detail and JSON URLs, an int type, and share, location and stamp strings,
 * each with a getter and setter. The Bitmap and its ImageDownloader task are transient. A
 * deserialized item therefore has neither, and must be given them again through setImage and
 * setImageTask.
 */
package com.ralleno.plugin.data;

import android.graphics.Bitmap;

import com.ralleno.plugin.util.ImageDownloader;

import java.io.Serializable;

public class ShareItem implements Serializable
{
    private String idShare  = null;
    private String idShop   = null;
    private String idUser   = null;
    private String idSuke   = null;
    private String title    = null;
    private String desc     = null;
    private String thumb    = null;
    private String urlDetail= null;
    private String urlJson  = null;
    /**
     * Defaults to 0 until setType is called, and no value is range-checked here.
     */
    private int    type     = 0;
    private String share    = null;
    private String location = null;
    private String stamp    = null;

    // Image Part
    private transient Bitmap image    = null;
    /**
     * Keeping the task on the item ties one ImageDownloader to this entry. That task's postImage
     * can retarget it to another ImageView, and goRecycle can free its decoded bitmap.
     */
    private transient ImageDownloader taskImage = null;

    public String getShareID() {
        return idShare;
    }

    public void setShareID(String val) {
        idShare = val;
    }

    public String getShopID() {
        return idShop;
    }

    public void setShopID(String val) {
        idShop = val;
    }

    public String getUserID() {
        return idUser;
    }

    public void setUserID(String val) {
        idUser = val;
    }

    public String getSukeID() {
        return idSuke;
    }

    public void setSukeID(String val) {
        idSuke = val;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String val) {
        title = val;
    }

    public String getDescription() {
        return desc;
    }

    public void setDescription(String desc) {
        this.desc = desc;
    }

    public String getThumb() {
        return thumb;
    }

    public void setThumb(String val) {
        thumb = val;
    }

    /**
     * getUrl returns the detail URL field and getJson returns the JSON URL field, so the two
     * addresses are stored and set separately.
     */
    public String getUrl() {
        return urlDetail;
    }

    public void setUrl(String val) {
        urlDetail = val;
    }

    public String getJson() {
        return urlJson;
    }

    public void setJson(String val) {
        urlJson = val;
    }

    public int getType() {
        return type;
    }

    public void setType(int val) {
        type = val;
    }

    public String getShare() {
        return share;
    }

    public void setShare(String val) {
        share = val;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String val) {
        location = val;
    }

    public String getStamp() {
        return stamp;
    }

    public void setStamp(String val) {
        stamp = val;
    }

    public ImageDownloader getImageTask() {
        return taskImage;
    }
    public void setImageTask(ImageDownloader task) {
        taskImage = task;
    }
    public Bitmap getImage() {
        return image;
    }
    public void setImage(Bitmap val) {
        image = val;
    }
}
