package de.lorvenix.gba.event;

/**
 * Asks for the current position; with startListener, for continuous updates too.
 */
public class RequestLocationEvent {

    /**
     * When false, only the current position is requested, without continuous updates.
     */
    public boolean startListener = false;
}
