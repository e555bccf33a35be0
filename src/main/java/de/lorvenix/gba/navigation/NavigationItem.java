package de.lorvenix.gba.navigation;

import android.graphics.drawable.Drawable;

import de.lorvenix.portal.dto.component.ComponentReference;

/**
 * A drawer entry: the component's ref (fragment tag and back stack name), name, icon, title,
 * position (menu id and list index) and the fragment class that shows it.
 */
public class NavigationItem {

    private String ref;
    private String name;
    private Drawable icon;
    private String title;
    private int position;
    /**
     * Null until setFragmentClazz is called.
     */
    private Class fragmentClazz;
    /**
     * Public and set after construction, unlike the other fields.
     */
    public ComponentReference.ComponentState state;
    /**
     * Starts false; only entries marked afterwards count as admin entries.
     */
    public boolean adminItem = false;

    public NavigationItem(String ref, String name, Drawable icon, String title, int position) {
        this.ref = ref;
        this.name = name;
        this.icon = icon;
        this.title = title;
        this.position = position;
    }

    public String getRef() {
        return ref;
    }

    public String getName() {
        return name;
    }

    public Drawable getIcon() {
        return icon;
    }

    public String getTitle() {
        return title;
    }

    public int getPosition() {
        return position;
    }

    public Class getFragmentClazz() {
        return fragmentClazz;
    }

    public void setFragmentClazz(Class fragmentClazz) {
        this.fragmentClazz = fragmentClazz;
    }
}
