package de.lorvenix.gba;

/**
 * A component screen; the main screen applies its orientation when it becomes active.
 */
public interface IGbaFragment {

    /**
     * An ActivityInfo.SCREEN_ORIENTATION_* value.
     */
    int getRequestedOrientation();
}
