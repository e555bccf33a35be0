/*
 * Covers beacon support from startup through ranging to activation. startWithBluetooth switches
 * the beacon_support setting on and fakes the Bluetooth LE feature, the adapter state and the
 * location permission. It then starts the app, which starts BeaconMonitoringService and keeps the
 * beacon config in the "beacons" book. Ranging tests build that service directly and feed it
 * beacons whose distance is carried in their RSSI. They then read the posted Beacon events,
 * notification 21 and the stored keys. Activations come back as ComponentActivatorResponse events
 * on the app's event bus.
 */
package de.lorvenix;

import static de.lorvenix.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.gson.Gson;

import de.lorvenix.gba.GbaApplication;
import de.lorvenix.gba.component.loaders.ComponentActivator.ComponentActivatorResponse;
import de.lorvenix.gba.ibeacon.BeaconMonitoringService;
import de.lorvenix.gba.navigation.MainActivity3;
import de.lorvenix.portal.dto.Beacon;
import de.lorvenix.portal.dto.Beacons;
import de.lorvenix.portal.dto.DeviceInfo;
import de.lorvenix.portal.dto.component.ComponentReference.ComponentState;

import io.paperdb.Paper;

import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BeaconTest {

    /**
     * Every seen beacon uses this UUID as id1; the stored config keys beacons by it in upper case
     * as "UUID/major/minor".
     */
    static final String UUID = "f7826da6-4fa2-4e98-8024-bc5b71e0893e";

    static ActivityController<MainActivity3> startWithBluetooth(boolean bluetoothLe, boolean enabled) throws Exception {
        AppDriver.serve();
        GbaApplication app = GbaApplication.getInstance();
        Paper.book("settings").write("beacon_support", true);
        // Both are set before the start, since the app checks them while starting and shows a
        // dialog when either is missing.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, bluetoothLe);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(enabled);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        return AppDriver.start(new Intent());
    }

    /** A beacon in range, its distance in metres carried by its RSSI (see the distance calculator below). */
    static org.altbeacon.beacon.Beacon seen(int minor, double metres) {
        // The RSSI is minus the distance in millimetres: seen(2, 2.5) gives -2500, and seen(9,
        // 0.004) gives -4.
        return new org.altbeacon.beacon.Beacon.Builder().setId1(UUID).setId2("1").setId3(String.valueOf(minor))
                .setRssi((int) -Math.round(metres * 1000)).build();
    }

    /** The monitoring service on the stored config, with the distances that seen() gives. */
    static BeaconMonitoringService rangingService() {
        // The static calculator inverts seen(): an RSSI of -2500 becomes 2500 / 1000 = 2.5 m.
        org.altbeacon.beacon.Beacon.setDistanceCalculator((txPower, rssi) -> -rssi / 1000);
        return Robolectric.buildService(BeaconMonitoringService.class).create().get();
    }

    static String[] notifications() {
        NotificationManager manager = (NotificationManager) GbaApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications().stream().map(n -> n.extras.getString(Notification.EXTRA_TEXT)).toArray(String[]::new);
    }

    @Test
    public void theBeaconsAreKeptAndWatched() throws Exception {
        startWithBluetooth(true, true);

        Intent service = waitFor(() -> shadowOf(GbaApplication.getInstance()).getNextStartedService());
        assertEquals(BeaconMonitoringService.class.getName(), service.getComponent().getClassName());
        Beacons config = Paper.book("beacons").read("config");
        // Major 1 with minor 2 maps to b1, so seen(2, …) is b1 throughout. The other tests use
        // minor 3 for b2, whose proximity is far.
        assertEquals("b1", config.extId2intIdMap.get(UUID.toUpperCase() + "/1/2"));
        assertEquals("Hallo", config.map.get("b1").getMessage());

        // A second start runs with the server's beacon file removed; after half a second the
        // looper is run, so that start has to get through without the file.
        new java.io.File(AppDriver.data, "t/beacons.json").delete();
        AppDriver.start(new Intent());
        Thread.sleep(500);
        waitFor(() -> true);
    }

    @Test
    public void withoutBluetoothLeOrWithBluetoothOffNothingIsWatched() throws Exception {
        startWithBluetooth(false, true);
        // Each missing condition is reported by an alert dialog with its own title; the second
        // call serves fresh data and starts again.
        assertEquals("Bluetooth LE nich verfügbar", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        startWithBluetooth(true, false);
        assertEquals("Bluetooth ist nicht eingeschaltet", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        waitFor(() -> true);
        // In neither case is the service started or a config stored.
        assertNull(shadowOf(GbaApplication.getInstance()).getNextStartedService());
        assertNull(Paper.book("beacons").read("config"));
    }

    @Test
    public void aBeaconNotificationTappedWithTheAppClosedActivatesItsComponentsOnce() throws Exception {
        ActivityController<MainActivity3> closed = startWithBluetooth(true, true);
        waitFor(() -> Paper.book("beacons").read("config"));
        // The activity is destroyed only after the config is kept, so the notification is later
        // tapped with no main screen open.
        closed.pause().stop().destroy();
        BeaconMonitoringService service = rangingService();
        // b1 at 1.0 m is within its 3 m proximity, so notification 21 is posted.
        service.didRangeBeaconsInRegion(List.of(seen(2, 1.0)), null);
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);

        // The notification's saved content intent is used as the launch intent, so the start runs
        // through the splash screen as a tap would.
        MainActivity3 opened = AppDriver.start(shadowOf(shadowOf(manager).getNotification(21).contentIntent).getSavedIntent()).get();

        // The activation makes the hidden component visible in the drawer and in the stored device
        // info, and opens its screen hidden1.
        waitFor(() -> StartTest.visibleEntries(opened).contains("Versteckt"));
        DeviceInfo stored = Paper.book().read("deviceInfo");
        assertEquals(ComponentState.VISIBLE, stored.getComponentRefByName("Versteckt").getState());
        waitFor(() -> "hidden1".equals(MainScreenTest.topOfBackStack(opened)));
        AppDriver.Recorder recorder = new AppDriver.Recorder();
        service.didRangeBeaconsInRegion(List.of(seen(2, 1.0)), null);
        waitFor(() -> true);
        // Once the beacon is activated, seeing it in range again posts no Beacon event, and only
        // the one success toast is shown.
        assertNull(recorder.last(Beacon.class));
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(opened.getString(R.string.activation_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedQuietAndProcessedActivations() throws Exception {
        MainActivity3 main = AppDriver.start();
        GbaApplication app = GbaApplication.getInstance();

        // A response with no fields set is treated as failed and shows the QR activation error
        // toast.
        app.getEventBus().post(new ComponentActivatorResponse());
        waitFor(() -> main.getString(R.string.activation_error_qr).equals(ShadowToast.getTextOfLatestToast()));
        // A quiet success opens the activated component without a toast; Gson parses this lenient,
        // unquoted JSON.
        ComponentActivatorResponse quiet = new Gson().fromJson("{success: true, quiet: true, activatedComponents: [Liste]}", ComponentActivatorResponse.class);
        app.getEventBus().post(quiet);
        waitFor(() -> "list1".equals(MainScreenTest.topOfBackStack(main)));
        // Posting the same response again, once it is marked processed, shows nothing more: the
        // only toast stays the error one, and the drawer keeps its five entries.
        app.getEventBus().post(quiet);
        waitFor(() -> true);

        assertTrue(quiet.processed);
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(List.of("Karte", "Foto", "Chat", "Ausweis", "Liste"), StartTest.visibleEntries(main));
    }

    @Test
    public void rangingNotifiesTheNearestBeaconWithinItsProximityOnce() throws Exception {
        startWithBluetooth(true, true);
        waitFor(() -> Paper.book("beacons").read("config"));
        BeaconMonitoringService service = rangingService();
        AppDriver.Recorder recorder = new AppDriver.Recorder();

        // b1 at 2.5 m and b2 at 1.0 m are both within their proximities, minor 4 is disabled and
        // minor 77 is unknown. So b2, the nearest, is posted, stored as candidate and notified
        // with its text "Fern" and its id in the tap intent.
        service.didRangeBeaconsInRegion(List.of(seen(2, 2.5), seen(3, 1.0), seen(4, 0.5), seen(77, 0.1)), null);

        assertEquals("b2", recorder.last(Beacon.class).getId());
        assertEquals("b2", Paper.book("beacons").read("candidate"));
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(21);
        assertEquals("Fern", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("b2", shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("beaconId"));
        // After the notifications are cleared, ranging b2 again posts none, because it is notified
        // only once.
        manager.cancelAll();
        service.didRangeBeaconsInRegion(List.of(seen(3, 1.0)), null);
        assertEquals(0, notifications().length);
    }

    @Test
    public void rangingRules() throws Exception {
        startWithBluetooth(true, true);
        waitFor(() -> Paper.book("beacons").read("config"));
        BeaconMonitoringService service = rangingService();
        AppDriver.Recorder recorder = new AppDriver.Recorder();

        // outside their proximities (near 3 m, far 20 m, immediate 0.2 m), disabled, or unknown
        service.didRangeBeaconsInRegion(List.of(seen(2, 3.5), seen(3, 25), seen(9, 0.3), seen(4, 0.1), seen(77, 0.01)), null);
        assertNull(recorder.last(Beacon.class));
        // already activated
        Paper.book("beacons").write("b1", new Date());
        service.didRangeBeaconsInRegion(List.of(seen(2, 1.0)), null);
        assertNull(recorder.last(Beacon.class));
        // a clear beacon in range but not within 5 mm does nothing
        service.didRangeBeaconsInRegion(List.of(seen(3, 10), seen(9, 0.1)), null);
        assertNull(recorder.last(Beacon.class));
        assertEquals(0, notifications().length);
        // within 5 mm it resets the activations
        service.didRangeBeaconsInRegion(List.of(seen(3, 10)), null);
        assertEquals(1, notifications().length);
        // Minor 9 at 0.004 m is within 5 mm, which clears the notification, b1's activation date
        // and the stored config.
        service.didRangeBeaconsInRegion(List.of(seen(9, 0.004)), null);
        assertEquals(0, notifications().length);
        assertNull(Paper.book("beacons").read("b1"));
        assertNull(Paper.book("beacons").read("config"));
    }
}
