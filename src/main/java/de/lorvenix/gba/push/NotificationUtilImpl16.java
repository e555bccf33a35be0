package de.lorvenix.gba.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;

import de.lorvenix.R;
import de.lorvenix.gba.GbaApplication;

import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Shows a push message as a notification with the app's name; with an image URL the image is
 * fetched (call it off the main thread then) and shown big, and without one, or when it can't be
 * fetched, the message is.
 */
public class NotificationUtilImpl16 {

    /**
     * Starts at 100, so the first notification gets 101. Each one gets a new id, so earlier ones
     * are never replaced.
     */
    private static final AtomicInteger notificationIds = new AtomicInteger(100);

    public void showNotification(GbaApplication app, String message, boolean sound, String soundId, PendingIntent pIntent, URL image) {
        // Built through builder() so that NotificationUtilImpl26 can attach a channel.
        Notification.Builder builder = builder(app, sound)
                .setContentTitle(app.getAppName())
                .setContentText(message)
                .setSmallIcon(R.drawable.chat)
                .setLargeIcon(app.getAppIcon())
                .setAutoCancel(true)
                .setContentIntent(pIntent)
                .setStyle(new Notification.BigTextStyle().bigText(message));
        // From Android 8 the channel's sound decides, and this call has no effect.
        if (sound) {
            builder.setSound(sound(app, soundId));
        }
        Bitmap picture = null;
        if (image != null) {
            // The image is fetched on the calling thread. If it fails, only a log entry is made
            // and the text style stays.
            try (InputStream in = image.openStream()) {
                picture = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                Log.e(NotificationUtilImpl16.class.getSimpleName(), "push image not loaded: " + image, e);
            }
        }
        // A stream that does not decode gives null and keeps the text style.
        if (picture != null) {
            builder.setStyle(new Notification.BigPictureStyle().bigPicture(picture).setSummaryText(message));
        }
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).notify(notificationIds.incrementAndGet(), builder.build());
    }

    protected Notification.Builder builder(GbaApplication app, boolean sound) {
        return new Notification.Builder(app);
    }

    /**
     * The raw resource named by soundId, else the default notification sound.
     */
    protected Uri sound(GbaApplication app, String soundId) {
        // getIdentifier returns 0 for an unknown name; a null soundId also gives 0, so the default
        // sound is used.
        int id = soundId == null ? 0 : app.getResources().getIdentifier(soundId, "raw", app.getPackageName());
        return id == 0 ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                : Uri.parse("android.resource://" + app.getPackageName() + "/" + id);
    }
}
