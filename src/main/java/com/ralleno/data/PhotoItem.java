package com.ralleno.data;

import java.io.Serializable;

/**
 * One photo of the device's image store: its media id and file path.
 */
public class PhotoItem implements Serializable {

	private static final long serialVersionUID = 1L;

	private String idPhoto = null;
	private String path = null;

	public void setPhotoID(String val) {
		idPhoto = val;
	}

	public String getPhotoID() {
		return idPhoto;
	}

	public void setPath(String val) {
		path = val;
	}

	public String getPath() {
		return path;
	}
}
