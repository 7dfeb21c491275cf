/*
 * Plain holder for a user's profile and session values, each set and read through its own accessor
 * with no checks or conversion; each instance field starts as null or 0.
 */
package com.ralleno.xche.data;

import com.ralleno.data.BaseItem;

public class UserItem extends BaseItem
{
	public UserItem()
	{
		
	}
	private static final long serialVersionUID = 1L;
	private String mobile = null;
	private String uname = null;
	private String identity = null;
	private String nick = null;
	private String company = null;
	private String keyToken = null;
	private String credit = null;
	private String face = null;
	private String keyUser = null;
	private String note = null;
	/**
	 * The array is stored and returned as is, so callers share it with this object.
	 */
	private byte[] icon = null;
	/**
	 * Stored as a raw int with no range enforced.
	 */
	private int sex = 0;
	private long dateline = 0;
	public void setMobile(String val)
	{
		mobile = val;
	}
	public String getMobile()
	{
		return mobile;
	}
	public void setUserKey(String val)
	{
		keyUser = val;
	}
	public String getUserKey()
	{
		return keyUser;
	}
	public void setCredit(String val)
	{
		credit = val;
	}
	public String getCredit()
	{
		return credit;
	}
	public void setToken(String val)
	{
		keyToken = val;
	}
	public String getToken()
	{
		return keyToken;
	}
	public void setFace(String val)
	{
		face = val;
	}
	public String getFace()
	{
		return face;
	}
	public void setRealName(String val)
	{
		uname = val;
	}
	public String getRealName()
	{
		return uname;
	}
	public void setNickName(String val)
	{
		nick = val;
	}
	public String getNickName()
	{
		return nick;
	}
	public void setIdentity(String val)
	{
		identity = val;
	}
	public String getIdentity()
	{
		return identity;
	}
	public void setCompany(String val)
	{
		company = val;
	}
	public String getCompany()
	{
		return company;
	}
	public void setIcon(byte[] val)
	{
		icon = val;
	}
	public byte[] getIcon()
	{
		return icon;
	}
	/**
	 * Overrides BaseItem's note accessors so the note is kept in this class's own field.
	 */
	@Override
	public void  setNote(String val)
	{
		note = val;
	}
	@Override
	public String getNote()
	{
		return note;
	}
	public void setSex(int val)
	{
		sex = val;
	}
	public int getSex()
	{
		return sex;
	}
	public void setDateline(long val)
	{
		dateline = val;
	}
	public long getDateline()
	{
		return dateline;
	}
}
