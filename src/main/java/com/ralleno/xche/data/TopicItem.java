/*
 * Topic item with a string hit count and a dateline string.
 */
package com.ralleno.xche.data;

import com.ralleno.data.BaseItem;

public class TopicItem extends BaseItem {

	private String hit = "0";
	private String dateline = null;

	public void setHit(String hit) {
		// A null value falls back to "0", so getHit never returns null.
		if (hit == null) {
			this.hit = "0";
		} else {
			this.hit = hit;
		}
	}

	public String getHit() {
		return this.hit;
	}

	public void setDateline(String line) {
		this.dateline = line;
	}

	public String getDateline() {
		return this.dateline;
	}
}
