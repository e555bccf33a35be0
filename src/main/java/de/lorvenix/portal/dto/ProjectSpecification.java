package de.lorvenix.portal.dto;

import de.lorvenix.portal.dto.component.ComponentReference;

import java.io.Serializable;
import java.util.List;

/**
 * The app as the server specifies it: its name (the app id), its colours and its components in
 * menu order.
 */
public class ProjectSpecification implements Serializable {

    /**
     * This name doubles as the app id.
     */
    private String name;
    private AppColor appColor;
    /**
     * The list order is the drawer's order, so reordering the list reorders the menu.
     */
    private List<ComponentReference> components;

    public String getName() {
        return name;
    }

    public AppColor getAppColor() {
        return appColor;
    }

    public List<ComponentReference> getComponents() {
        return components;
    }
}
