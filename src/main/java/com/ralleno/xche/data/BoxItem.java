/*
 * Data item carrying an int type, default 0, and an action string, default null, each through a
 * plain getter and setter.
 */
package com.ralleno.xche.data;

import com.ralleno.data.BaseItem;

public class BoxItem extends BaseItem {

	private int type = 0;
	private String action = null;
	
	public BoxItem() {
		
	}
	
	public void setAction(String val) {
		action = val;
	}
	
	public String getAction() {
		return action;
	}
	
	public void setType(int val) {
		type = val;
	}
	
	public int getType() {
		return type;
	}
}
