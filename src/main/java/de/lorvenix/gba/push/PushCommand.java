package de.lorvenix.gba.push;

/**
 * A push message that is a command to the app (e.g. "CLEAR-BONUSBOOKLET") for a component.
 */
public class PushCommand {

    private String command;
    /**
     * The component the command acts on; the command names the action.
     */
    private String componentId;

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public String getComponentId() {
        return componentId;
    }

    public void setComponentId(String componentId) {
        this.componentId = componentId;
    }
}
