/*
 * Holds one recorded trip and converts its lists to and from JSON strings for storage. The trip
 * data covers trace locations, route points, per-point times and speeds, start and end points,
 * pictures and summary values. Most lists have a setter that takes a parsed list, one that takes
 * JSON text, and a get...JSON method that writes the same shape, so output of getLocationsJSON,
 * getPointsJSON and getPictureJSON can be read back by the string setters. Setters that take a
 * List keep the caller's list itself, so later changes on either side are shared. getDuration and
 * getDistanceValue build display strings from the numeric time and distance fields.
 */
package com.ralleno.xche.data;

import android.util.Log;

import com.amap.api.maps.model.LatLng;
import com.amap.api.trace.TraceLocation;
import com.ralleno.data.BaseItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TravelItem extends BaseItem {
	public TravelItem()
	{
	}
	private String dateline = null;
	private String points = null;
	private String maxSpeed = null;
	private String meanSpeed = null;
	private String pointStart = null;
	private PointItem poiStart = null;
	private String pointEnd = null;
	private PointItem poiEnd = null;
	private long startTime = 0;
	private long endTime = 0;
	private double distance = 0.0;
    /**
     * Filled one entry at a time by putLocation, replaced whole by setLocations(List), or rebuilt
     * by parsing in setLocations(String).
     */
    private List<TraceLocation> dataLocations = new ArrayList<TraceLocation>();
	private List<LatLng> dataPoints = new ArrayList<LatLng>();
	private List<Float> dataSpeeds = new ArrayList<Float>();
	private List<Long> dataTimes = new ArrayList<Long>();
	private List<PictureItem> dataPictures = new ArrayList<PictureItem>();
	/**
	 * Writes each location as an object with lat, lng, speed, bearing and time keys, in list
	 * order; these are the keys setLocations(String) reads back. An empty list gives "[]".
	 */
	public String getLocationsJSON()
    {
        if (this.dataLocations != null && this.dataLocations.size() > 0)
        {
            JSONArray data = new JSONArray();
            for (int i=0; i<this.dataLocations.size(); i++)
            {
                TraceLocation poi = this.dataLocations.get(i);
                JSONObject item = new JSONObject();
                try
                {
                    item.put("lat", poi.getLatitude());// lat
                    item.put("lng", poi.getLongitude());// lng
                    item.put("speed", poi.getSpeed());// speed
                    item.put("bearing", poi.getBearing());// bearing
                    item.put("time", poi.getTime());// time

                    data.put(i, item);
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }

            return data.toString();
        }
        return "[]";
    }
    /**
     * Null is ignored, so this path never adds a null entry.
     */
    public void putLocation(TraceLocation val)
    {
        if (val != null)
        {
            this.dataLocations.add(val);
        }
    }
    /**
     * Clears the list first, then parses an array of objects in the getLocationsJSON format. Each
     * key is optional, and a missing one leaves that field at the TraceLocation default. A null
     * string just leaves the list empty.
     */
    public void setLocations(String val)
    {
        this.dataLocations.clear();
        if (val != null)
        {
            try
            {
                JSONArray data = new JSONArray(val);
                for (int i=0; i<data.length(); i++)
                {
                    JSONObject item = data.getJSONObject(i);
                    TraceLocation point = new TraceLocation();
                    if (item.has("lat"))
                    {
                        point.setLatitude(item.getDouble("lat"));
                    }
                    if (item.has("lng"))
                    {
                        point.setLongitude(item.getDouble("lng"));
                    }
                    if (item.has("speed"))
                    {
                        // Speed and bearing are read as text and then parsed, which also accepts
                        // the plain numbers getLocationsJSON writes, since getString returns a
                        // number's text form.
                        point.setSpeed(Float.parseFloat(item.getString("speed")));
                    }
                    if (item.has("bearing"))
                    {
                        point.setBearing(Float.parseFloat(item.getString("bearing")));
                    }
                    if (item.has("time"))
                    {
                        point.setTime(item.getLong("time"));
                    }
                    // The list was cleared above and gains one entry per pass, so index i equals
                    // its size and this appends in array order.
                    this.dataLocations.add(i, point);
                }
            }
            catch (JSONException e)
            {
                if (e != null)
                {
                    e.getLocalizedMessage();
                }
            }
        }
    }
    /**
     * Null clears the current list; any other list replaces it by reference.
     */
    public void setLocations(List<TraceLocation> val)
    {
        if (val == null)
        {
            this.dataLocations.clear();
        }
        else
        {
            this.dataLocations = val;
        }
    }
    public List<TraceLocation> getLocations()
    {
        return this.dataLocations;
    }
    /**
     * Same rule as setLocations(List): null clears, anything else is held by reference.
     */
    public void setDatelines(List<Long> val)
	{
		if (val == null)
		{
			dataTimes.clear();
		}
		else
		{
			dataTimes = val;
		}
	}
	public List<Long> getDatelines()
	{
		return dataTimes;
	}
	public String getSpeedsJSON()
	{
		return "[]";
	}
	public List<Float> getSpeeds()
	{
		return dataSpeeds;
	}
	public void setSpeeds(String val)
	{
		;
	}
	public void setSpeeds(List<Float> val)
	{
		if (val == null)
		{
			dataSpeeds.clear();
		}
		else
		{
			dataSpeeds = val;
		}
	}
	/**
	 * Each call replaces the start point with a new PointItem.
	 */
	public void setStartPOI(double lat,double lng)
	{
		poiStart = new PointItem(lat,lng);
	}
	public PointItem getStartPOI()
	{
		return poiStart;
	}
	/**
	 * Writes lat and lng as strings rather than numbers; with no start point set the result is
	 * "{}".
	 */
	public String getStartJSON()
	{
		if (poiStart != null)
		{
			try
			{
				JSONObject poi = new JSONObject();
				poi.put("lat", String.valueOf(poiStart.getLatitude()));
				poi.put("lng", String.valueOf(poiStart.getLongtitude()));
				return poi.toString();
			}
			catch (JSONException e)
			{
			}
		}
		return "{}";
	}
	/**
	 * Same format as getStartJSON, for the end point.
	 */
	public String getEndJSON()
	{
		if (poiEnd != null)
		{
			try
			{
				JSONObject poi = new JSONObject();
				poi.put("lat", String.valueOf(poiEnd.getLatitude()));
				poi.put("lng", String.valueOf(poiEnd.getLongtitude()));
				return poi.toString();
			}
			catch (JSONException e)
			{
			}
		}
		return "{}";
	}
	public void setEndPOI(double lat,double lng)
	{
		poiEnd = new PointItem(lat,lng);
	}
	public PointItem getEndPOI()
	{
		return poiEnd;
	}
	public void setPointStart(String val)
	{
		pointStart = val;
	}
	public String getPointStart()
	{
		return pointStart;
	}
	public void setPointEnd(String val)
	{
		pointEnd = val;
	}
	public String getPointEnd()
	{
		return pointEnd;
	}
	/**
	 * Keeps the given list by reference, dropping any pictures added before.
	 */
	public void setPictures(ArrayList<PictureItem> pic)
	{
		dataPictures = pic;
	}
	/**
	 * Parses an object keyed by picture ID whose values are [lat, lng] arrays, as written by
	 * getPictureJSON. It appends one PictureItem per key to the existing list without clearing it.
	 * A key whose value is null still yields a picture with only its ID set.
	 */
	public void setPictures(String val)
	{
		try
		{
			JSONObject items = new JSONObject(val);
			Iterator<?> keys = items.keys();
			while (keys.hasNext())
			{
				String key = (String)keys.next();
				PictureItem picture = new PictureItem();
				picture.setItemID(key);
				if (items.has(key) && !items.isNull(key))
				{
					JSONArray latlng = items.getJSONArray(key);
					picture.setLatitude(latlng.getDouble(0));
					picture.setLongitude(latlng.getDouble(1));
				}
				dataPictures.add(picture);
			}
		}
		catch (JSONException e)
		{
			Log.e("Pictures", e.getLocalizedMessage());
		}
	}
	public List<PictureItem> getPictures()
	{
		return dataPictures;
	}
	/**
	 * Builds the object that setPictures(String) reads. For example, a picture with ID a at
	 * latitude 1.5 and longitude 2.5 becomes key a mapped to [1.5,2.5]. Pictures with a null ID
	 * are left out.
	 */
	public String getPictureJSON()
	{
		if (dataPictures != null)
		{
			JSONObject items = new JSONObject();
			for (int i=0; i<dataPictures.size(); i++)
			{
				PictureItem item = dataPictures.get(i);
				try
				{
					String idPicture = item.getItemID();
					if (idPicture != null)
					{
						JSONArray location = new JSONArray();
						location.put(0,item.getLatitude());
						location.put(1,item.getLongitude());
						items.put(idPicture,location);
					}
				}
				catch (JSONException e)
				{
					Log.e("OnPictureToJSON", e.getLocalizedMessage());
				}
			}
			return items.toString();
		}
		return "[]";
	}
	public void setDateline(String val)
	{
		dateline = val;
	}
	public String getDateline()
	{
		return dateline;
	}
	/**
	 * Serializes the list from setDatelines as a JSON array of numbers; the dateline string field
	 * plays no part.
	 */
	public String getDatelineJSON()
	{
		if (dataTimes != null)
		{
			JSONArray times = new JSONArray();
			for (int i=0; i<dataTimes.size(); i++)
			{
				Long item = dataTimes.get(i);
				try
				{
					times.put(i, item);
				}
				catch (JSONException e)
				{
					Log.e("getDatelineJSON", e.getLocalizedMessage());
				}
			}
			return times.toString();
		}
		return "[]";
	}
	/**
	 * Null clears the points; any other list is held by reference.
	 */
	public void setPoints(List<LatLng> val)
	{
		if (val == null)
		{
			dataPoints.clear();
		}
		else
		{
			dataPoints = val;
		}
	}
	/**
	 * Stores the raw text in points and rebuilds dataPoints from an array of [lat, lng] pairs, the
	 * shape getPointsJSON writes. A null string sets points to null but leaves dataPoints
	 * unchanged. On a parse error, the pairs read before it stay in the list.
	 */
	public void setPoints(String val)
	{
		points = val;
		if (val != null)
		{
			if (dataPoints == null)
			{
				dataPoints = new ArrayList<LatLng>();
			}
			else
			{
				dataPoints.clear();
			}
			try
			{
				JSONArray items = new JSONArray(val);
				for (int i=0; i<items.length(); i++)
				{
					JSONArray item = items.getJSONArray(i);
					double lat = item.getDouble(0);
					double lng = item.getDouble(1);
					LatLng latlng = new LatLng(lat,lng);
					// The list starts empty here, so each pair is appended in order.
					dataPoints.add(i,latlng);
				}
			}
			catch (JSONException e)
			{
				Log.e("setPoints", e.getLocalizedMessage());
			}
		}
	}
	public List<LatLng> getPoints()
	{
		return dataPoints;
	}
	/**
	 * Rebuilds the JSON from dataPoints on each call instead of returning the stored points
	 * string, so it reflects points set through either setter.
	 */
	public String getPointsJSON()
	{
		if (dataPoints != null)
		{
			JSONArray points = new JSONArray();
			for (int i=0; i<dataPoints.size(); i++)
			{
				LatLng point = dataPoints.get(i);
				try
				{
					JSONArray item = new JSONArray();
					item.put(0, point.latitude);
					item.put(1, point.longitude);
					points.put(i, item);
				}
				catch (JSONException e)
				{
					Log.e("getPointsJSON", e.getLocalizedMessage());
				}
			}
			return points.toString();
		}
		return "[]";
	}
	/**
	 * Returns the same list object as getPoints.
	 */
	public List<LatLng> getLatLng()
	{
		return dataPoints;
	}
	public void setMaxSpeed(String val)
	{
		maxSpeed = val;
	}
	public String getMaxSpeed()
	{
		return maxSpeed;
	}
	public void setMeanSpeed(String val)
	{
		meanSpeed = val;
	}
	public String getMeanSpeed()
	{
		return meanSpeed;
	}
	public void setStartTime(long val)
	{
		startTime = val;
	}
	public long getStartTime()
	{
		return startTime;
	}
	public void setEndTime(long val)
	{
		endTime = val;
	}
	public long getEndTime()
	{
		return endTime;
	}
	/**
	 * Takes the absolute gap between endTime and startTime in milliseconds and converts it to
	 * minutes. Above 60 minutes it switches to hours, shown to one decimal place. For example, a
	 * gap of 5,400,000 ms is 90 minutes, giving 1.5 with the hour label, while exactly 60 minutes
	 * stays 60.0 with the minute label.
	 */
	public String getDuration()
	{
		long diff = endTime - startTime;
		double duration = (double)diff / (60.0 * 1000.0);
		if (duration < 0.0)
		{
			duration *= -1.0;
		}
		String fmt = "%.1f";
		if (duration > 60.0)
		{
			duration /= 60.0;
			fmt += " 小时";
		}
		else
		{
			fmt += " 分钟";
		}
		return String.format(fmt,duration);
	}
	public void setDistance(double val)
	{
		distance = val;
	}
	/**
	 * Divides distance by 1000 and formats it to one decimal, so 12345.0 gives "12.3".
	 */
	public String getDistanceValue()
	{
		double dist = distance / 1000.0;
		return String.format("%.1f", dist);
	}
	public double getDistance()
	{
		return distance;
	}
}
