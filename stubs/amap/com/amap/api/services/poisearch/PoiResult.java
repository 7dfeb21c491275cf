package com.amap.api.services.poisearch;

import com.amap.api.services.core.PoiItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the AMap SDK class PoiResult, written here because the real SDK cannot reach AMap's
 * servers from here. One page of places found for a query.
 */
public class PoiResult {
	private final PoiSearch.Query query;
	private final ArrayList<PoiItem> pois;

	public PoiResult(PoiSearch.Query query, ArrayList<PoiItem> pois) {
		this.query = query;
		this.pois = pois;
	}

	public PoiSearch.Query getQuery() {
		return query;
	}

	public ArrayList<PoiItem> getPois() {
		return pois;
	}

	/** Other cities the keyword is found in; the search here looks in no city, so none. */
	public List<String> getSearchSuggestionCitys() {
		return new ArrayList<String>();
	}
}
