package de.lorvenix.portal.dto.component;

import de.lorvenix.portal.dto.ListEntry;

import java.io.Serializable;
import java.util.List;

/**
 * A list of entries; selectedPoiId is set in the app when an entry is to be opened.
 */
public class ListComponent implements Serializable {

    private List<ListEntry> entries;
    /**
     * This holds a poi id, not an entry id; setting it makes the list open the entry with that
     * poiId.
     */
    private String selectedPoiId;

    public List<ListEntry> getEntries() {
        return entries;
    }

    public String getSelectedPoiId() {
        return selectedPoiId;
    }

    public void setSelectedPoiId(String selectedPoiId) {
        this.selectedPoiId = selectedPoiId;
    }
}
