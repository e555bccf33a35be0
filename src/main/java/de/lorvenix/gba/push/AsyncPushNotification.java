package de.lorvenix.gba.push;

import android.app.PendingIntent;

import java.net.URL;

/**
 * A push message whose image must be fetched before it is shown.
 */
public class AsyncPushNotification {

    public String message;
    public boolean playSound;
    /**
     * These fields are the same inputs that showNotification takes.
     */
    public URL imageURL;
    public PendingIntent pIntent;
    public String soundId;
}
