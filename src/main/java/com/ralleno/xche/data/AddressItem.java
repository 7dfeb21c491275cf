/*
 * Holds one postal address entry on top of BaseItem: a recipient name, a mobile number, a street
 * address, a zipcode, a default flag, a district ID and a list of district names. Every field has
 * a plain getter and setter, except the district list, which can be filled from a JSON array or
 * replaced by a list the caller passes in.
 */
package com.ralleno.xche.data;

import com.ralleno.data.BaseItem;

import java.util.ArrayList;

import org.json.JSONArray;

public class AddressItem extends BaseItem {
	
	private static final long serialVersionUID = 1L;
	private String uname = null;
	private String mobile = null;
	private String address = null;
	private String zipcode = null;
	private boolean isDefault = false;
	private String idDistrict = null;
	private ArrayList<String> districts = new ArrayList<String>();
	
    public void setUName(String val) {
    	uname = val;
    }
    
    public String getUName() {
    	return uname;
    }
    
    public void setMobile(String val) {
    	mobile = val;
    }
    
    public String getMobile() {
    	return mobile;
    }
    
    public void setAddress(String val) {
    	address = val;
    }
    
    public String getAddress() {
    	return address;
    }
    
    public void setZipcode(String val) {
    	zipcode = val;
    }
    
    public String getZipcode() {
    	return zipcode;
    }
    
    public void setDefault(boolean val) {
    	isDefault = val;
    }
    
    public boolean getDefault() {
    	return isDefault;
    }
    
    public void setDistrictID(String val) {
    	idDistrict = val;
    }
    
    public String getDistrictID() {
    	return idDistrict;
    }
    
	/**
	 * Builds a fresh list rather than appending, so a second call drops the earlier names.
	 * optString reads each in-range index without throwing. A null array fails on json.length().
	 */
	public void setDistrict(JSONArray json) {
		districts = new ArrayList<String>();
		for (int i = 0; i < json.length(); i++) {
			districts.add(json.optString(i));
		}
	}
    
    /**
     * Keeps the caller's list by reference, so later changes to that list show up here.
     */
    public void setDistrict(ArrayList<String> val) {
    	districts = val;
    }
    
    public ArrayList<String> getDistrict() {
    	return districts;
    }
}
