/*
 * Exercises the admin mode, which a long press on the drawer header icon switches on.
 * startInAdminMode serves fresh stub data, stores the preview_app setting and starts the app
 * through the splash screen. It then long-presses the header icon and runs the drawer animation,
 * so each test begins with the drawer open. The tests compare the drawer entries under both
 * settings and follow the app switcher from its list of apps, through the restart, into the chosen
 * app.
 */
package de.lorvenix;

import static de.lorvenix.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import de.lorvenix.gba.GbaApplication;
import de.lorvenix.gba.navigation.MainActivity3;

import io.paperdb.Paper;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdminTest {

    static MainActivity3 startInAdminMode(boolean previewApp) throws Exception {
        AppDriver.serve();
        // Written after serve(), which clears Paper's cached books, and before the start; with
        // true the drawer gains "App-Schalter", with false it lacks it.
        Paper.book("settings").write("preview_app", previewApp);
        MainActivity3 main = AppDriver.start(new Intent()).get();
        ((NavigationView) main.findViewById(R.id.navigation)).getHeaderView(0).findViewById(R.id.navigationHeaderIcon).performLongClick();
        MainScreenTest.runDrawerAnimation(main);
        return main;
    }

    @Test
    public void adminModeOpensTheDrawerWithTheAdminItems() throws Exception {
        MainActivity3 main = startInAdminMode(true);

        assertTrue(GbaApplication.getInstance().isAdminMode());
        assertTrue(((DrawerLayout) main.findViewById(R.id.drawer_layout)).isDrawerOpen(GravityCompat.START));
        assertEquals(List.of("Karte", "Foto", "Chat", "Ausweis", "Liste", "App-Schalter", "Push Nachricht"), StartTest.visibleEntries(main));
    }

    @Test
    public void aNormalAppHasNoAppSwitcher() throws Exception {
        MainActivity3 main = startInAdminMode(false);

        assertEquals(List.of("Karte", "Foto", "Chat", "Ausweis", "Liste", "Push Nachricht"), StartTest.visibleEntries(main));
    }

    @Test
    public void theAppSwitcherRestartsTheAppAsTheChosenApp() throws Exception {
        MainActivity3 main = startInAdminMode(true);
        // Selecting menu item 8 puts a ListView of the available apps into the content frame.
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.navigation)).getMenu().findItem(8));
        MainScreenTest.runDrawerAnimation(main);
        ListView apps = (ListView) main.getFragmentManager().findFragmentById(R.id.content_frame).getView();
        // The adapter is filled in the background, so the looper runs until both apps from the
        // stub data are in it.
        waitFor(() -> apps.getAdapter() != null && apps.getAdapter().getCount() == 2);

        shadowOf(apps).performItemClick(1);
        // Choosing an app finishes this activity and starts the splash screen again; that intent
        // is then driven through AppDriver.start like a launch.
        Intent splash = waitFor(() -> shadowOf(main.getApplication()).getNextStartedActivity());
        assertTrue(main.isFinishing());
        MainActivity3 switched = AppDriver.start(splash).get();

        GbaApplication app = GbaApplication.getInstance();
        assertEquals("u", app.getAppId());
        assertEquals(AppDriver.server.url() + "files/u.png", app.getAppIconUrl());
        assertEquals("Andere App", ((TextView) ((NavigationView) switched.findViewById(R.id.navigation)).getHeaderView(0).findViewById(R.id.appname)).getText());
        assertEquals(List.of("U-Liste", "App-Schalter", "Push Nachricht"), StartTest.visibleEntries(switched));
        // The switched app has id "u", its icon served from the stub server's files and its own
        // entries, and starts at drawer position 0.
        assertEquals(0, (int) Paper.book().read("lastPos"));
    }
}
