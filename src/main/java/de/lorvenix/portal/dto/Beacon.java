package de.lorvenix.portal.dto;

import java.io.Serializable;

/**
 * An iBeacon of the app (UUID, major, minor) with the proximity ("immediate", "near", "far") within
 * which it activates, and the message it shows ("clear" resets all activations).
 */
public class Beacon implements Serializable {

    private String id;
    private String name;
    private String uuid;
    /**
     * majorVersion and minorVersion are the iBeacon major and minor ids. Together with uuid they
     * make up the "UUID/major/minor" key in Beacons.
     */
    private int majorVersion;
    private int minorVersion;
    private boolean enabled;
    /**
     * One of "immediate", "near" or "far". The tests treat these as within 0.2 m, 3 m and 20 m.
     */
    private String proximity;
    private String message;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getUuid() {
        return uuid;
    }

    public int getMajorVersion() {
        return majorVersion;
    }

    public int getMinorVersion() {
        return minorVersion;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getProximity() {
        return proximity;
    }

    public String getMessage() {
        return message;
    }
}
