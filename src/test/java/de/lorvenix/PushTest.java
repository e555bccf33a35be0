/*
 * Feeds push messages straight into the FCM listener service and checks what follows:
 * notifications posted through NotificationManager, values written to Paper books, the main screen
 * the notification opens, and data the local test server received. receive turns alternating key
 * and value strings into the message's data map. notifications reads back every notification the
 * service posted.
 */
package de.lorvenix;

import static de.lorvenix.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.google.firebase.messaging.RemoteMessage;

import de.lorvenix.gba.GbaApplication;
import de.lorvenix.gba.navigation.MainActivity3;

import de.tellavio.fcm.MyFcmListenerService;

import io.paperdb.Paper;

import java.io.File;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    MyFcmListenerService service;

    @Before
    public void startService() throws Exception {
        // The local server is started before each service is created; the image and token tests
        // talk to it.
        AppDriver.serve();
        service = Robolectric.buildService(MyFcmListenerService.class).create().get();
    }

    /**
     * Arguments come as key, value, key, value; an odd count makes the loop read past the end of
     * the array.
     */
    void receive(String... data) {
        RemoteMessage.Builder message = new RemoteMessage.Builder("push");
        for (int i = 0; i < data.length; i += 2) {
            message.addData(data[i], data[i + 1]);
        }
        service.onMessageReceived(message.build());
    }

    List<Notification> notifications() {
        return shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void eachMessageIsNotifiedAndOpensItsOwnComponent() throws Exception {
        // Only the first message carries a chat channel id.
        receive("appId", "t", "message", "Hallo", "componentId", "Liste", "sound", "1", "chatChannelId", "c9");
        receive("appId", "t", "message", "Später", "componentId", "Karte", "sound", "1");

        // The message text becomes the notification text, which picks the right one out of both
        // notifications.
        Notification notification = notifications().stream().filter(n -> "Hallo".equals(n.extras.getString(Notification.EXTRA_TEXT))).findFirst().get();
        assertEquals("Lorvenix", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("push", notification.getChannelId());
        // The chat channel id is stored in the pushNotificationInput book.
        assertEquals("c9", Paper.book("pushNotificationInput").read("chatChannelId"));
        // Replaying the notification's saved content intent starts the main screen on the
        // message's componentId, here Liste.
        MainActivity3 main = AppDriver.start(shadowOf(notification.contentIntent).getSavedIntent()).get();
        assertEquals("Liste", main.getTitle().toString());
    }

    @Test
    public void otherAppsRefusedMessagesAndCommandsShowNothing() throws Exception {
        MainActivity3 main = AppDriver.start();
        Paper.book("bonusbooklet").write("b7", "Stempel");
        // appId x differs from t used everywhere else, and this message shows nothing.
        receive("appId", "x", "message", "A");
        // A command whose message is CLEAR-BONUSBOOKLET removes the entry named by componentId
        // from the bonusbooklet book and posts no notification.
        receive("appId", "t", "command", "", "message", "CLEAR-BONUSBOOKLET", "componentId", "b7");
        waitFor(() -> !Paper.book("bonusbooklet").contains("b7"));
        // With push_messages_accepted false, even a message for this app is dropped, which is why
        // three messages leave zero notifications.
        Paper.book().write("push_messages_accepted", false);
        receive("appId", "t", "message", "B");
        assertEquals(0, notifications().size());

        Paper.book().write("push_messages_accepted", true);
        // This message has no sound key and lands on push_silent, while the messages with sound 1
        // in the first test used push.
        receive("appId", "t", "message", "C");
        // get(0) is this message, since nothing was posted before it.
        assertEquals("push_silent", notifications().get(0).getChannelId());
    }

    @Test
    public void anImageIsFetchedForItsNotification() throws Exception {
        // The served image must exist under the data directory's files folder before its URL is
        // sent.
        new File(AppDriver.data, "files").mkdir();
        AppDriver.image(new File(AppDriver.data, "files/p.jpg"), 64, 48);
        receive("appId", "t", "message", "Bild", "imageUrl", AppDriver.server.url() + "files/p.jpg");
        // The second URL names a file that does not exist.
        receive("appId", "t", "message", "Fehlt", "imageUrl", AppDriver.server.url() + "files/fehlt.jpg");

        waitFor(() -> notifications().size() == 2);
        for (Notification notification : notifications()) {
            String text = notification.extras.getString(Notification.EXTRA_TEXT);
            String style = notification.extras.getString(Notification.EXTRA_TEMPLATE);
            // A fetched image gives the big-picture style and a failed fetch gives big text; the
            // message text serves as the assertion message.
            assertEquals(text, "Bild".equals(text) ? Notification.BigPictureStyle.class.getName() : Notification.BigTextStyle.class.getName(), style);
        }
    }

    @Test
    public void aNewTokenReachesTheServer() {
        service.onNewToken("token-1");
        // The server keeps tokens under appId/deviceUuid, here "t/" followed by this device's id.
        waitFor(() -> "token-1".equals(AppDriver.server.pushTokens.get("t/" + GbaApplication.getInstance().getDeviceUuid())));
    }
}
