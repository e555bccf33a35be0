package de.lorvenix;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import androidx.core.content.FileProvider;

import de.lorvenix.gba.GbaApplication;
import de.lorvenix.gba.component.SplashScreen;
import de.lorvenix.gba.navigation.MainActivity3;
import de.lorvenix.stub.StubServer;

import io.paperdb.Paper;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Supplier;

import org.apache.commons.io.FileUtils;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Drives the app in tests: the stub server on a copy of the test data, the start through the
 * launcher, and waiting for what the app does in the background.
 */
public final class AppDriver {

    public static File data;
    public static StubServer server;

    /**
     * Serves a fresh copy of src/test/resources/data and points the app (id "t") at it. Paper and
     * FileProvider keep their app directories for the process: this test's app gets fresh ones.
     */
    public static StubServer serve() throws Exception {
        // Both caches are static and keep the previous test's directories. Without clearing them,
        // a second serve() in the same process would read and write the old app's files.
        for (Field cache : new Field[]{Paper.class.getDeclaredField("mBookMap"), FileProvider.class.getDeclaredField("sCache")}) {
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        }
        // Only one stub server runs at a time, so the previous one is stopped.
        if (server != null) {
            server.stop();
        }
        // The data is copied so tests can delete or change files (BeaconTest deletes beacons.json)
        // without touching src/test/resources/data.
        data = Files.createTempDirectory("stubdata").toFile();
        FileUtils.copyDirectory(new File("src/test/resources/data"), data);
        server = new StubServer(data);
        // Written before the start so the splash screen connects to this server as app "t".
        Paper.book("settings").write("server_url", server.url());
        Paper.book("settings").write("app_id", "t");
        return server;
    }

    /**
     * Starts SplashScreen as the launcher (or a notification, with its intent) does and follows
     * the app to the main screen.
     */
    public static ActivityController<MainActivity3> start(Intent launch) throws Exception {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class, launch).setup().get();
        // The splash ends by starting MainActivity3, and that intent, extras included, starts the
        // main screen.
        Intent main = waitFor(() -> shadowOf(splash).getNextStartedActivity());
        return Robolectric.buildActivity(MainActivity3.class, main).setup();
    }

    public static MainActivity3 start() throws Exception {
        serve();
        return start(new Intent()).get();
    }

    /**
     * Runs the main looper until the value is there and not false; fails after 5 s.
     */
    public static <T> T waitFor(Supplier<T> value) {
        // The check runs at least once after idling, so waitFor(() -> true) just runs the pending
        // main-looper work.
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            T result = value.get();
            // Only null and Boolean.FALSE mean "not yet"; any other value, even 0 or "", counts as
            // there.
            if (result != null && !Boolean.FALSE.equals(result)) {
                return result;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            // A 10 ms pause gives background threads time to work between checks.
            LockSupport.parkNanos(10_000_000);
        }
    }

    /**
     * Records every event posted on the app's event bus from now on.
     */
    public static class Recorder {

        /**
         * A copy-on-write list lets background threads post while a test iterates.
         */
        public final List<Object> events = new CopyOnWriteArrayList<>();

        public Recorder() {
            // The recorder is never unregistered, so it records for as long as the bus lives.
            GbaApplication.getInstance().getEventBus().register(this);
        }

        public void onEvent(Object event) {
            events.add(event);
        }

        /**
         * Returns the last recorded event of that type, or null when there is none.
         */
        public <T> T last(Class<T> type) {
            T found = null;
            for (Object event : events) {
                found = type.isInstance(event) ? type.cast(event) : found;
            }
            return found;
        }
    }

    /**
     * Writes a JPEG of that size into the file.
     */
    public static File image(File file, int width, int height) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The pixels are all zero; only the size matters. 90 is the JPEG quality.
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }
}
