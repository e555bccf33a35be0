package de.lorvenix.portal.dto.component;

import de.lorvenix.portal.dto.Poi;

import java.io.Serializable;
import java.util.List;

/**
 * A map: its centre, zoom and map type, its points, and the marker names used with their legend
 * labels (paired by position).
 */
public class MapComponent implements Serializable {

    private double latitude;
    private double longitude;
    private float zoomLevel;
    /**
     * Passed on as an int code; its values are not checked here.
     */
    private int mapType;
    private boolean showUserLocation;
    private List<Poi> pois;
    /**
     * markersUsed and markerLabels pair by index (the label at i is for the marker at i), so both
     * lists need the same length.
     */
    private List<String> markersUsed;
    private List<String> markerLabels;

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public float getZoomLevel() {
        return zoomLevel;
    }

    public int getMapType() {
        return mapType;
    }

    public boolean isShowUserLocation() {
        return showUserLocation;
    }

    public List<Poi> getPois() {
        return pois;
    }

    public List<String> getMarkersUsed() {
        return markersUsed;
    }

    public List<String> getMarkerLabels() {
        return markerLabels;
    }
}
