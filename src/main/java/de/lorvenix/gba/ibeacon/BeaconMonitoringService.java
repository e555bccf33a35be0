/*
 * A sticky background service that watches for configured beacons and turns the nearest suitable
 * one into a notification and an event-bus post. onCreate loads the beacon config from the Paper
 * book "beacons"; when it has entries, the shared beacon manager is set up and a region bootstrap
 * starts monitoring. Entering the region binds the manager, which calls onBeaconServiceConnect,
 * which in turn starts ranging. Every ranging callback filters the seen beacons by config,
 * activation date, enabled state and proximity threshold, then picks the nearest. A nearby "clear"
 * beacon wipes the book; any other beacon is notified, stored as "candidate" and posted.
 */
package de.lorvenix.gba.ibeacon;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import de.lorvenix.R;
import de.lorvenix.gba.GbaApplication;
import de.lorvenix.gba.component.SplashScreen;
import de.lorvenix.portal.dto.Beacon;
import de.lorvenix.portal.dto.Beacons;

import io.paperdb.Paper;

import java.util.Collection;
import java.util.Date;

import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.powersave.BackgroundPowerSaver;
import org.altbeacon.beacon.startup.BootstrapNotifier;
import org.altbeacon.beacon.startup.RegionBootstrap;

public class BeaconMonitoringService extends Service implements BootstrapNotifier, BeaconConsumer, RangeNotifier {

    BeaconManager beaconManager;
    GbaApplication application;
    BackgroundPowerSaver backgroundPowerSaver;
    RegionBootstrap regionBootstrap;
    /**
     * All three identifiers are null, so the region matches any beacon the parser recognizes; the
     * same instance is used for both bootstrap monitoring and ranging.
     */
    Region region = new Region("currentApp", null, null, null);

    NotificationManager notificationManager;

    /**
     * Stays null when nothing is stored; beaconManager, regionBootstrap and notificationManager
     * then stay null too, and the region and ranging callbacks use them without checks.
     */
    Beacons config;

    /**
     * Created in onCreate and reset to null in onDestroy; playTone checks for null before each
     * use.
     */
    ToneGenerator toneG = null;

