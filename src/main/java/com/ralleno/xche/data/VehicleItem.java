/*
 * Plain holder for a vehicle record made up of a plate, a numeric type and many text fields, each
 * with its own accessor and no checks. The plate can be set directly, or built by
 * setPlate(JSONObject), which maps the object's keys onto a new PlateItem. Each instance field
 * starts as null or 0.
 */
package com.ralleno.xche.data;

import android.util.Log;

import com.ralleno.data.BaseItem;

import org.json.JSONException;
import org.json.JSONObject;

public class VehicleItem extends BaseItem
{
	public VehicleItem()
	{
		
	}
	private PlateItem plate = null;
	private int type = 0;
	private String owner = null;
	private String address = null;
	private String use_character = null;
	private String mode = null;
	private String vin = null;
	private String engine = null;
	private String dateRegister = null;
	private String dateIssue = null;
	private String archives = null;
	private String person = null;
	private String massTotal = null;
	private String massEquipment = null;
	private String massApproved = null;
	private String massTraction = null;
	private String overall_dimension = null;
	private String picture = null;
	private String note = null;
	private String expire = null;
	/**
	 * Replaces the plate with a new PlateItem even when the object has none of the expected keys,
	 * and copies only the keys present. Keys map as follows: id to setItemID, province to
	 * setProvinceID, letter to setLetterID, code to setCode, letter_val to setLetter, province_val
	 * to setProvince and plate to setString.
	 */
	public void setPlate(JSONObject val)
	{
		plate = new PlateItem();
		try
		{
			if (val.has("id"))
			{
				plate.setItemID(val.getString("id"));
			}
			if (val.has("province"))
			{
				plate.setProvinceID(val.getString("province"));
			}
			if (val.has("letter"))
			{
				plate.setLetterID(val.getString("letter"));
			}
			if (val.has("code"))
			{
				plate.setCode(val.getString("code"));
			}
			if (val.has("letter_val"))
			{
				plate.setLetter(val.getString("letter_val"));
			}
			if (val.has("province_val"))
			{
				plate.setProvince(val.getString("province_val"));
			}
			if (val.has("plate"))
			{
				plate.setString(val.getString("plate"));
			}
		}
		catch (JSONException e)
		{
			// If reading a value throws, the error is logged and the plate keeps only the fields
			// copied before it.
			Log.e("PlateItem",e.getLocalizedMessage());
		}
	}
	/**
	 * Stores the given plate as is, null included.
	 */
	public void setPlate(PlateItem val)
	{
		plate = val;
	}
	public PlateItem getPlate()
	{
		return plate;
	}
	public void setType(int val)
	{
		type = val;
	}
	public int getType()
	{
		return type;
	}
	public void setOwner(String val)
	{
		owner = val;
	}
	public String getOwner()
	{
		return owner;
	}
	public void setAddress(String val)
	{
		address = val;
	}
	public String getAddress()
	{
		return address;
	}
	public void setUseCharacter(String val)
	{
		use_character = val;
	}
	public String getUseCharacter()
	{
		return use_character;
	}
	public void setMode(String val)
	{
		mode = val;
	}
	public String getMode()
	{
		return mode;
	}
	public void setVIN(String val)
	{
		vin = val;
	}
	public String getVIN()
	{
		return vin;
	}
	public void setEngine(String val)
	{
		engine = val;
	}
	public String getEngine()
	{
		return engine;
	}
	public void setRegisterDate(String val)
	{
		dateRegister = val;
	}
	public String getRegisterDate()
	{
		return dateRegister;
	}
	public void setIssueDate(String val)
	{
		dateIssue = val;
	}
	public String getIssueDate()
	{
		return dateIssue;
	}
	public void setArchives(String val)
	{
		archives = val;
	}
	public String getArchives()
	{
		return archives;
	}
	public void setPerson(String val)
	{
		person = val;
	}
	public String getPerson()
	{
		return person;
	}
	public void setTotalMass(String val)
	{
		massTotal = val;
	}
	public String getTotalMass()
	{
		return massTotal;
	}
	public void setEquipmentMass(String val)
	{
		massEquipment = val;
	}
	public String getEquipmentMass()
	{
		return massEquipment;
	}
	public void setApprovedMass(String val)
	{
		massApproved = val;
	}
	public String getApprovedMass()
	{
		return massApproved;
	}
	public void setTractionMass(String val)
	{
		massTraction = val;
	}
	public String getTractionMass()
	{
		return massTraction;
	}
	public void setOverallDimension(String val)
	{
		overall_dimension = val;
	}
	public String getOverallDimension()
	{
		return overall_dimension;
	}
	public void setPicture(String val)
	{
		picture = val;
	}
	public String getPicture()
	{
		return picture;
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
	public void setExpire(String val)
	{
		expire = val;
	}
	public String getExpire()
	{
		return expire;
	}
}
