package de.lorvenix.gba.event;

/**
 * Opens the component with this name.
 */
public class SelectComponentEvent {

    public String componentId;

    public SelectComponentEvent(String componentId) {
        // The component is opened by this name, not by its ref.
        this.componentId = componentId;
    }
}
