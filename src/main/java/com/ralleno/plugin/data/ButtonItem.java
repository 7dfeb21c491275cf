/*
 * Mutable, serializable holder for one button's id, title, thumbnail string, data URL and Drawable
 * resource. Each field starts null and is read and written only through its own getter and setter
 * pair.
 */
package com.ralleno.plugin.data;

import android.graphics.drawable.Drawable;

import java.io.Serializable;

public class ButtonItem implements Serializable
{
    private String idButton = null;
    private String title    = null;
    private String thumb    = null;
    private String urlData  = null;
    private Drawable resource = null;

    /**
     * The id is stored as given, with no validation, and null is accepted.
     */
    public void setButtonID(String val) {
        idButton = val;
    }

    public String getButtonID() {
        return idButton;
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
        urlData = val;
    }

    public String getUrl() {
        return urlData;
    }

    public void setResource(Drawable val) {
        resource = val;
    }

    public Drawable getResource() {
        return resource;
    }
}
