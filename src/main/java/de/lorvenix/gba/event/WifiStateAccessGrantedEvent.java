package de.lorvenix.gba.event;

/**
 * The wifi state permission was granted.
 */
public class WifiStateAccessGrantedEvent {
}
