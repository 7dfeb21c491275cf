/*
 * Album entry that turns a JSON position into a readable address through the AMap reverse
 * geocoder, and that parses a JSON object of tags. setPosition starts an asynchronous lookup with
 * this object as its listener, so position keeps its prior value until onRegeocodeSearched runs.
 * getPosition and getAddress both read that same field.
 */
package com.ralleno.xche.data;

import android.content.Context;
import android.util.Log;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.ralleno.data.BaseItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AlbumItem extends BaseItem implements 
	GeocodeSearch.OnGeocodeSearchListener {

	private int count = 0;
	private String travel = null;
	private String position = null;
	private List<TagItem> tag = new ArrayList<TagItem>();
	private LatLonPoint point = null;
	private GeocodeSearch geocoderSearch;
	
	/**
	 * The geocoder is created here and bound to this instance, so setPosition works only on
	 * objects built through this constructor.
	 */
	public AlbumItem(Context context) {
		this.geocoderSearch = new GeocodeSearch(context);
		this.geocoderSearch.setOnGeocodeSearchListener(this);
	}
	
	/**
	 * Each key of the JSON object becomes a TagItem ID, and its string value becomes the title.
	 * The list is cleared before parsing, so malformed JSON leaves it empty or holding only the
	 * tags read before the error.
	 */
	public void setTag(String data) {
		if (data != null) {
			if (this.tag.size() > 0) {
				this.tag.clear();
			}
			
			try {
				JSONObject obj = new JSONObject(data);
				Iterator<String> keys = obj.keys();
				while (keys.hasNext()) {
					TagItem item = new TagItem();
					String key = keys.next();
					item.setItemID(key);
					item.setTitle(obj.getString(key));
					this.tag.add(item);
				}
			} catch (JSONException e) {
				Log.e("Album", e.getLocalizedMessage());
			}
		}
	}
	
    public List<TagItem> getTag() {
    	return this.tag;
    }
    
	public void setTravel(String val) {
		this.travel = val;
	}
	
	public String getTravel() {
		return this.travel;
	}
	
	public void setCount(int val) {
		this.count = val;
	}
	
	public int getCount() {
		return this.count;
	}
	
	public String getPosition() {
		return this.position;
	}
	
	public void setPosition(String data) {
		if (data != null) {
			try {
				JSONObject obj = new JSONObject(data);
				double lat = 0.0f;
				double lng = 0.0f;
				// A missing lat or lng stays 0.0, so {"lat":30} queries the point (30, 0).
				if (obj.has("lat")) 
					lat = obj.getDouble("lat");
				if (obj.has("lng")) 
					lng = obj.getDouble("lng");
				
				this.point = new LatLonPoint(lat, lng);
				RegeocodeQuery query = new RegeocodeQuery(this.point, 
						50.0f, 
                        GeocodeSearch.AMAP);
				this.geocoderSearch.getFromLocationAsyn(query);
			} catch (JSONException e) {
				Log.e("Postion", e.getLocalizedMessage());
			}
		}
	}
	
	public String getAddress() {
		return this.position;
	}
	
	@Override
	public void onGeocodeSearched(GeocodeResult result, int code) {
		
	}

	@Override
	public void onRegeocodeSearched(RegeocodeResult result, int code) {
		// Only result code 1000 with a non-null formatted address updates position, which gets a
		// fixed suffix appended. Any other result keeps the old value.
		if (code == 1000) {
			if (result != null &&
					result.getRegeocodeAddress() != null &&
					result.getRegeocodeAddress().getFormatAddress() != null) {
				this.position = result.getRegeocodeAddress().getFormatAddress() + "附近";
			}
		}		
	}
}
