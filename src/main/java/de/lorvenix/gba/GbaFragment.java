package de.lorvenix.gba;

import android.app.Fragment;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import de.greenrobot.event.EventBusException;

/**
 * Base of the component screens: knows the app and its component's ref, receives events while it
 * lives, and tells the main screen when it becomes active.
 */
public class GbaFragment extends Fragment implements IGbaFragment {

    protected GbaApplication application;
    protected String componentRef;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getActivity() is set during onCreate.
        application = (GbaApplication) getActivity().getApplicationContext();
        componentRef = getArguments() != null ? getArguments().getString("componentRef") : null;
        // EventBus throws when a class has no onEvent methods; catching it lets plain screens use
        // this base class.
        try {
            application.getEventBus().register(this);
        } catch (EventBusException noEventMethods) {
            // a screen without onEvent methods receives nothing
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Posts itself, so subscribers learn which screen became active.
        application.getEventBus().post(this);
    }

    @Override
    public void onDestroy() {
        application.getEventBus().unregister(this);
        super.onDestroy();
    }

    @Override
    public int getRequestedOrientation() {
        // No orientation preference by default.
        return ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    }
}
