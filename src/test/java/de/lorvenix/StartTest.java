/*
 * Starts the app and checks the main screen it lands on: the visible navigation drawer entries in
 * order, the map as content and the screen title.
 */
package de.lorvenix;

import static org.junit.Assert.assertEquals;

import android.view.Menu;

import com.google.android.material.navigation.NavigationView;

import de.lorvenix.gba.component.map.MapFragment;
import de.lorvenix.gba.navigation.MainActivity3;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Collects the titles of the drawer items that are visible, in menu order; hidden items are
     * skipped.
     */
    static List<String> visibleEntries(MainActivity3 main) {
        Menu menu = ((NavigationView) main.findViewById(R.id.navigation)).getMenu();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).isVisible()) {
                titles.add(menu.getItem(i).getTitle().toString());
            }
        }
        return titles;
    }

    @Test
    public void theLauncherEndsInTheMainScreenWithTheDrawerFromTheSpec() throws Exception {
        MainActivity3 main = AppDriver.start();

        // The list is compared in order, so each entry's position counts as well as its presence.
        assertEquals(List.of("Karte", "Foto", "Chat", "Ausweis", "Liste"), visibleEntries(main));
        assertEquals(MapFragment.class, main.getFragmentManager().findFragmentById(R.id.content_frame).getClass());
        assertEquals("Karte", main.getTitle().toString());
    }
}
