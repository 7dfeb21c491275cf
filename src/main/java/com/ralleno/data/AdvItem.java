/*
 * Serializable holder for three strings, an ID, a thumbnail and a URL; each setter stores its
 * value as given and each getter hands back the stored field, so a field stays null until it is
 * set.
 */
package com.ralleno.data;

import java.io.Serializable;

public class AdvItem implements Serializable {

    /**
     * Serialized ID.
     */
    private static final long serialVersionUID = 1L;
    private String idAdv;
    private String thumb;
    private String url;

    public void setAdvID(String val) {
        idAdv = val;
    }

    public String getAdvID() {
        return idAdv;
    }

    public void setAdvThumb(String val) {
        thumb = val;
    }

    public String getAdvThumb(String val) {
        return thumb;
    }

    public void setAdvUrl(String val) {
        url = val;
    }

    public String getAdvUrl() {
        return url;
    }

}
