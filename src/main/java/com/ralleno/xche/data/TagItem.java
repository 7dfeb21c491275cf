/*
 * Tag data item whose hit count is a string defaulting to "0".
 */
package com.ralleno.xche.data;

import com.ralleno.data.BaseItem;

public class TagItem extends BaseItem {
	
	private String hits = "0";

	public void setHits(String val) {
		this.hits = val;
	}
	
	public String getHits() {
		return this.hits;
	}
}
