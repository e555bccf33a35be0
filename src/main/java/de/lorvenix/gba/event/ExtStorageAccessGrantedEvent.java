package de.lorvenix.gba.event;

/**
 * The storage permission was granted.
 */
public class ExtStorageAccessGrantedEvent {
}