    @Override
    public void onCreate() {
        super.onCreate();
        // The cast requires the application class to be GbaApplication.
        this.application = (GbaApplication) getApplicationContext();
        // Tones play on the alarm stream at maximum volume.
        toneG = new ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME);
        startMonitoring();
    }


    private void startMonitoring() {
        this.config = Paper.book("beacons").read("config", null);
        // Monitoring is set up only when the config has at least one entry in map.
        if (config != null && !config.map.isEmpty()) {
            beaconManager = application.getBeaconManager();
            beaconManager.setForegroundScanPeriod(5000l);
            beaconManager.setBackgroundMode(false);
            // Clearing the parsers first means only the single layout added next is decoded.
            beaconManager.getBeaconParsers().clear();
            beaconManager.getBeaconParsers().add(new BeaconParser().
                    setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"));
            // Passing this as the BootstrapNotifier routes the region enter and exit events to
            // didEnterRegion and didExitRegion.
            regionBootstrap = new RegionBootstrap(this, region);
            backgroundPowerSaver = new BackgroundPowerSaver(this);
            notificationManager = ((NotificationManager) getSystemService(NOTIFICATION_SERVICE));
        }
    }

    @Override
    public void onDestroy() {
        // Cleared as well, so a ranging callback after destroy plays nothing.
        toneG.release();
        toneG = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null; // Nicht verwendet!
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system restarts the service after it is killed; all setup happens in onCreate.
        return START_STICKY;
    }

    @Override
    public void didEnterRegion(Region region) {
        // Binding leads to onBeaconServiceConnect, which starts ranging.
        beaconManager.bind(this);
    }

    @Override
    public void didExitRegion(Region region) {
        // Unbinding stops ranging; cancelAll also removes the beacon notification.
        beaconManager.unbind(this);
        notificationManager.cancelAll();
    }

    @Override
    public void didDetermineStateForRegion(int i, Region region) {
        // Nichts tun
    }

    @Override
    public void onBeaconServiceConnect() {
        // The notifier is registered before ranging starts, so the first results reach
        // didRangeBeaconsInRegion.
        beaconManager.setRangeNotifier(this);

        try {
            beaconManager.startRangingBeaconsInRegion(region);
        } catch (RemoteException e) {
            // On failure, ranging stays off until the region is entered again.
            Log.e("BEACON", "ranging not started", e);
        }
    }

    /**
     * Compared by reference: config.map returns the same Beacon objects on every scan, so a
     * notification is shown only when the chosen beacon changes.
     */
    Beacon lastCandidate = null;
    final String PROXIMITY_IMMEDIATE = "immediate";
    final String PROXIMITY_NEAR = "near";
    final String PROXIMITY_FAR = "far";


    @Override
    public void didRangeBeaconsInRegion(Collection<org.altbeacon.beacon.Beacon> beacons, Region region) {
        // This tone plays on every ranging callback, even when no beacon is found.
        playTone(ToneGenerator.TONE_CDMA_CONFIRM);
        double bestDistance = 500.0; // Suche nach nächstem Beacon
        Beacon candidate = null;
        for (org.altbeacon.beacon.Beacon beaconInRange : beacons) {
            // Configured keys must use this exact form: the upper-cased first id, then the second
            // and third, separated by "/".
            String extId = beaconInRange.getId1().toString().toUpperCase() + "/" + beaconInRange.getId2() + "/" + beaconInRange.getId3();
            if (!config.extId2intIdMap.containsKey(extId)) {
                Log.d("BEACON", extId + " not configured!");
                continue;
            }

            String internalId = config.extId2intIdMap.get(extId);
            // A stored date under the internal id marks the beacon as already activated, so it is
            // skipped.
            Date activatedAt = Paper.book("beacons").read(internalId, null);
            if (activatedAt != null) {
                // Bereits aktiviert ...
                Log.d("BEACON", "beacon " + extId + " schon aktiviert am " + activatedAt.toLocaleString());
                continue;
            }

            // Erkannter Beacon ist in der Konfiguration enthalten

            Beacon beaconOk = config.map.get(internalId);

            if (beaconOk.isEnabled()) {
                // Mögliches Ziel für Aktivierung gefunden!

                double distance = Math.round(beaconInRange.getDistance() * 1000.0) / 1000.0;
                Log.d("BEACON", extId + " Dist: " + distance + " m (" + beaconInRange.getDistance() + ")");
                // Interpretiere relevanz
                double distToCheck = 0;
                // Any other proximity value leaves the threshold at 0, so the beacon does not
                // qualify.
                if (PROXIMITY_IMMEDIATE.equals(beaconOk.getProximity())) {
                    distToCheck = 0.2;  // 0,2 m = 20 cm
                } else if (PROXIMITY_NEAR.equals(beaconOk.getProximity())) {
                    distToCheck = 3;  // 3 m
                } else if (PROXIMITY_FAR.equals(beaconOk.getProximity())) {
                    distToCheck = 20;  // 20 m
                }

                if (distance < distToCheck) {
                    // Besser geeignet
                    if (distance < bestDistance) {
                        // Stores the unrounded distance; later candidates compare their rounded
                        // value against it, and the clear check uses it.
                        bestDistance = beaconInRange.getDistance();
                        candidate = beaconOk;
                    }
                }
            }

        }


        if (candidate != null) {
            if ("clear".equals(candidate.getMessage())) {
                // A clear beacon acts only when it is the nearest qualifying beacon and within 5
                // mm; otherwise the scan does nothing further.
                if (bestDistance < 0.005) {
                    // Direkt am Clear-Beacon: alle Aktivierungen zurücksetzen
                    playTone(ToneGenerator.TONE_CDMA_ABBR_ALERT);

                    // This removes the whole book: the activation dates, the stored candidate and
                    // the saved config, so the next startMonitoring finds no config, while the
                    // config already in memory stays in use.
                    Paper.book("beacons").destroy();
                    notificationManager.cancelAll();
                }
            } else {
                Log.d("BEACON", "Aktiviere: " + candidate.getName() + " Dist: " + bestDistance + " m");

                if (lastCandidate != candidate) {
                    notify(candidate);
                    this.lastCandidate = candidate;
                }
                // Written on every scan in which the beacon wins, not only when it changes.
                Paper.book("beacons").write("candidate", candidate.getId());
                // While the application reports a restart, the candidate is stored but not posted.
                if (!application.isRestart()) {
                    application.getEventBus().post(candidate);
                }
            }


        }


    }

    private void playTone(int toneId) {
        // After onDestroy this does nothing.
        if (toneG != null)
            toneG.startTone(toneId, 400);
    }


    private void notify(Beacon candidate) {
        Notification.Builder builder = new Notification.Builder(this);

        // Auto-cancel removes the notification once it is tapped.
        builder.setContentTitle(application.getAppName())
                .setContentText(candidate.getMessage())
                .setAutoCancel(true)
                .setLights(Color.RED, 300, 1000)
                .setLargeIcon(application.getAppIcon())
                .setSmallIcon(R.drawable.ic_settings_input_antenna_white_48dp);

        builder.setDefaults(Notification.DEFAULT_SOUND);

        // Creates an Intent for the Activity
        Intent markerIntent = new Intent(application, SplashScreen.class);
        // Tells SplashScreen which beacon triggered the launch.
        markerIntent.putExtra("beaconId", candidate.getId());
        // Reuses an existing instance of the Activity instead of stacking a new one
        markerIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Creates the PendingIntent to launch the SplashScreen
        PendingIntent markerPendingIntent =
                PendingIntent.getActivity(application, 0, markerIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setContentIntent(markerPendingIntent);

        // The big-text style shows the full message when the notification is expanded.
        Notification.BigTextStyle bigStyle = new Notification.BigTextStyle(builder);
        bigStyle.bigText(candidate.getMessage());


        Notification notification = bigStyle.build();


        // The fixed id 21 makes each new beacon notification replace the previous one.
        notificationManager.notify(21, notification);
    }

}
