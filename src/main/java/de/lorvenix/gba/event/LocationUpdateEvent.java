package de.lorvenix.gba.event;

import android.location.Location;

/**
 * A position fix of the device.
 */
public class LocationUpdateEvent {

    public Location location;

    /**
     * Posted for each fix the device reports to listeners.
     */
    public LocationUpdateEvent(Location location) {
        this.location = location;
    }
}
