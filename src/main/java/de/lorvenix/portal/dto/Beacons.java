package de.lorvenix.portal.dto;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The stored beacon configuration: beacons by internal id, and internal ids by
 * "UUID/major/minor".
 */
public class Beacons implements Serializable {

    public Map<String, Beacon> map = new HashMap<>();

    /**
     * The UUID part is upper case, e.g. UUID.toUpperCase() + "/1/2" maps to "b1", so a lookup must
     * upper-case the ranged UUID too.
     */
    public Map<String, String> extId2intIdMap = new HashMap<>();
}
