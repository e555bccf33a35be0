package de.lorvenix.gba.component.loaders;

import android.util.Log;

import de.lorvenix.de.tellavio.api.chat.Tellavio;
import de.lorvenix.gba.GbaApplication;
import de.lorvenix.gba.event.LoadComponentEvent;
import de.lorvenix.portal.dto.DeviceInfo;

import io.paperdb.Paper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Activates components for this device: a LoadComponentEvent for ComponentActivatorResponse
 * (ref: what activates, args: its type) asks the server, keeps the device info it answers with,
 * and posts the response; success is false when the server could not be asked.
 */
public class ComponentActivator {

    public static final String TYPE_BEACON = "beacon";

    private final GbaApplication app;

    public ComponentActivator(GbaApplication app) {
        this.app = app;
    }

    public static class ComponentActivatorResponse {
        public boolean success;
        public boolean quiet;
        public boolean processed;
        /** A response made in the app (a card registration) stands for the stored device info ... */
        public DeviceInfo deviceInfo = Paper.book().read("deviceInfo");
        /** ... and for the component opened last. */
        public List<String> activatedComponents = new ArrayList<>();

        {
            activatedComponents.add(Paper.book().read("lastComponent"));
        }
    }

    public void onEventBackgroundThread(LoadComponentEvent event) {
        // Only activation events are handled here; ComponentLoader skips exactly these, so each
        // event has one handler.
        if (event.clazz != ComponentActivatorResponse.class) {
            return;
        }
        ComponentActivatorResponse response = null;
        try {
            // args.get(0) must be the type as a String. A wrong type or empty args throws here, is
            // caught, and ends as success false.
            response = Tellavio.getTellavioAPI().activate(app.getAppId(), app.getDeviceUuid(), (String) event.args.get(0), event.ref).execute().body();
        } catch (Exception e) {
            Log.e(ComponentActivator.class.getSimpleName(), "activation failed", e);
        }
        if (response == null) {
            response = new ComponentActivatorResponse();
            response.success = false;
        } else if (response.success) {
            // Kept only on success; a failed activation leaves the stored device info as it was.
            Paper.book().write("deviceInfo", response.deviceInfo);
            if (TYPE_BEACON.equals(event.args.get(0))) {
                // Records when this beacon was last activated, under its ref.
                Paper.book("beacons").write(event.ref, new Date());
            }
        }
        // Posted in every case, so a listener always gets an answer.
        app.getEventBus().post(response);
    }
}
