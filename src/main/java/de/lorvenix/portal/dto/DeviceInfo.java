package de.lorvenix.portal.dto;

import de.lorvenix.portal.dto.component.ComponentReference;

import java.io.Serializable;
import java.util.List;

/**
 * What the server knows of this device: its tokens, whether it is an admin device, and the state of
 * each component for it.
 */
public class DeviceInfo implements Serializable {

    private String connectToken;
    private WebToken webToken;
    private boolean adminDevice;
    /**
     * One entry per component, holding this device's state of it.
     */
    private List<ComponentReference> components;

    public static class WebToken implements Serializable {

        private String tokenValue;

        public String getTokenValue() {
            return tokenValue;
        }
    }

    public String getConnectToken() {
        return connectToken;
    }

    public WebToken getWebToken() {
        return webToken;
    }

    public boolean isAdminDevice() {
        return adminDevice;
    }

    public List<ComponentReference> getComponents() {
        return components;
    }

    /**
     * Returns the component with that name, or null when this device has none.
     */
    public ComponentReference getComponentRefByName(String name) {
        // Throws NullPointerException when components is null, or when a component's name is null.
        for (ComponentReference ref : components) {
            // When names repeat, the first match wins.
            if (ref.getName().equals(name)) {
                return ref;
            }
        }
        return null;
    }
}
