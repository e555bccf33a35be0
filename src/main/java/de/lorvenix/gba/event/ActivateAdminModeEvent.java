/*
 * Immutable event holding a single flag, set only by the constructor, that says whether the app
 * switcher is enabled.
 */
package de.lorvenix.gba.event;

/**
 * Aktiviere Admin mode - Appswitcher einblenden
 */
public class ActivateAdminModeEvent {

    private boolean appswitcherEnabled = false; // Standardmäßig deaktiviert

    public ActivateAdminModeEvent(boolean appswitcherEnabled) {
        this.appswitcherEnabled = appswitcherEnabled;
    }

    public boolean isAppswitcherEnabled() {
        return appswitcherEnabled;
    }
}
