package de.lorvenix.gba.utils;

/**
 * Opens the entry of a list component that belongs to a point of interest.
 */
public class OpenListDetailEvent {

    public String listComponentId;
    public String poiId;

    /**
     * ComponentLoader reads poiId when this object is placed in a LoadComponentEvent's args.
     */
    public OpenListDetailEvent(String listComponentId, String poiId) {
        this.listComponentId = listComponentId;
        this.poiId = poiId;
    }
}
