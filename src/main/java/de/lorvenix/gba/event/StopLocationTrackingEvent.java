package de.lorvenix.gba.event;

/**
 * Location updates are no longer wanted.
 */
public class StopLocationTrackingEvent {
}
