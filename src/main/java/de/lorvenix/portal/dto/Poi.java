package de.lorvenix.portal.dto;

import java.io.Serializable;

/**
 * A point on a map component. marker names the pin colour (e.g. "red"); a link opens in the app,
 * "ext://" links in another app, and an internal link names a list component and its entry.
 */
public class Poi implements Serializable {

    /**
     * This is the only field with a setter, so the app may change a pin's colour after loading.
     */
    private String marker;
    private String markerText;
    /**
     * latitude and longitude are plain doubles and are not range-checked here.
     */
    private double latitude;
    private double longitude;
    private String title;
    private String subtitle;
    private boolean selected;
    private String link;
    /**
     * internallink_component names the list component, and internallink_id the entry within it.
     */
    private String internallink_component;
    private String internallink_id;

    public String getMarker() {
        return marker;
    }

    public void setMarker(String marker) {
        this.marker = marker;
    }

    public String getMarkerText() {
        return markerText;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public boolean isSelected() {
        return selected;
    }

    public String getLink() {
        return link;
    }

    public String getInternallink_component() {
        return internallink_component;
    }

    public String getInternallink_id() {
        return internallink_id;
    }
}
