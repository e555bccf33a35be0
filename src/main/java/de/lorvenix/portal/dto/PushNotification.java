package de.lorvenix.portal.dto;

import java.io.Serializable;

/**
 * A push message shown while the app is open.
 */
public class PushNotification implements Serializable {

    /**
     * The text is the only content; it has no title or target.
     */
    private String message;

    public String getMessage() {
        return message;
    }
}
