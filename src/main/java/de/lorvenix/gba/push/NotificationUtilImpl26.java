package de.lorvenix.gba.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import de.lorvenix.gba.GbaApplication;

/**
 * From Android 8 a notification needs a channel, and the channel decides on sound: one channel
 * with the default sound, one silent.
 */
public class NotificationUtilImpl26 extends NotificationUtilImpl16 {

    @Override
    protected Notification.Builder builder(GbaApplication app, boolean sound) {
        String channelId = sound ? "push" : "push_silent";
        // An existing channel keeps its sound once created, so sound and silence need two ids.
        NotificationChannel channel = new NotificationChannel(channelId, app.getAppName(), NotificationManager.IMPORTANCE_HIGH);
        if (!sound) {
            // The silent channel must have no sound set before it is created.
            channel.setSound(null, null);
        }
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        return new Notification.Builder(app, channelId);
    }
}
