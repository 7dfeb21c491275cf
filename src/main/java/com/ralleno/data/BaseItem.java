/*
 * Serializable base record holding an ID, title, thumbnail, URL and note as strings, exposed
 * through plain setters and getters that store and return values unchanged.
 */
package com.ralleno.data;

import java.io.Serializable;

public class BaseItem implements Serializable {

    /**
     * Serialized ID.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Protected so subclasses can read and write them directly; each is null until its setter or a
     * subclass assigns it.
     */
    protected String idItem;
    protected String title;
    protected String thumb;
    protected String url;
    protected String note;

    public void setItemID(String val) {
        idItem = val;
    }

    public String getItemID() {
        return idItem;
    }

    public void setTitle(String val) {
        title = val;
    }

    public String getTitle() {
        return title;
    }

    public void setThumb(String val) {
        thumb = val;
    }

    public String getThumb() {
        return thumb;
    }

    public void setUrl(String val) {
        url = val;
    }

    public String getUrl() {
        return url;
    }

    public void setNote(String val) {
        note = val;
    }

    public String getNote() {
        return note;
    }

}
