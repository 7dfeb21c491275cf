/*
 * Puts one marker on an AMap for each PoiItem, using its title and snippet, and can take those
 * markers off again or fit the camera around all the POIs. The POI list is fixed at construction.
 * addToMap records each marker it creates, so removeFromMap removes exactly those markers and then
 * forgets them.
 */
package com.ralleno.plugin.amap;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows a list of POIs on a map: one marker each, with the POI's title and snippet.
 */
public class PoiOverlay {

	private AMap aMap;
	private List<PoiItem> pois;
	/**
	 * Calling addToMap twice without removeFromMap adds a second set of markers, and this list
	 * tracks both sets.
	 */
	private ArrayList<Marker> markers = new ArrayList<Marker>();

	public PoiOverlay(AMap aMap, List<PoiItem> pois) {
		this.aMap = aMap;
		this.pois = pois;
	}

	public void addToMap() {
		for (int i = 0; i < pois.size(); i++) {
			PoiItem poi = pois.get(i);
			MarkerOptions markerOption = new MarkerOptions();
			markerOption.position(toLatLng(poi.getLatLonPoint()));
			markerOption.title(poi.getTitle());
			markerOption.snippet(poi.getSnippet());
			markers.add(aMap.addMarker(markerOption));
		}
	}

	public void removeFromMap() {
		for (Marker marker : markers) {
			marker.remove();
		}
		markers.clear();
	}

	/**
	 * Moves the camera so that every POI is in view.
	 */
	public void zoomToSpan() {
		// With an empty list the camera is left unchanged, because there is nothing to bound.
		if (pois.size() > 0) {
			LatLngBounds.Builder builder = new LatLngBounds.Builder();
			for (PoiItem poi : pois) {
				builder.include(toLatLng(poi.getLatLonPoint()));
			}
			// The 5 is the padding in pixels kept between the bounds and the map edge.
			aMap.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 5));
		}
	}

	private static LatLng toLatLng(LatLonPoint point) {
		return new LatLng(point.getLatitude(), point.getLongitude());
	}
}
