package de.lorvenix.gba.event;

/**
 * The camera permission was granted.
 */
public class CameraAccessGrantedEvent {
}
