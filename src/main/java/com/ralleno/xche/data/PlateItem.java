/*
 * Licence-plate parts (province, letter and code) with their IDs, plus a combined string that
 * buildString assembles or setString sets directly.
 */
package com.ralleno.xche.data;

import com.ralleno.data.BaseItem;

public class PlateItem extends BaseItem {

	private String idProvince;
	private String strProvince;
	private String idLetter;
	private String strLetter;
	private String code;
	private String value;
	
	public PlateItem() {
		super();
	}
	
	public void setProvinceID(String val) {
		this.idProvince = val;
	}
	
	public String getProvinceID() {
		return this.idProvince;
	}
	
	public void setProvince(String val) {
		this.strProvince = val;
	}
	
	public String getProvince() {
		return this.strProvince;
	}
	
	public void setLetterID(String val) {
		this.idLetter = val;
	}
	
	public String getLetterID() {
		return this.idLetter;
	}
	
	public void setLetter(String val) {
		this.strLetter = val;
	}
	
	public String getLetter() {
		return this.strLetter;
	}

	public void setCode(String val) {
		this.code = val;
	}
	
	public String getCode() {
		return this.code;
	}
	
	public void setString(String val) {
		this.value = val;
	}
	
	public String getString() {
		return this.value;
	}

	/**
	 * Concatenates province, letter and code only when all three are non-null, and caches the
	 * result in value. For example, "A", "B" and "123" give "AB123". If any part is null, it
	 * returns null and leaves value as it was.
	 */
	public String buildString() {
		String val = "";
		if (this.strProvince != null) {
			val += this.strProvince;
			if (this.strLetter != null) {
				val += this.strLetter;
				if (this.code != null) {
					val += this.code;
					this.value = val;
					return this.value;
				}
			}
		}
		
		return null;
	}
}
