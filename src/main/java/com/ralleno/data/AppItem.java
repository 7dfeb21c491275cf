/*
 * Serializable holder for an application's title, IDs, version, category, bundle, three keys and a
 * token. Each accessor stores or returns its field unchanged, except getBizID, which reads no
 * stored input and derives its value from a fixed literal each time it is called.
 */
package com.ralleno.data;

import java.io.Serializable;

public class AppItem implements Serializable {

    /**
     * Serialized ID.
     */
    private static final long serialVersionUID = 1L;

    /**
     * All fields start null and stay so until their setter runs; idBiz has no setter and gets a
     * value only from getBizID.
     */
    private String title = null;
    private String idApp = null;
    private String idBiz = null;
    private String version = null;
    private String idCategory = null;
    private String bundle = null;
    private String category = null;
    private String keyAuth = null;
    private String keyShop = null;
    private String keyUser = null;
    private String token = null;

    public void setAppID(String val) {
        idApp = val;
    }

    public String getAppID() {
        return idApp;
    }

    public void setVersion(String val) {
        version = val;
    }

    public String getVersion() {
        return version;
    }

    public void setTitle(String val) {
        title = val;
    }

    public String getTitle() {
        return title;
    }

    public String getBizID() {
        // The literal is 13 characters long, so copyValueOf with offset 3 and count 13 - 3 = 10
        // copies its last ten characters; each call rebuilds that string and overwrites idBiz
        // before returning it.
        int len = "SKM1101000001".length();
        idBiz = String.copyValueOf("SKM1101000001".toCharArray(), 3, len - 3);
        return idBiz;
    }

    public void setCategoryID(String val) {
        idCategory = val;
    }

    public String getCategoryID() {
        return idCategory;
    }

    public void setBundle(String val) {
        bundle = val;
    }

    public String getBundle() {
        return bundle;
    }

    public void setCategory(String val) {
        category = val;
    }

    public String getCategory() {
        return category;
    }

    public String getAuthKey() {
        return keyAuth;
    }

    public void setAuthKey(String auth) {
        keyAuth = auth;
    }

    public String getBizKey() {
        return keyShop;
    }

    public void setBizKey(String shop) {
        keyShop = shop;
    }

    public String getUserKey() {
        return keyUser;
    }

    public void setUserKey(String user) {
        keyUser = user;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
