/*
 * Runs three steps in sequence: load the specification, then the device info, then open the main
 * screen. Each network step moves on even when it fails, so copies stored by an earlier run serve
 * when offline. Only when either value was never stored does it show a toast and finish.
 */
package de.lorvenix.gba.component;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.ImageView;

import de.lorvenix.R;
import de.lorvenix.de.tellavio.api.chat.Tellavio;
import de.lorvenix.gba.GbaApplication;
import de.lorvenix.gba.navigation.MainActivity3;
import de.lorvenix.portal.dto.DeviceInfo;
import de.lorvenix.portal.dto.ProjectSpecification;

import io.paperdb.Paper;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Start screen (also opened by push and beacon notifications): loads the app's specification and
 * this device's info from the server, keeps them, and opens the main screen with them. Offline the
 * kept ones serve.
 */
public class SplashScreen extends Activity {

    private GbaApplication app;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageView icon = new ImageView(this);
        icon.setImageResource(R.drawable.appicon);
        setContentView(icon);
        app = (GbaApplication) getApplicationContext();
        // The specification is loaded first, and the device-info request starts only from its
        // callback, whichever way it ends.
        Tellavio.getTellavioAPI().loadProjectSpecification(app.getAppId()).enqueue(new Callback<ProjectSpecification>() {
            @Override
            public void onResponse(Call<ProjectSpecification> call, Response<ProjectSpecification> response) {
                if (response.body() != null) {
                    // An error response has a null body, so the previously stored copy stays in
                    // place.
                    Paper.book("global").write(ProjectSpecification.class.getSimpleName(), response.body());
                }
                loadDeviceInfo();
            }

            @Override
            public void onFailure(Call<ProjectSpecification> call, Throwable t) {
                loadDeviceInfo();
            }
        });
    }

    private void loadDeviceInfo() {
        Tellavio.getTellavioAPI().loadDeviceInfo(app.getAppId(), app.getDeviceUuid()).enqueue(new Callback<DeviceInfo>() {
            @Override
            public void onResponse(Call<DeviceInfo> call, Response<DeviceInfo> response) {
                if (response.body() != null) {
                    // Device info goes to Paper's default book, while the specification lives in
                    // the "global" book.
                    Paper.book().write("deviceInfo", response.body());
                }
                openMainScreen();
            }

            @Override
            public void onFailure(Call<DeviceInfo> call, Throwable t) {
                openMainScreen();
            }
        });
    }

    private void openMainScreen() {
        // Both values are read back from storage, not taken from the responses, so fresh and
        // stored copies follow the same path.
        ProjectSpecification spec = Paper.book("global").read(ProjectSpecification.class.getSimpleName());
        DeviceInfo deviceInfo = Paper.book().read("deviceInfo");
        if (spec == null || deviceInfo == null) {
            app.showToast(this, "Keine Verbindung zum Server. Bitte versuchen Sie es später noch einmal.", Gravity.CENTER);
            finish();
            return;
        }
        Intent intent = new Intent(this, MainActivity3.class);
        intent.putExtra("projectSpec", spec);
        intent.putExtra("deviceConfig", deviceInfo);
        // Without a "componentId" extra this puts null, and no component is preselected by the
        // splash.
        intent.putExtra("selectedComponentId", getIntent().getStringExtra("componentId"));
        // The beacon id is forwarded only when a beacon notification supplied one.
        if (getIntent().hasExtra("beaconId")) {
            intent.putExtra("beaconId", getIntent().getStringExtra("beaconId"));
        }
        startActivity(intent);
        // Finishing removes the splash from the back stack.
        finish();
    }
}
