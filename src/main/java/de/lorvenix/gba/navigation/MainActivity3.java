/*
 * The concrete main activity: it builds on MainActivityBase and connects Android callbacks to the
 * app's event bus. Event-bus subscriber methods react to component activation results, location
 * requests, location stop requests, push commands and push notifications. Permission results are
 * handed to EasyPermissions, which calls the annotated grant methods, and these post matching
 * events or answer a pending WebView geolocation prompt. onActivityResult sends each returned
 * result, chosen by scanner action or request code, to the scanner subscribers, the image cropper,
 * CameraHelper, the JavaScript interface, SpecialUrlHandler or a resume event. Any other result
 * may leave a component id for the resume handling.
 */
package de.lorvenix.gba.navigation;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;
import android.view.Gravity;
import android.view.MenuItem;
import android.webkit.GeolocationPermissions;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.theartofdev.edmodo.cropper.CropImage;

import de.lorvenix.R;
import de.lorvenix.gba.WebViewJavascriptInterface;
import de.lorvenix.gba.component.ResourceUploadFragment;
import de.lorvenix.gba.component.loaders.ComponentActivator;
import de.lorvenix.gba.event.CameraAccessGrantedEvent;
import de.lorvenix.gba.event.ExtStorageAccessGrantedEvent;
import de.lorvenix.gba.event.LocationUpdateEvent;
import de.lorvenix.gba.event.RequestLocationEvent;
import de.lorvenix.gba.event.ResumeEvent;
import de.lorvenix.gba.event.SelectComponentEvent;
import de.lorvenix.gba.event.StopLocationTrackingEvent;
import de.lorvenix.gba.event.WifiStateAccessGrantedEvent;
import de.lorvenix.gba.push.PushCommand;
import de.lorvenix.gba.utils.CameraHelper;
import de.lorvenix.gba.utils.SpecialUrlHandler;
import de.lorvenix.portal.dto.PushNotification;

import io.paperdb.Paper;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

public class MainActivity3 extends MainActivityBase {


    private PendingIntent pendingLocationTrackingIntent;


    private GoogleApiClient googleApiClient;


    /**
     * Read when the location permission is granted: if a WebView callback is waiting, it is
     * answered for this origin; otherwise a RequestLocationEvent is posted. Neither field is reset
     * here.
     */
    public static GeolocationPermissions.Callback activeLocationPermissionsCallback = null;
    public static String activeLocationOrigin = null;


    private CameraHelper cameraHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Handles the camera and gallery results routed from onActivityResult.
        cameraHelper = new CameraHelper(this);
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Passes configuration changes on to the drawer toggle.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The home/up button is handled only by the drawer toggle.
            return this.mDrawerToggle.onOptionsItemSelected(item);
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Komponentenaktivierung (z.B. per QR-Scan)
     */
    @SuppressWarnings("unused")
    public void onEventMainThread(ComponentActivator.ComponentActivatorResponse event) {
        // Only a success sets processed, so an event delivered again after a successful handling
        // is ignored, while failures are handled on every delivery.
        if (event.processed == true)
            return;

        String msg = null;
        if (event.success) {
           adjustMenuVisibility(event.deviceInfo);

            event.processed = true;
            msg = getString(R.string.activation_success);
        } else {
            msg = getString(R.string.activation_error_qr);
        }
        // Bei erfolgreicher stiller Aktivierung keine Infos anzeigen
        if (!event.quiet || !event.success) {
            appContext.showToast(this, msg, Gravity.CENTER);
        }


        if (event.success) {
            // Wechsle
            String componentId = event.activatedComponents.get(0);
            appContext.getEventBus().post(new SelectComponentEvent(componentId));
        }
    }




