/*
 * Event that carries the drawer entry of the component screen that was just opened.
 */
package de.lorvenix.gba.event;

import de.lorvenix.gba.navigation.NavigationItem;

/**
 * A component screen was opened.
 */
public class NavigationItemSelectedEvent {

    public NavigationItem navigationItem;

    public NavigationItemSelectedEvent(NavigationItem navigationItem) {
        this.navigationItem = navigationItem;
    }
}
