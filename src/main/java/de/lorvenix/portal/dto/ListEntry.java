package de.lorvenix.portal.dto;

import java.io.Serializable;

/**
 * One entry of a list component; poiId ties it to a point on a map.
 */
public class ListEntry implements Serializable {

    private String id;
    /**
     * poiId is distinct from id: id names the entry, poiId the map point it belongs to.
     */
    private String poiId;
    private String title;
    private String text;

    public String getId() {
        return id;
    }

    public String getPoiId() {
        return poiId;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }
}
