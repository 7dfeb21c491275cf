/*
 * Picture entry holding a location, tags, author info and image URLs. Image paths arrive as JSON
 * arrays and are appended to one list, and thumb and face paths get a fixed site prefix. The
 * timestamp is stored in seconds and formatted on read, and setDist measures from a given point to
 * this item's lat/lng through AMapUtils to store a display distance string.
 */
package com.ralleno.xche.data;

import android.util.Log;

import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;
import com.amap.api.services.core.LatLonPoint;
import com.ralleno.data.BaseItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;

public class PictureItem extends BaseItem {

	private ArrayList<TagItem> tags = new ArrayList<TagItem>();
	private String location = null;
	private String nick = null;
	private String travel = null;
	private String address = null;
	private double lat = 0.0f;
	private double lng = 0.0f;
	private String dist = null;
	private String face = null;
	private String upcount = null;
	private long dateline = 0;
	private TagItem tag = null;
	private int type = 0;
	private int upped = 0;
	private ArrayList<String> imgs = new ArrayList<String>();

	public void setDateline(long val) {
		this.dateline = val;
	}

	/**
	 * Multiplies the stored seconds by 1000 for Date and formats the result in the default time
	 * zone, so 86400 yields 1970/01/02 in UTC.
	 */
	public String getDateline() {
		long val = this.dateline * 1000;
		SimpleDateFormat formatter = new SimpleDateFormat ("yyyy/MM/dd");
		Date curDate = new Date(val);
		return formatter.format(curDate);
	}

	public void setUpCount(String val) {
		this.upcount = val;
	}

	public String getUpCount() {
		return this.upcount;
	}

	public void setType(int val) {
		this.type = val;
	}

	public int getType() {
		return this.type;
	}

	/**
	 * Appends to imgs without clearing, so repeated calls accumulate. Null or empty entries are
	 * skipped, and if parsing fails partway, the entries added before the failure remain.
	 */
	public void setImages(String val) {
		if (val != null) {
			try {
				JSONArray data = new JSONArray(val);
				for (int i = 0; i < data.length(); i++) {
					String str = data.getString(i);
					if (str != null && str.length() > 0) {
						imgs.add(str);
					}
				}
			} catch (JSONException e) {
				if (e != null && e.getLocalizedMessage() != null) {
					Log.e("setImages", e.getLocalizedMessage());
				}
			}
		}
	}
	
	/**
	 * Same appending and skipping rules as the String overload, without the parse step; a null
	 * array is ignored.
	 */
	public void setImages(JSONArray data) {
		if (data != null) {
			try {
				for (int i = 0; i < data.length(); i++) {
					String str = data.getString(i);
					if (str != null && str.length() > 0) {
						imgs.add(str);
					}
				}
			} catch (JSONException e) {
				if (e != null && e.getLocalizedMessage() != null) {
					Log.e("setImages", e.getLocalizedMessage());
				}
			}
		}
	}

	/**
	 * Returns the live list, so edits made by callers change this item.
	 */
	public ArrayList<String> getImages() {
		return imgs;
	}

	public void setTag(TagItem val) {
		this.tag = val;
	}

	public TagItem getTag() {
		return this.tag;
	}

	@Override
	public void setThumb(String val) {
		// A null or empty path leaves the previous thumb untouched instead of clearing it.
		if (val != null && val.length() > 0) {
			this.thumb = "http://xche.example" + val;
		}
	}

	public String getFace() {
		return this.face;
	}

	public void setFace(String val) {
		// Same rule as setThumb: a null or empty path keeps the previous face.
		if (val != null && val.length() > 0) {
			this.face = "http://xche.example" + val;
		}
	}

	/**
	 * AMapUtils gives the distance in metres. Above 1 km it is shown in km with one decimal,
	 * otherwise in metres. For example, 2500 m gives "2.5 km", while exactly 1000 m gives "1000.0
	 * m" because km must exceed 1.
	 */
	public void setDist(double lat, double lng) {
		LatLng latLng = new LatLng(lat, lng);
		LatLng itemLatLng = buildLatLng();
		if (itemLatLng != null) {
			float distance = AMapUtils.calculateLineDistance(latLng, itemLatLng);
			float km = distance / 1000.0f;
			if (km > 1) 
				this.dist = String.format("%.1f km", km);
			else
				this.dist = String.format("%.1f m", distance);
		} else
			this.dist = "距离千山万水";
	}
	
	public String getDist() {
		return this.dist;
	}
	
	public void setAddress(String val) {
		this.address = val;
	}
	
	public String getAddress() {
		return this.address;
	}
	
	public void setLatitude(double val) {
		this.lat = val;
	}
	
	public double getLatitude() {
		return this.lat;
	}
	
	public void setLongitude(double val) {
		this.lng = val;
	}

	public double getLongitude() {
		return this.lng;
	}

	/**
	 * Both builders create a new object from the current lat/lng on each call.
	 */
	public LatLng buildLatLng() {
		return new LatLng(this.lat, this.lng);
	}

	public LatLonPoint buildLatLonPoint() {
		return new LatLonPoint(this.lat, this.lng);
	}

	/**
	 * The token is stored in the travel field; there is no separate token field.
	 */
	public void setToken(String val) {
		this.travel = val;
	}
	
	public String getToken() {
		return this.travel;
	}

	public void setTags(ArrayList<TagItem> val) {
		this.tags = val;
	}

	public void setTags(JSONArray data) {

	}

	public ArrayList<TagItem> getTags() {
		return this.tags;
	}

	public void setLocation(String val) {
		this.location = val;
	}

	public String getLocation() {
		return this.location;
	}

	public void setNick(String val) {
		this.nick = val;
	}

	public String getNick() {
		return this.nick;
	}
	
	public int getUpped() {
		return upped;
	}

	public void setUpped(int upped) {
		this.upped = upped;
	}
}
