/*
 * Immutable pairing of project metadata with a main activity instance; both are fixed at
 * construction and only read back through the two getters.
 */
package de.lorvenix.gba.event;

import de.lorvenix.gba.component.GbaMainActivity;
import de.lorvenix.portal.dto.ProjectMetadata;

public class AppSwitchRequest {

    private ProjectMetadata metadata;
    private GbaMainActivity mainActivity;


    public AppSwitchRequest(ProjectMetadata metadata, GbaMainActivity mainActivity) {
        this.metadata = metadata;
        this.mainActivity = mainActivity;
    }

    public ProjectMetadata getMetadata() {
        return metadata;
    }


    public GbaMainActivity getMainActivity() {
        return mainActivity;
    }
}
