package de.lorvenix.gba.event;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks the component loader for the component of that class with that ref; force skips the kept
 * copy. args carry what a load needs beyond the ref.
 */
public class LoadComponentEvent {

    public Class clazz;
    public String ref;
    public boolean force;
    /**
     * For example, the activation type, card data, or an OpenListDetailEvent.
     */
    public List<Object> args = new ArrayList<>();

    public LoadComponentEvent(Class clazz, String ref) {
        // Not forced, so a clean kept copy is used.
        this(clazz, ref, false);
    }

    public LoadComponentEvent(Class clazz, String ref, boolean force) {
        this.clazz = clazz;
        this.ref = ref;
        this.force = force;
    }
}
