/*
 * Pairs the throwable from a failed component load with the ref of that component.
 */
package de.lorvenix.gba.component.loaders;

/**
 * A component could not be loaded.
 */
public class LoadComponentExceptionWrapper {

    public Throwable exception;
    public String ref;

    public LoadComponentExceptionWrapper(Throwable exception, String ref) {
        this.exception = exception;
        this.ref = ref;
    }
}