    // Runtime permissions
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // EasyPermissions ruft die passenden @AfterPermissionGranted-Methoden auf
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }


    /**
     * EasyPermissions calls each annotated method once every permission requested under that code
     * is granted.
     */
    @AfterPermissionGranted(ResourceUploadFragment.EXT_STORAGE_PERMISSION)
    public void onExtStoragePermissionGranted() {
        appContext.getEventBus().post(new ExtStorageAccessGrantedEvent());
    }

    @AfterPermissionGranted(ResourceUploadFragment.CAMERA_PERMISSION)
    public void onCameraPermissionGranted() {
        appContext.getEventBus().post(new CameraAccessGrantedEvent());
    }

    @AfterPermissionGranted(ResourceUploadFragment.LOCATION_PERMISSION)
    public void onLocationPermissionGranted() {
        if (activeLocationPermissionsCallback != null) {
            // Grants the geolocation prompt for the stored origin and lets the WebView keep that
            // decision.
            activeLocationPermissionsCallback.invoke(activeLocationOrigin, true, true);
        } else {
            appContext.getEventBus().post(new RequestLocationEvent());
        }
    }

    /**
     * 9901 must equal the request code used when the Wi-Fi state permission was requested.
     */
    @AfterPermissionGranted(9901)
    public void onWifiStateAccessGranted() {
        appContext.getEventBus().post(new WifiStateAccessGrantedEvent());
    }

    // EventBus background threads
    public void onEventBackgroundThread(RequestLocationEvent ev) {


        // Without fine location permission the request is dropped silently; no permission is asked
        // for here.
        if (!EasyPermissions.hasPermissions(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
            return;
        }


        FusedLocationProviderClient flpc = LocationServices.getFusedLocationProviderClient(this);


        // Aktuelle Position
        flpc.getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>() {
            @Override
            public void onSuccess(Location location) {
                // GPS location received; might be null if GPS is off
                if (location != null) {
                    appContext.getEventBus().post(new LocationUpdateEvent(location));
                }
            }
        });

        // Without startListener, only that one-shot location is delivered.
        if (!ev.startListener) {
            return;
        }

        LocationRequest locationRequest = LocationRequest.create();

        // Sets the update interval to 20000 ms, which is 20 s.
        locationRequest.setInterval(20000);

        // Updates arrive on the main looper through the shared callback field, the same instance
        // that StopLocationTrackingEvent removes.
        flpc.requestLocationUpdates(locationRequest, myLocationCallback, Looper.getMainLooper());


    }


    /**
     * Kept in a field so the start and stop handlers refer to the same callback instance.
     */
    LocationCallback myLocationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            if (locationResult.getLastLocation() != null) {
                appContext.getEventBus().post(new LocationUpdateEvent(locationResult.getLastLocation()));
            }
        }

        @Override
        public void onLocationAvailability(LocationAvailability locationAvailability) {
            // Ignorieren
        }
    };


    public void onEventBackgroundThread(PushCommand command) {
        if ("CLEAR-BONUSBOOKLET".equalsIgnoreCase(command.getCommand())) {
            // Matched ignoring case; removes the entry keyed by the command's component id from
            // the "bonusbooklet" book, and other commands are ignored.
            Paper.book("bonusbooklet").delete(command.getComponentId());
        }
    }


    public void onEventBackgroundThread(StopLocationTrackingEvent ev) {
        FusedLocationProviderClient flpc = LocationServices.getFusedLocationProviderClient(this);
        // Removal works only with the same callback instance that was registered.
        flpc.removeLocationUpdates(myLocationCallback);
    }

    public void onEventMainThread(PushNotification notification) {
        this.appContext.showToast(this, notification.getMessage(), Gravity.TOP);
    }


    /**
     * Verarbeitet Ergebnisse von Scanner, Kamera, Bildauswahl und weiteren gestarteten Activities.
     *
     * @param requestCode
     * @param resultCode
     * @param intent
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The flag is reset before the result check, so canceled activities clear it too.
        appContext.setActivityStarted(false);
        // Any result other than RESULT_OK, including a cancel, is dropped.
        if (resultCode != RESULT_OK)
            return;


        // An empty string stands in for a missing intent or action, so the equals check below
        // cannot fail on null.
        String action = intent != null && intent.getAction() != null ? intent.getAction() : "";

        // The scanner is recognized by its action rather than its request code, and this check
        // runs before every request-code branch.
        if (action.equals("com.google.zxing.client.android.SCAN")) {


            // Passing IntentIntegrator.REQUEST_CODE instead of requestCode makes the parse accept
            // the result whatever code it was started with.
            IntentResult result = IntentIntegrator.parseActivityResult(IntentIntegrator.REQUEST_CODE, resultCode, intent);
            // Content from  scanner
            appContext.getEventBus().post(result);

        } else if (requestCode == CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE) { // Pick image

            // A picked image first goes through cropping; that result comes back under request
            // code CROP_IMAGE_ACTIVITY_REQUEST_CODE.
            CropImage.activity(CropImage.getPickImageResultUri(this, intent))
                    .setRequestedSize(900, 900)
                    .setActivityTitle("Bild anpassen")
                    .setAllowRotation(true)
                    .start(this);

        } else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(intent);
            // The cropped image is handed on together with the application context.
            SpecialUrlHandler.processCameraResult(appContext, result);

/*
-----------------------------------------------------------
Special (Android) Resultcodes
-----------------------------------------------------------
*/
        } else if (requestCode == CameraHelper.REQUEST_CODE_CAMERA) {
            cameraHelper.processCameraResult(intent);
        } else if (requestCode == WebViewJavascriptInterface.CAMERA_RESULT) {
            // Foto über Javascript Plugin
            WebViewJavascriptInterface.instance.processCameraResult(intent);
        } else if (requestCode == WebViewJavascriptInterface.FILE_CHOOSER_RESULT) {
            // These results go to the static JavaScript interface instance.
            WebViewJavascriptInterface.instance.processFileChooserResult(intent);
        } else if (requestCode == WebViewJavascriptInterface.FILE_ATTACHMENT_PICKER_RESULT) {
            WebViewJavascriptInterface.instance.processAttachmentPickerResult(intent);
        } else if (requestCode == 8112) {
            // 8112 goes to the single-argument overload of SpecialUrlHandler.processCameraResult.
            SpecialUrlHandler.processCameraResult(intent);
        } else if (requestCode == CameraHelper.REQUEST_CODE_GALLERY) {
            cameraHelper.processGalleryResult(intent);
        } else if (requestCode == 157) {
            // Resume-Verarbeitung anstoßen
            appContext.getEventBus().post(new ResumeEvent());
        } else if (requestCode == 1812) {
            // Resume-Verarbeitung anstoßen
            appContext.getEventBus().post(new ResumeEvent());
        } else // Manche Komponenten wünschen beim Resume auf ihr Fragment zu springen ....
        {
            // Any other request code stores a componentId extra for the resume handling; without
            // that extra, nothing happens.
            if (intent != null && intent.getExtras() != null) {
              String componentId = intent.getExtras().getString("componentId");
                if (componentId != null) {
                    selectComponentIdOnResume = componentId;
                }
            }
        }


    }




}
