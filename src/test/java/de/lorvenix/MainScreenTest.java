/*
 * Tests MainActivity3, the main screen. It checks the drawer entries and colours the served spec
 * gives, and what tapping an entry or posting a SelectComponentEvent opens. It also covers the
 * back key, the restart that follows leaving the app, list details, the progress dialog, push
 * toasts and activity results. Screens are identified by the name of the top back-stack entry,
 * such as "list1". topOfBackStack and runDrawerAnimation are shared with the other tests.
 */
package de.lorvenix;

import static de.lorvenix.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import de.lorvenix.gba.GbaApplication;
import de.lorvenix.gba.activities.ListDetailActivity;
import de.lorvenix.gba.component.ListFragment;
import de.lorvenix.gba.event.LoadComponentEvent;
import de.lorvenix.gba.event.ResumeEvent;
import de.lorvenix.gba.event.SelectComponentEvent;
import de.lorvenix.gba.navigation.MainActivity3;
import de.lorvenix.gba.utils.OpenListDetailEvent;
import de.lorvenix.gba.utils.ShowIntermediateProgressEvent;
import de.lorvenix.portal.dto.PushNotification;
import de.lorvenix.portal.dto.component.ListComponent;

import com.google.gson.Gson;

import io.paperdb.Paper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Reads the last back-stack entry, so at least one must exist; the entry names are component
     * ids such as "map1" or "list1".
     */
    static String topOfBackStack(MainActivity3 main) {
        FragmentManager fm = main.getFragmentManager();
        return fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1).getName();
    }

    /** Lets the drawer's animation run: it moves on each drawn frame. */
    static void runDrawerAnimation(MainActivity3 main) {
        // 40 frames of 20 ms let 800 ms of looper time pass, and each frame is followed by a draw
        // of the decor view into a 1×1 bitmap.
        for (int frame = 0; frame < 40; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            main.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
        }
    }

    @Test
    public void anAdminDeviceSeesDraftsAndTheColoursComeFromTheSpec() throws Exception {
        AppDriver.serve();
        File device = new File(AppDriver.data, "t/device.json");
        // String.replace changes every "{" in device.json, so each JSON object in it gains
        // "adminDevice": true before the app reads it.
        FileUtils.write(device, FileUtils.readFileToString(device, StandardCharsets.UTF_8).replace("{", "{\"adminDevice\": true, "), StandardCharsets.UTF_8);
        MainActivity3 main = AppDriver.start(new Intent()).get();

        // An admin device also sees the draft entry "Entwurf", and the toolbar and drawer take the
        // colours #112233 and rgb(10, 20, 30).
        assertEquals(List.of("Karte", "Foto", "Chat", "Ausweis", "Liste", "Entwurf"), StartTest.visibleEntries(main));
        assertEquals(Color.parseColor("#112233"), ((ColorDrawable) main.findViewById(R.id.toolbar).getBackground()).getColor());
        assertEquals(Color.rgb(10, 20, 30), ((ColorDrawable) main.findViewById(R.id.navigation).getBackground()).getColor());
    }

    @Test
    public void tappingAnEntryClosesTheDrawerAndOpensItsScreen() throws Exception {
        MainActivity3 main = AppDriver.start();
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);

        // Selecting item 4 opens list1 and stores position 4 and the name "Liste" as the last
        // selection; the drawer closes once its animation has run.
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.navigation)).getMenu().findItem(4));
        runDrawerAnimation(main);

        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertEquals(ListFragment.class, main.getFragmentManager().findFragmentById(R.id.content_frame).getClass());
        assertEquals("list1", topOfBackStack(main));
        assertEquals("Liste", main.getTitle().toString());
        assertEquals(4, (int) Paper.book().read("lastPos"));
        assertEquals("Liste", Paper.book().read("lastComponent"));
    }

    @Test
    public void aComponentIsSelectedByNameNowOrOnTheNextResume() throws Exception {
        AppDriver.serve();
        ActivityController<MainActivity3> controller = AppDriver.start(new Intent());
        MainActivity3 main = controller.get();
        GbaApplication app = GbaApplication.getInstance();

        // An unknown name changes nothing, so the start screen map1 stays on top.
        app.getEventBus().post(new SelectComponentEvent("Nichts"));
        waitFor(() -> true);
        assertEquals("map1", topOfBackStack(main));
        app.getEventBus().post(new SelectComponentEvent("Liste"));
        waitFor(() -> "list1".equals(topOfBackStack(main)));

        // A component id returned with request code 5 is selected on the next resume, which
        // pause().resume() brings about.
        main.onActivityResult(5, Activity.RESULT_OK, new Intent().putExtra("componentId", "Chat"));
        controller.pause().resume();
        waitFor(() -> "chat1".equals(topOfBackStack(main)));
    }

    @Test
    public void backClosesTheDrawerThenPopsThenLeavesForARestartThatReloads() throws Exception {
        MainActivity3 main = AppDriver.start();
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        GbaApplication.getInstance().getEventBus().post(new SelectComponentEvent("Liste"));
        waitFor(() -> "list1".equals(topOfBackStack(main)));
        drawer.openDrawer(GravityCompat.START, false);

        // The first back closes the open drawer and keeps list1, and the second returns to the
        // "Karte" screen. The third finishes the activity and marks the app for restart.
        main.onBackPressed();
        runDrawerAnimation(main);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertEquals("list1", topOfBackStack(main));
        main.onBackPressed();
        waitFor(() -> "Karte".equals(main.getTitle().toString()));
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
        assertTrue(GbaApplication.getInstance().isRestart());

        AppDriver.Recorder recorder = new AppDriver.Recorder();
        // The server's list1 data is emptied before the restart, so the empty entries later show
        // that the restart reloaded it.
        FileUtils.write(new File(AppDriver.data, "components/list1.json"), "{\"entries\": []}", StandardCharsets.UTF_8);
        AppDriver.start(new Intent());
        assertNotNull(recorder.last(ResumeEvent.class));
        // The restart posts a ResumeEvent and sets the dirty flag up1. Once s3Listing and barcodes
        // are loaded into the "components" book, the restart flag is cleared.
        assertTrue(Paper.book("dirtyFlags").read("up1"));
        waitFor(() -> Paper.book("components").read("s3Listing") != null && Paper.book("components").read("barcodes") != null);
        assertFalse(GbaApplication.getInstance().isRestart());

        GbaApplication.getInstance().getEventBus().post(new LoadComponentEvent(ListComponent.class, "list1"));
        // Loading list1 again posts a ListComponent with no entries, matching the content now
        // served.
        assertEquals(0, waitFor(() -> recorder.last(ListComponent.class)).getEntries().size());
    }

    @Test
    public void aListEntryOfAPointOpensItsDetailScreen() throws Exception {
        MainActivity3 main = AppDriver.start();

        GbaApplication.getInstance().getEventBus().post(new OpenListDetailEvent("list1", "p2"));
        // Opening point p2 of list1 starts ListDetailActivity; its title is "Zwei", and no second
        // activity is started.
        Intent detail = waitFor(() -> shadowOf(main).getNextStartedActivity());

        assertEquals(ListDetailActivity.class.getName(), detail.getComponent().getClassName());
        ListDetailActivity screen = Robolectric.buildActivity(ListDetailActivity.class, detail).setup().get();
        assertEquals("Zwei", screen.getTitle().toString());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void progressPushMessagesAndResumeResults() throws Exception {
        MainActivity3 main = AppDriver.start();
        GbaApplication app = GbaApplication.getInstance();
        AppDriver.Recorder recorder = new AppDriver.Recorder();

        app.getEventBus().post(new ShowIntermediateProgressEvent());
        // Each ShowIntermediateProgressEvent toggles the dialog: the first shows it, and the
        // second hides it.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        app.getEventBus().post(new ShowIntermediateProgressEvent());
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());

        // A push notification posted on the bus is shown as a toast with its message.
        app.getEventBus().post(new Gson().fromJson("{\"message\": \"Neuigkeit\"}", PushNotification.class));
        waitFor(() -> "Neuigkeit".equals(ShadowToast.getTextOfLatestToast()));

        // Results for request codes 157 and 1812 each post one ResumeEvent, even with no data
        // intent.
        main.onActivityResult(157, Activity.RESULT_OK, null);
        main.onActivityResult(1812, Activity.RESULT_OK, null);
        assertEquals(2, recorder.events.stream().filter(e -> e instanceof ResumeEvent).count());
    }
}
