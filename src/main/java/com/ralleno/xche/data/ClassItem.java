/*
 * Item with an alias and a note. setNote and getNote are overridden to use this class's own note
 * field instead of the inherited implementation.
 */
package com.ralleno.xche.data;

import com.ralleno.data.BaseItem;

public class ClassItem extends BaseItem {

	private String alias = null;
	private String note = null;
	
	public void setAlias(String val) {
		this.alias = val;
	}
	
	public String getAlias() {
		return this.alias;
	}
	
	@Override
	public void setNote(String val) {
		this.note = val;
	}
	
	@Override
	public String getNote() {
		return this.note;
	}
}
