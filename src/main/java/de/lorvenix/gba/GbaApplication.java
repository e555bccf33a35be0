/*
 * Keeps the app-wide singleton. onCreate stores it, initialises Paper storage and registers
 * itself, a ComponentLoader and a ComponentActivator on a private EventBus, so other code reaches
 * them by posting events. Settings are read on every call from the Paper "settings" book, keyed by
 * resource entry name, with the resource value as fallback. Writes made by the app switch
 * therefore override the built-in values. The rest is per-process state shared by screens, plus
 * handlers that switch apps, show image push messages, send push tokens and start beacon
 * monitoring.
 */
package de.lorvenix.gba;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import de.greenrobot.event.EventBus;
import de.lorvenix.R;
import de.lorvenix.de.tellavio.api.chat.Tellavio;
import de.lorvenix.gba.component.SplashScreen;
import de.lorvenix.gba.component.loaders.ComponentActivator;
import de.lorvenix.gba.component.loaders.ComponentLoader;
import de.lorvenix.gba.event.AppSwitchRequest;
import de.lorvenix.gba.event.PushTokenChangedEvent;
import de.lorvenix.gba.ibeacon.BeaconMonitoringService;
import de.lorvenix.gba.push.AsyncPushNotification;
import de.lorvenix.gba.push.NotificationUtilImpl16;
import de.lorvenix.gba.push.NotificationUtilImpl26;
import de.lorvenix.gba.utils.StringUtils;
import de.lorvenix.portal.dto.AppColor;
import de.lorvenix.portal.dto.Beacon;
import de.lorvenix.portal.dto.Beacons;
import de.lorvenix.portal.dto.ProjectMetadata;

import io.paperdb.Book;
import io.paperdb.Paper;

import java.io.IOException;
import java.util.UUID;

import org.altbeacon.beacon.BeaconManager;

/**
 * The app: its settings, its event bus with the component loader and activator on it, and the
 * state the screens share. A setting comes from the resource of its name, unless
 * Paper.book("settings") holds a value under that name (the app switch writes them; the README
 * start points server_url at the stub server).
 */
public class GbaApplication extends Application {

    /**
     * Null until onCreate runs.
     */
    private static GbaApplication instance;

    private final EventBus eventBus = new EventBus();
    private final ImageLoader imageLoader = new ImageLoader();
    private View globalProgress;
    private boolean activityStarted;
    private boolean restart;
    private boolean adminMode;
    private int appColor;
    private AppColor appColorDTO;
    private int screenWidth;
    private int screenHeight;

