package com.amap.api.services.geocoder;

/**
 * Stand-in for the AMap SDK class GeocodeResult, written here because the real SDK cannot reach
 * AMap's servers from here. The app asks for no forward geocoding, so no result is ever made.
 */
public class GeocodeResult {
}
