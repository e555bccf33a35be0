package de.lorvenix.portal.dto.component;

import java.io.Serializable;

/**
 * A component of the app as the specification lists it, and its state on this device.
 */
public class ComponentReference implements Serializable {

    /**
     * An activation sets the state to VISIBLE, as BeaconTest checks for "Versteckt".
     */
    public enum ComponentState {
        VISIBLE, INVISIBLE, DRAFT
    }

    private String name;
    /**
     * ref names the content to load (e.g. "barcodes"), while name is what getComponentRefByName
     * matches.
     */
    private String ref;
    private String title;
    private String icon;
    private ComponentType type;
    private ComponentState state;

    public String getName() {
        return name;
    }

    public String getRef() {
        return ref;
    }

    public String getTitle() {
        return title;
    }

    public String getIcon() {
        return icon;
    }

    public ComponentType getType() {
        return type;
    }

    public ComponentState getState() {
        return state;
    }
}
