/*
 * Receives Firebase Cloud Messaging pushes and token updates for the app. A new token is posted on
 * the event bus, and a message is dropped unless its appId matches the app and the stored push
 * setting is not false. Messages with a command key become a PushCommand event; all others become
 * a notification whose tap opens SplashScreen. That notification is shown through an
 * AsyncPushNotification event when the image URL is valid, otherwise directly through the helper
 * for the platform version.
 */
package de.tellavio.fcm;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import de.lorvenix.gba.GbaApplication;
import de.lorvenix.gba.component.SplashScreen;
import de.lorvenix.gba.event.PushTokenChangedEvent;
import de.lorvenix.gba.push.AsyncPushNotification;
import de.lorvenix.gba.push.NotificationUtilImpl16;
import de.lorvenix.gba.push.NotificationUtilImpl26;
import de.lorvenix.gba.push.PushCommand;
import de.lorvenix.gba.utils.StringUtils;

import io.paperdb.Paper;

import java.net.URL;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class MyFcmListenerService extends FirebaseMessagingService {

    /** Each push message's tap keeps its own extras; 0 stays the beacon notification's. */
    private static final AtomicInteger requestCodes = new AtomicInteger();


    @Override
    public void onNewToken(String s) {
        GbaApplication app = (GbaApplication) getApplication();
        app.getEventBus().post(new PushTokenChangedEvent(s));
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();
        URL toImageURL = null;
        Log.d(MyFcmListenerService.class.getSimpleName(), ">> received push notification");
        GbaApplication app = (GbaApplication) getApplicationContext();
        String appIdFromPushMessage = data.get("appId");
        // A message without appId compares unequal and is dropped.
        if (!app.getAppId().equals(appIdFromPushMessage)) return;
        // Defaults to true, so pushes are shown until false has been stored.
        Boolean pushMessagesAccepted = Paper.book().read("push_messages_accepted", true);
        if (!pushMessagesAccepted) return;

        String messageText = data.get("message");
        String componentId = data.get("componentId");
        String sound = data.get("sound");
        String chatChannelId = data.get("chatChannelId");
        String imageURL = data.get("imageUrl");
        String soundId = data.get("soundId");
        // Only the key's presence matters; the command text itself is taken from the message
        // field.
        if (data.containsKey("command")) {
            PushCommand command = new PushCommand();
            command.setCommand(messageText);
            command.setComponentId(componentId);
            app.getEventBus().post(command);
        } else {
            Intent i = new Intent(getApplicationContext(), SplashScreen.class);
            if (componentId != null) i.putExtra("componentId", componentId);
            // The chat channel is written to the pushNotificationInput book instead of the Intent,
            // so a later message overwrites it whichever notification is tapped.
            if (chatChannelId != null) Paper.book("pushNotificationInput").write("chatChannelId", chatChannelId);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // incrementAndGet yields 1, 2, 3 and so on within one process, never 0, and
            // FLAG_UPDATE_CURRENT only updates a pending intent with the same request code.
            PendingIntent pIntent = PendingIntent.getActivity(getApplicationContext(), requestCodes.incrementAndGet(), i, PendingIntent.FLAG_UPDATE_CURRENT);

            // A blank or malformed URL falls through to the direct notification without an image,
            // while a valid one hands everything to the AsyncPushNotification listener and
            // returns.
            if (StringUtils.isNotBlank(imageURL)) {
                try {
                    toImageURL = new URL(imageURL);
                    AsyncPushNotification asyncPush = new AsyncPushNotification();
                    asyncPush.message = messageText;
                    asyncPush.playSound = (sound != null);
                    asyncPush.imageURL = toImageURL;
                    asyncPush.pIntent = pIntent;
                    asyncPush.soundId = soundId;
                    app.getEventBus().post(asyncPush);
                    return;
                } catch (Exception e) {
                    Log.e(MyFcmListenerService.class.getSimpleName(), e.getMessage());
                }
            }

            (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new NotificationUtilImpl26() : new NotificationUtilImpl16())
                    .showNotification(app, messageText, (sound != null), soundId, pIntent, toImageURL);
        }

    }
}
