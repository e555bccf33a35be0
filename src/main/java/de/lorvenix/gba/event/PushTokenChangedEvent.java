package de.lorvenix.gba.event;

/**
 * The push service gave this device a new token.
 */
public class PushTokenChangedEvent {

    public String token;

    /**
     * Listeners should pass the new token on for push delivery.
     */
    public PushTokenChangedEvent(String token) {
        this.token = token;
    }
}