    public static GbaApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must come first, because getTellavioAPI and the event handlers reach the app through
        // getInstance.
        instance = this;
        // Paper must be initialised before any book is read, including by the settings getters and
        // the handlers registered below.
        Paper.init(this);
        // Receives AppSwitchRequest, AsyncPushNotification, PushTokenChangedEvent and Beacons
        // events through its onEvent methods.
        eventBus.register(this);
        // Both the loader and the activator receive every LoadComponentEvent on a background
        // thread, and each one returns early for the other's class.
        eventBus.register(new ComponentLoader(this));
        eventBus.register(new ComponentActivator(this));
    }

    public EventBus getEventBus() {
        return eventBus;
    }

    private Book settings() {
        return Paper.book("settings");
    }

    /**
     * The Paper key is the resource entry name. For example, R.string.server_url is looked up
     * under "server_url", and a stored value there wins over the string resource.
     */
    private String setting(int resId) {
        return settings().read(getResources().getResourceEntryName(resId), getString(resId));
    }

    private boolean flag(int resId) {
        return settings().read(getResources().getResourceEntryName(resId), getResources().getBoolean(resId));
    }

    public String getServerUrl() {
        return setting(R.string.server_url);
    }

    /**
     * The server whose pages get the device's cookies too, or null when the app has none.
     */
    public String getTrustedServer() {
        return StringUtils.trimToNull(setting(R.string.trusted_server));
    }

    public String getAppId() {
        return setting(R.string.app_id);
    }

    public String getAppName() {
        return setting(R.string.app_name);
    }

    public String getAppIconUrl() {
        // Has no resource fallback, so it is null until an app switch writes it.
        return settings().read("app_icon_url");
    }

    public Bitmap getAppIcon() {
        return BitmapFactory.decodeResource(getResources(), R.drawable.appicon);
    }

    public boolean isPreviewApp() {
        return flag(R.bool.preview_app);
    }

    public boolean needsBeaconSupport() {
        return flag(R.bool.beacon_support);
    }

    public boolean isInvertedIcons() {
        return flag(R.bool.inverted_icons);
    }

    public boolean isAppSwitchEnabled() {
        // False until an app switch has written true.
        return settings().read("app_switch_enabled", false);
    }

    /**
     * This installation's id, made once and kept.
     */
    public synchronized String getDeviceUuid() {
        // Synchronized, so two first callers cannot each create and store a different id. Once
        // written, the same id is returned for as long as the settings book keeps it.
        String deviceId = settings().read("device_id");
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            settings().write("device_id", deviceId);
        }
        return deviceId;
    }

    public boolean weAreOnline() {
        // With no default network this info is null, which counts as offline.
        NetworkInfo network = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    public void setGlobalProgress(View globalProgress) {
        this.globalProgress = globalProgress;
    }

    public void showGlobalProgress(boolean show) {
        // Does nothing until some screen has handed in its progress view.
        if (globalProgress != null) {
            globalProgress.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    public void showToast(android.content.Context context, String message, int gravity) {
        Toast toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
        toast.setGravity(gravity, 0, 0);
        toast.show();
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }

    public static class ImageLoader {

        public void load(ImageView view, String url, boolean skipCache) {
            // skipCache bypasses only Glide's memory cache.
            Glide.with(view).load(url).skipMemoryCache(skipCache).into(view);
        }
    }

    public BeaconManager getBeaconManager() {
        return BeaconManager.getInstanceForApplication(this);
    }

    /**
     * The beacon with that internal id in the stored beacon configuration, or null.
     */
    public Beacon findBeaconById(String id) {
        // The stored configuration maps internal ids to beacons. If none was ever stored, null is
        // returned rather than throwing.
        Beacons config = Paper.book("beacons").read("config");
        return config == null ? null : config.map.get(id);
    }

    public void setActivityStarted(boolean activityStarted) {
        this.activityStarted = activityStarted;
    }

    public boolean isRestart() {
        return restart;
    }

    public void setRestart(boolean restart) {
        this.restart = restart;
    }

    public boolean isAdminMode() {
        return adminMode;
    }

    public void setAdminMode(boolean adminMode) {
        this.adminMode = adminMode;
    }

    public int getAppColor() {
        return appColor;
    }

    public void setAppColor(int appColor) {
        this.appColor = appColor;
    }

    public AppColor getAppColorDTO() {
        return appColorDTO;
    }

    public void setAppColorDTO(AppColor appColorDTO) {
        this.appColorDTO = appColorDTO;
    }

    public void setScreenWidth(int screenWidth) {
        this.screenWidth = screenWidth;
    }

    public void setScreenHeight(int screenHeight) {
        this.screenHeight = screenHeight;
    }

    /**
     * Switches to the chosen app: its id, name and icon URL become the app's, and the app starts
     * again with its specification.
     */
    public void onEventMainThread(AppSwitchRequest request) {
        ProjectMetadata app = request.getMetadata();
        // All four values are written before the restart, so SplashScreen and the settings getters
        // already see the chosen app's id and name.
        settings().write("app_id", app.getAppId());
        settings().write("app_name", app.getName());
        settings().write("app_icon_url", app.getIconUrl());
        settings().write("app_switch_enabled", true);
        // The main screen resets its menu index and finishes first, so the new start does not sit
        // on top of the old app's screens.
        request.getMainActivity().resetMenuIndexAndKillYourself();
        // Starting an activity from the Application context needs FLAG_ACTIVITY_NEW_TASK.
        startActivity(new Intent(this, SplashScreen.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * A push message with an image: shown once the image is fetched, off the main thread.
     */
    public void onEventBackgroundThread(AsyncPushNotification push) {
        (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new NotificationUtilImpl26() : new NotificationUtilImpl16())
                .showNotification(this, push.message, push.playSound, push.soundId, push.pIntent, push.imageURL);
    }

    /**
     * Delivered on an EventBus background thread, so the blocking execute does not stall the UI.
     */
    public void onEventBackgroundThread(PushTokenChangedEvent event) {
        try {
            // The response is ignored. Only an I/O failure reaches the catch block, because an
            // HTTP error status returns normally from execute.
            Tellavio.getTellavioAPI().registerPushToken(getAppId(), getDeviceUuid(), event.token).execute();
        } catch (IOException e) {
            Log.e(GbaApplication.class.getSimpleName(), "push token not sent", e);
        }
    }

    /**
     * The beacon configuration was loaded: watch for its beacons.
     */
    public void onEventMainThread(Beacons beacons) {
        // Runs on every Beacons event. If the service is already running, startService delivers
        // another start to it rather than creating a second instance.
        startService(new Intent(this, BeaconMonitoringService.class));
    }
}
