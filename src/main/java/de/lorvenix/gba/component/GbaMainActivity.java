package de.lorvenix.gba.component;

import de.lorvenix.gba.navigation.NavigationItem;

import java.util.List;

/**
 * The main screen as components and the app switch see it.
 */
public interface GbaMainActivity {

    List<NavigationItem> getNavigationItems();

    /**
     * Called by the app switch before the splash screen starts again.
     */
    void resetMenuIndexAndKillYourself();
}
