package de.lorvenix.portal.dto;

import java.io.Serializable;

/**
 * An app the server offers to the app switcher.
 */
public class ProjectMetadata implements Serializable {

    /**
     * The id the app switcher restarts the app as, e.g. "u" in AdminTest.
     */
    private String appId;
    private String name;
    private String iconUrl;

    public String getAppId() {
        return appId;
    }

    public String getName() {
        return name;
    }

    public String getIconUrl() {
        return iconUrl;
    }
}
