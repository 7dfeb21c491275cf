/*
 * Plain data record of identity fields: an identity number, a holder name, sex, nationality,
 * address, birthday, issue date, a class code and title, a validity start and span, an archive
 * number, a barcode, a picture path and raw image bytes. Each field is exposed through a direct
 * getter and setter with no checks, so null and any int value are accepted as given.
 */
package com.ralleno.xche.data;

import com.ralleno.data.BaseItem;

public class LicenseItem extends BaseItem {
	
	private String identity = null;
	private String username = null;
	/**
	 * Defaults to 0 until set; nothing in this class gives meaning to particular values.
	 */
	private int sex = 0;
	private String nationality = null;
	private String address = null;
	private String birthday = null;
	private String issue_date = null;
	private int classes = 0;
	/**
	 * Starts as fixed placeholder text rather than null, whatever the value of classes, which
	 * starts at 0. setClassTitle(null) replaces it with null.
	 */
	private String class_title = "未填写";
	private String valid_from = null;
	private String valid_for = null;
	private String archives = null;
	private String barcode = null;
	private String picture = null;
	/**
	 * Null until setImage is called. The array is kept by reference, so getImage returns that same
	 * array and any changes to it show through.
	 */
	private byte[] image = null;
	
	public void setIdentity(String val) {
		this.identity = val;
	}
	
	public String getIdentity() {
		return this.identity;
	}
	
	public void setUserName(String val) {
		this.username = val;
	}
	
	public String getUserName() {
		return this.username;
	}
	
	public void setSex(int val) {
		this.sex = val;
	}
	
	public int getSex() {
		return this.sex;
	}
	
	public void setNationality(String val) {
		this.nationality = val;
	}
	
	public String getNationality() {
		return this.nationality;
	}
	
	public void setAddress(String val) {
		this.address = val;
	}
	
	public String getAddress() {
		return this.address;
	}
	
	public void setBirthday(String val) {
		this.birthday = val;
	}
	
	public String getBirthday() {
		return this.birthday;
	}
	
	public void setIssueDate(String val) {
		this.issue_date = val;
	}
	
	public String getIssueDate() {
		return this.issue_date;
	}
	
	public void setClasses(int val) {
		this.classes = val;
	}
	
	public int getClasses() {
		return this.classes;
	}
	
	public void setClassTitle(String val) {
		this.class_title = val;
	}
	
	public String getClassTitle() {
		return this.class_title;
	}
	
	public void setValidFrom(String val) {
		this.valid_from = val;
	}
	
	public String getValidFrom() {
		return this.valid_from;
	}
	
	public void setValidFor(String val) {
		this.valid_for = val;
	}
	
	public String getValidFor() {
		return this.valid_for;
	}
	
	public void setArchives(String val) {
		this.archives = val;
	}
	
	public String getArchives() {
		return this.archives;
	}
	
	public void setBarcode(String val) {
		this.barcode = val;
	}
	
	public String getBarcode() {
		return this.barcode;
	}
	
	public void setPicture(String val) {
		this.picture = val;
	}
	
	public String getPicture() {
		return this.picture;
	}
	
	public byte[] getImage() {
		return image;
	}

	public void setImage(byte[] image) {
		this.image = image;
	}
}
