/*
 * Builds the app's main screen from a project specification and device info carried in the
 * launching intent. onCreate colors the toolbar and navigation drawer, registers on the
 * application's event bus, and then calls setupNavigationDrawer, which adds one drawer item per
 * supported component plus hidden admin items and shows the first visible or requested component.
 * Each drawer item's id equals its index in navigationItems, so navigate can turn a menu id or a
 * list index straight into a fragment transaction whose back-stack name is the item's ref.
 * Event-bus handlers switch components, toggle admin mode, open list details, toggle a progress
 * dialog and turn beacons into component loads. Back presses pop the fragment back stack and mark
 * the app for restart when the last entry goes; the next onResume then forces reloads and marks
 * components dirty.
 */
package de.lorvenix.gba.navigation;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.bumptech.glide.Glide;
import com.google.android.material.navigation.NavigationView;

import de.tellavio.component.member.UserProfileFragment;
import de.lorvenix.R;
import de.lorvenix.de.tellavio.api.chat.Tellavio;
import de.lorvenix.gba.GbaApplication;
import de.lorvenix.gba.IGbaFragment;
import de.lorvenix.gba.activities.ListDetailActivity;
import de.lorvenix.gba.component.AppSwitcherFragment;
import de.lorvenix.gba.component.GbaMainActivity;
import de.lorvenix.gba.component.ImageNavigationFragment;
import de.lorvenix.gba.component.ListFragment;
import de.lorvenix.gba.component.PushHistoryFragment;
import de.lorvenix.gba.component.PushNotificationFragment;
import de.lorvenix.gba.component.RecommendationFragment;
import de.lorvenix.gba.component.ResourceUploadFragment;
import de.lorvenix.gba.component.TextFragment;
import de.lorvenix.gba.component.WebViewContainer;
import de.lorvenix.gba.component.bonusbooklet.BonusBookletFragment2;
import de.lorvenix.gba.component.bonuscampaign.BonusCampaignFragment2;
import de.lorvenix.gba.component.chat.ChatFragment;
import de.lorvenix.gba.component.chat.InteractiveListFragment;
import de.lorvenix.gba.component.coupons.CouponFragment;
import de.lorvenix.gba.component.fileshare.FileShareFragment;
import de.lorvenix.gba.component.gallery.GalleryFragment2;
import de.lorvenix.gba.component.itemtracker.GoogleMapsBasedItemTrackerFragment;
import de.lorvenix.gba.component.loaders.ComponentActivator;
import de.lorvenix.gba.component.map.MapFragment;
import de.lorvenix.gba.component.settings.SettingsTabFragment;
import de.lorvenix.gba.component.sportausweis.DSAMainFragment;
import de.lorvenix.gba.component.twoshot.TwoShotImageFragment;
import de.lorvenix.gba.component.wifi.WifiConnectFragment;
import de.lorvenix.gba.component.wikitude.WikitudeARViewerPlaceHolder;
import de.lorvenix.gba.event.ActivateAdminModeEvent;
import de.lorvenix.gba.event.LoadComponentEvent;
import de.lorvenix.gba.event.NavigationItemSelectedEvent;
import de.lorvenix.gba.event.ResumeEvent;
import de.lorvenix.gba.event.SelectComponentEvent;
import de.lorvenix.gba.utils.OpenListDetailEvent;
import de.lorvenix.gba.utils.ShowIntermediateProgressEvent;
import de.lorvenix.gba.utils.StringUtils;
import de.lorvenix.portal.dto.Barcodes;
import de.lorvenix.portal.dto.Beacon;
import de.lorvenix.portal.dto.Beacons;
import de.lorvenix.portal.dto.DeviceInfo;
import de.lorvenix.portal.dto.ListEntry;
import de.lorvenix.portal.dto.ProjectSpecification;
import de.lorvenix.portal.dto.S3ObjectListing;
import de.lorvenix.portal.dto.component.ComponentReference;
import de.lorvenix.portal.dto.component.ComponentType;
import de.lorvenix.portal.dto.component.ListComponent;

import io.paperdb.Paper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Abstract base activity that acts as its own drawer item listener, fragment back-stack listener
 * and event-bus subscriber, and exposes the navigation items to other code through
 * GbaMainActivity.
 */
public abstract class MainActivityBase extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, FragmentManager.OnBackStackChangedListener, ComponentCallbacks2, GbaMainActivity {

    protected final static String PREF_KEY_ACTIVE_COMPONENT = "activeComponentIndex";
    protected static final String TAG = MainActivity3.class.getSimpleName();
    /**
     * Delays navigation after a drawer tap so that the fragment transaction runs once the drawer
     * has had time to close.
     */
    private final Handler mDrawerActionHandler = new Handler();
    protected DrawerLayout mDrawerLayout;
    protected NavigationView navigationView;
    protected ProjectSpecification mySpec;
    protected DeviceInfo deviceInfo;
    protected GbaApplication appContext;
    protected ActionBarDrawerToggle mDrawerToggle;
    /**
     * Holds one entry per drawer item in menu order; an entry's index, its position and its menu
     * item id are always the same number, which navigate and the event handlers rely on.
     */
    protected List<NavigationItem> navigationItems;
    protected ProgressDialog intermediateProgress;
    int mNavItemId;
    /**
     * Set by onEvent(IGbaFragment) whenever a fragment announces itself, and read by onBackPressed
     * to let a web view handle back first.
     */
    protected IGbaFragment activeFragment;
    /**
     * When non-null, onResume posts a SelectComponentEvent for this component name; the
     * SelectComponentEvent handler clears it again.
     */
    protected String selectComponentIdOnResume = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // The intent must carry the projectSpec and deviceConfig extras, because mySpec and
        // deviceInfo are dereferenced below without a null check.
        Bundle extras = getIntent().getExtras();
        this.mySpec = (ProjectSpecification) extras.get("projectSpec");
        this.deviceInfo = (DeviceInfo) extras.get("deviceConfig");


        appContext = (GbaApplication) getApplicationContext();

        // Packs the spec's red, green and blue channels into one opaque color, so r=0, g=128,
        // b=255 gives 0xFF0080FF; it is the fallback for the toolbar, the drawer header and the
        // drawer background whenever the spec leaves those colors blank.
        int combinedMainColor = Color.rgb(mySpec.getAppColor().getR(), mySpec.getAppColor().getG(), mySpec.getAppColor().getB());
        appContext.setAppColor(combinedMainColor);

        // Stores the default display's pixel size on the application object so that other code can
        // read it from there.
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        appContext.setScreenWidth(size.x);
        appContext.setScreenHeight(size.y);

        setContentView(R.layout.main_layout);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Each optional color below is a hex string that Color.parseColor must accept; a malformed
        // value throws IllegalArgumentException and aborts onCreate.
        if (StringUtils.isNotBlank(mySpec.getAppColor().getAos_headerBgColor())) {
            toolbar.setBackgroundColor(Color.parseColor(mySpec.getAppColor().getAos_headerBgColor()));

        } else {
            toolbar.setBackgroundColor(combinedMainColor);
        }
        appContext.setAppColorDTO(mySpec.getAppColor());
        if (StringUtils.isNotBlank(mySpec.getAppColor().getAos_headerTextColor())) {
            toolbar.setTitleTextColor(Color.parseColor(mySpec.getAppColor().getAos_headerTextColor()));
        } else {
            toolbar.setTitleTextColor(Color.WHITE);
        }

        // Hands the layout's spinner view to the application as the shared global progress
        // indicator.
        appContext.setGlobalProgress(findViewById(R.id.progress_spinner));

        // setup menu

        navigationView = (NavigationView) findViewById(R.id.navigation);
        navigationView.setNavigationItemSelectedListener(this);
        // Icon and text colors default to white when the spec leaves them blank.
        if (StringUtils.isNotBlank(mySpec.getAppColor().getAos_menuIconColor())) {
            navigationView.setItemIconTintList(createColorStateListeFromHexString(mySpec.getAppColor().getAos_menuIconColor()));
        } else {
            navigationView.setItemIconTintList(createColorStateListeFromHexString("#FFFFFF"));
        }
        if (StringUtils.isNotBlank(mySpec.getAppColor().getAos_menuTextColor())) {
            navigationView.setItemTextColor(createColorStateListeFromHexString(mySpec.getAppColor().getAos_menuTextColor()));
        } else {
            navigationView.setItemTextColor(createColorStateListeFromHexString("#FFFFFF"));
        }

        // The drawer header is the first header view of the NavigationView, and all header colors,
        // the icon and the app name are applied to it.
        View headerView = navigationView.getHeaderView(0);

        if (StringUtils.isNotBlank(mySpec.getAppColor().getAos_menuHeaderBgColor())) {
            headerView.setBackgroundColor(Color.parseColor(mySpec.getAppColor().getAos_menuHeaderBgColor()));
        } else {
            headerView.setBackgroundColor(combinedMainColor);
        }
        if (StringUtils.isNotBlank(mySpec.getAppColor().getAos_menuBgColor())) {
            navigationView.setBackgroundColor(Color.parseColor(mySpec.getAppColor().getAos_menuBgColor()));
        } else {
            navigationView.setBackgroundColor(combinedMainColor);
        }


        ImageView iconView = (ImageView) headerView.findViewById(R.id.navigationHeaderIcon);
        // Looks up the drawable named "appicon" in this package by name at runtime; getIdentifier
        // returns 0 when no such resource exists.
        int resourceId = getResources().getIdentifier(
                "appicon", "drawable", getApplicationContext().getPackageName());

        Glide.with(MainActivityBase.this)
                .load(resourceId).into(iconView);
        // A long press on the header icon posts ActivateAdminModeEvent, which this activity
        // handles by switching on admin mode and opening the drawer; returning true consumes the
        // press.
        iconView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                appContext.getEventBus().post(new ActivateAdminModeEvent(appContext.isPreviewApp()));
                return true;
            }
        });


        // Links the toolbar's drawer indicator to the drawer, and syncState makes the indicator
        // match the drawer's current open or closed state.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close);
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        mDrawerToggle.syncState();

        // The event bus is registered before the drawer is set up, so a beacon that the drawer setup
        // posts for a beaconId extra reaches this activity.
        if (!appContext.getEventBus().isRegistered(this)) {
            // The isRegistered check keeps onCreate from subscribing the same activity twice.
            appContext.getEventBus().register(this);
        }

        // Besides filling the menu, this call also navigates to the initial component or posts a
        // beacon, so it must run after the menu colors and the event bus are set up.
        this.setupNavigationDrawer(deviceInfo);

        // The header text color has no default and is changed only when the spec provides one.
        if (StringUtils.isNotBlank(mySpec.getAppColor().getAos_menuHeaderTextColor())) {
            ((TextView) headerView.findViewById(R.id.appname)).setTextColor(Color.parseColor(mySpec.getAppColor().getAos_menuHeaderTextColor()));
        }

        // With app switching enabled, the icon and name of the currently selected app replace the
        // bundled icon that was loaded above.
        if (appContext.isAppSwitchEnabled()) {
            Glide.with(MainActivityBase.this)
                    .load(appContext.getAppIconUrl()).into(iconView);

            ((TextView) headerView.findViewById(R.id.appname)).setText(appContext.getAppName());
        }

        // From here on, every back-stack change updates the title through onBackStackChanged.
        getFragmentManager().addOnBackStackChangedListener(this);


        // Beacons are monitored only when the app needs them and Bluetooth is usable. Without
        // coarse location permission, EasyPermissions asks the user under request code
        // COARSE_LOCATION_PERMISSION, and the method annotated with that same code starts
        // monitoring once access is granted.
        if (appContext.needsBeaconSupport() && verifyBluetooth()) {
            if (EasyPermissions.hasPermissions(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                startBeaconMonitoring();

            } else {
                EasyPermissions.requestPermissions(this,
                        "Um iBeacons in der Nähe orten zu können, wird Standort Zugriff benötigt",
                        COARSE_LOCATION_PERMISSION, Manifest.permission.ACCESS_COARSE_LOCATION);
            }
        }

    }

    protected static final int COARSE_LOCATION_PERMISSION = 10001;

    @AfterPermissionGranted(COARSE_LOCATION_PERMISSION)
    public void coarseLocationGranted() {
        startBeaconMonitoring();
    }

    /**
     * Fetches the app's beacons asynchronously and rebuilds the locally stored beacon model from
     * the server's answer. On Android, Retrofit runs these callbacks on the main thread.
     */
    private void startBeaconMonitoring() {


        Tellavio.getTellavioAPI().loadBeacons(appContext.getAppId()).enqueue(new retrofit2.Callback<Beacon[]>() {
            @Override
            public void onResponse(Call<Beacon[]> call, Response<Beacon[]> response) {
                // A response without a body, such as an error response, leaves the stored beacon
                // model unchanged.
                if (response.body() == null) {
                    return;
                }
                List<Beacon> beaconList = Arrays.asList(response.body());

                // update local model

                Beacons beaconsFromServer = Paper.book("beacons").read("config",new Beacons());
                beaconsFromServer.map.clear();
                beaconsFromServer.extId2intIdMap.clear();

                for (Beacon beacon : beaconList) {
                    // The external id is UUID/major/minor with the UUID upper-cased, so UUID
                    // "ab-12" with major 5 and minor 7 maps to "AB-12/5/7", whatever case the
                    // server sends.
                    String extId = beacon.getUuid().toUpperCase()+"/"+beacon.getMajorVersion()+"/"+beacon.getMinorVersion();
                    beaconsFromServer.extId2intIdMap.put(extId,beacon.getId());
                    beaconsFromServer.map.put(beacon.getId(),beacon);
                }
                // The model is saved even when the list is empty, which clears all stored beacons,
                // but subscribers are notified only when at least one beacon arrived.
                Paper.book("beacons").write("config",beaconsFromServer);


                if (beaconList.size() > 0) {

                    appContext.getEventBus().post(beaconsFromServer);

                }
            }

            // Network failures are ignored, and the previously stored beacon model stays in place.
            @Override
            public void onFailure(Call<Beacon[]> call, Throwable t) {

            }
        });

    }

    /**
     * Returns true only when the beacon manager reports Bluetooth as available. Otherwise it shows
     * an informational dialog whose OK button does nothing and returns false, and a
     * RuntimeException from the check is treated as a device without Bluetooth LE support.
     */
    private boolean verifyBluetooth() {

        try {
            if (!appContext.getBeaconManager().checkAvailability()) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Bluetooth ist nicht eingeschaltet");
                builder.setIcon(R.drawable.outline_bluetooth_black_48);
                builder.setMessage("Bitte aktivieren Sie Bluetooth in den Einstellungen und Starten Sie die App neu, wenn Sie die iBeacon Funktionalität nutzen möchten.");
                builder.setPositiveButton(android.R.string.ok, null);
                builder.show();
                return false;
            }

            return true;
        } catch (RuntimeException e) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Bluetooth LE nich verfügbar");
            builder.setMessage("Dieses Gerät unterstützt keine Bluetooth LE Funktionen");
            builder.setPositiveButton(android.R.string.ok, null);
            builder.show();
            return false;
        }

    }


    /**
     * Sets the system navigation bar to black on API 21 and later; called after every navigation
     * and back-stack change.
     */
    private void updateNavBarColor() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setNavigationBarColor(Color.BLACK);
        }
    }

    /**
     * Builds a one-entry list that matches any state that is not activated. ColorStateList uses
     * the first color as its default, so every state ends up with the parsed color.
     */
    private ColorStateList createColorStateListeFromHexString(String hexString) {
        int[][] states = new int[][]{
                new int[]{-android.R.attr.state_activated} // not activated
        };

        int[] colors = new int[]{
                Color.parseColor(hexString)
        };
        return new ColorStateList(states, colors);
    }


    /**
     * Maps each component name to its ref, or to the name itself when the ref is null; the result
     * becomes the navigation item's ref, which serves as fragment tag and back-stack name.
     */
    private Map<String, String> componentRefMappings = new HashMap<>();

    /**
     * Fills navigationItems and the drawer menu in spec order, then picks the start component: the
     * first visible item by default, the intent's selectedComponentId if it matches, or nothing
     * when a known beaconId extra takes over.
     */
    private void setupNavigationDrawer(DeviceInfo dinfo) {


        for (ComponentReference ref : dinfo.getComponents()) {

            if (ref.getRef() != null) {
                componentRefMappings.put(ref.getName(), ref.getRef());
            } else {
                componentRefMappings.put(ref.getName(), ref.getName());

            }

        }

        navigationItems = new ArrayList<>();

        String requestedComponentId = getIntent().getStringExtra("selectedComponentId");

        int requestedIndex = 0;
        Integer requestedComponentIndex = null;
        // Workbook components and components with no fragment class are skipped before
        // requestedIndex is incremented, so positions stay gapless; a spec of TextImage, Workbook,
        // Map gives TextImage at 0 and Map at 1.
        for (ComponentReference compRef : mySpec.getComponents()) {

            if (compRef.getType().equals(ComponentType.Workbook)) {
                continue;
            }

            NavigationItem navItem = createNavigationItemFromComponentRef(compRef, requestedIndex);
            if (navItem.getFragmentClazz() == null) {
                // supress items with unknown component type
                continue;
            }

            navigationItems.add(navItem);
            MenuItem menuItem = navigationView.getMenu().add(R.id.menu_items, requestedIndex, requestedIndex, navItem.getTitle());
            menuItem.setIcon(navItem.getIcon());

            // requestedComponentIndex ends up with the last matching component if several share the
            // requested name.
            if (requestedComponentId != null) {
                if (requestedComponentId.equals(compRef.getName())) {
                    requestedComponentIndex = requestedIndex;
                }
            }


            requestedIndex++;
        }
        // Preview apps get a hidden app switcher, and every app gets a hidden push-notification
        // item; both are marked adminItem, so adjustMenuVisibility shows them only in admin mode.
        if (appContext.isPreviewApp()) {
            NavigationItem appSwitcherItem = new NavigationItem("switcher", "App-Schalter", getResources().getDrawable(R.drawable.windows), "App-Schalter", requestedIndex);
            appSwitcherItem.setFragmentClazz(AppSwitcherFragment.class);
            appSwitcherItem.adminItem = true;
            navigationItems.add(appSwitcherItem);
            MenuItem menuItem = navigationView.getMenu().add(R.id.menu_items, appSwitcherItem.getPosition(), appSwitcherItem.getPosition(), appSwitcherItem.getTitle());
            menuItem.setIcon(R.drawable.windows);
            menuItem.setVisible(false);
            requestedIndex++;
        }
        {
            NavigationItem pushNotifyItem = new NavigationItem("pushNotify",
                    "Push Nachricht",
                    getResources().getDrawable(R.drawable.chat),
                    "Push Nachricht",
                    requestedIndex);


            pushNotifyItem.setFragmentClazz(PushNotificationFragment.class);
            pushNotifyItem.adminItem = true;
            navigationItems.add(pushNotifyItem);
            MenuItem menuItem = navigationView.getMenu().add(R.id.menu_items, pushNotifyItem.getPosition(), pushNotifyItem.getPosition(), pushNotifyItem.getTitle());
            menuItem.setIcon(R.drawable.chat);
            menuItem.setVisible(false);
            requestedIndex++;
        }

        // Hides or shows every item according to the device info and returns the position of the
        // first visible one, or 0 when none is visible.
        int requestedPos = adjustMenuVisibility(dinfo);

        // override initial component on request
        if (requestedComponentIndex != null) {
            requestedPos = requestedComponentIndex.intValue();
        }


        // The push item is always appended, so navigationItems is never empty, and falling back to
        // 0 always yields a valid index.
        if (requestedPos >= navigationItems.size()) {
            requestedPos = 0;
        }

        // deliver the beacon instead if the app was opened with a beaconId
        if (getIntent().hasExtra("beaconId")) {
            // When the beacon is known, posting it triggers the Beacon handler's component load,
            // and the method returns without navigating anywhere; an unknown beacon id falls
            // through to normal navigation.
            Beacon beacon = appContext.findBeaconById(getIntent().getStringExtra("beaconId"));
            if (beacon != null) {
                appContext.getEventBus().post(beacon);
                return;
            }
        }

        navigate(requestedPos);



    }

    @Override
    public List<NavigationItem> getNavigationItems() {
        return navigationItems;
    }

    @Override
    public boolean onNavigationItemSelected(final MenuItem menuItem) {

        // remember the selected item
        menuItem.setChecked(true);
        mNavItemId = menuItem.getItemId();

        mDrawerLayout.closeDrawer(GravityCompat.START);

        mDrawerActionHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                navigate(menuItem.getItemId());
            }
        }, 300);


        return true;
    }

    /**
     * Shows the component at navIndex, reusing a fragment already registered under the item's ref
     * or otherwise creating one with the ref, name and title as arguments. The back-stack entry is
     * named after the ref so that onBackStackChanged can find the title again, and the index and
     * name are saved as lastPos and lastComponent in the default Paper book.
     */
    private void navigate(int navIndex) {
        NavigationItem navItem = navigationItems.get(navIndex);
        Fragment f = getFragmentManager().findFragmentByTag(navItem.getRef());
        if (f == null) {
            Bundle args = new Bundle();
            args.putString("componentRef", navItem.getRef());
            args.putString("componentName", navItem.getName());
            args.putString("componentTitle", navItem.getTitle());
            f = Fragment.instantiate(MainActivityBase.this, navItem.getFragmentClazz().getName(), args);
        }

        getFragmentManager().beginTransaction()
                .replace(R.id.content_frame, f)
                .addToBackStack(navItem.getRef())
                .commit();

        Paper.book().write("lastPos", navIndex);
        Paper.book().write("lastComponent", navItem.getName());

        appContext.getEventBus().post(new NavigationItemSelectedEvent(navItem));

        updateNavBarColor();
    }

    @Override
    public void resetMenuIndexAndKillYourself() {
        Paper.book().write("lastPos", 0);
        finish();
    }

    /**
     * Builds the drawer item for one component: its icon, its title (the name when the title is
     * null), its state and the fragment class for its type. A type with no branch below leaves the
     * fragment class null, and setupNavigationDrawer then drops the item.
     */
    private NavigationItem createNavigationItemFromComponentRef(ComponentReference compRef, int position) {

        Drawable icon = this.getResources().getDrawable(R.drawable.info);

        try {
            // read the icon set for this component from paper
            String currentIconSet = Paper.book("iconSet").read(compRef.getName(), "default");
            if (compRef.getIcon() != null) {
                byte[] byteData = Paper.book("iconset-" + currentIconSet).read(compRef.getIcon());
                Bitmap bitmap = BitmapFactory.decodeByteArray(byteData, 0, byteData.length);
                icon = new BitmapDrawable(getResources(), bitmap);
            } else {
                icon = this.getResources().getDrawable(R.drawable.info);
            }


        } catch (Throwable t) {
            // icon fetch failed, we still need an icon :)
            Log.e(MainActivityBase.class.getSimpleName(), "error decoding icon", t);
            icon = this.getResources().getDrawable(R.drawable.info);
        }

        NavigationItem navigationItem = new NavigationItem(componentRefMappings.get(compRef.getName()), compRef.getName(), icon, compRef.getTitle() != null ? compRef.getTitle() : compRef.getName(), position);
        navigationItem.state = compRef.getState();
        if (compRef.getType().equals(ComponentType.TextImage)) {
            navigationItem.setFragmentClazz(TextFragment.class);
        } else if (compRef.getType().equals(ComponentType.List)) {
            navigationItem.setFragmentClazz(ListFragment.class);
        } else if (compRef.getType().equals(ComponentType.Gallery)) {
            navigationItem.setFragmentClazz(GalleryFragment2.class);
        } else if (compRef.getType().equals(ComponentType.Map)) {
            navigationItem.setFragmentClazz(MapFragment.class);
        } else if (compRef.getType().equals(ComponentType.Recommendation)) {
            navigationItem.setFragmentClazz(RecommendationFragment.class);
        } else if (compRef.getType().equals(ComponentType.Coupons)) {
            navigationItem.setFragmentClazz(CouponFragment.class);
        } else if (compRef.getType().equals(ComponentType.Help)) {
            navigationItem.setFragmentClazz(SettingsTabFragment.class);
        } else if (compRef.getType().equals(ComponentType.Booklet)) {
            navigationItem.setFragmentClazz(BonusBookletFragment2.class);
        } else if (compRef.getType().equals(ComponentType.ResourceUpload)) {
            navigationItem.setFragmentClazz(ResourceUploadFragment.class);
        } else if (compRef.getType().equals(ComponentType.PushHistory)) {
            navigationItem.setFragmentClazz(PushHistoryFragment.class);
        } else if (compRef.getType().equals(ComponentType.BonusCampaign)) {
            navigationItem.setFragmentClazz(BonusCampaignFragment2.class);
        } else if (compRef.getType().equals(ComponentType.ImageNavigation)) {
            navigationItem.setFragmentClazz(ImageNavigationFragment.class);
        } else if (compRef.getType().equals(ComponentType.InteractiveList)) {
            navigationItem.setFragmentClazz(InteractiveListFragment.class);
        } else if (compRef.getType().equals(ComponentType.Chat)) {
            navigationItem.setFragmentClazz(ChatFragment.class);
        } else if (compRef.getType().equals(ComponentType.ItemTracker)) {
            navigationItem.setFragmentClazz(GoogleMapsBasedItemTrackerFragment.class);
        } else if (compRef.getType().equals(ComponentType.TwoShotImageProvider)) {
            navigationItem.setFragmentClazz(TwoShotImageFragment.class);
        } else if (compRef.getType().equals(ComponentType.DSAWS_IDCard)) {
            navigationItem.setFragmentClazz(DSAMainFragment.class);
        } else if (compRef.getType().equals(ComponentType.Profile)) {
            navigationItem.setFragmentClazz(UserProfileFragment.class);
        } else if (compRef.getType().equals(ComponentType.FileShare)) {
            navigationItem.setFragmentClazz(FileShareFragment.class);
        } else if (compRef.getType().equals(ComponentType.Wikitude_AR)) {
            // The Wikitude fragment is looked up by name at runtime; when that class is not in the
            // app, a placeholder fragment is used instead.
            try {
                navigationItem.setFragmentClazz(Class.forName("de.lorvenix.gba.component.wikitude.WikitudeARViewerFragment"));
            } catch (ClassNotFoundException e) {
                navigationItem.setFragmentClazz(WikitudeARViewerPlaceHolder.class);
            }
        } else if (compRef.getType().equals(ComponentType.WIFIConnect)) {
            navigationItem.setFragmentClazz(WifiConnectFragment.class);
        }else if (compRef.getType().equals(ComponentType.Custom)) {
            // A custom component's fragment class is the app's package name plus the component
            // name, e.g. package "com.example.app" and name "Shop" give "com.example.app.Shop". If
            // that class cannot be found, the error is logged and the item is dropped.
            String clazzName = appContext.getPackageName()+"."+compRef.getName();
            try {
                navigationItem.setFragmentClazz(Class.forName(clazzName));
            } catch (ClassNotFoundException e) {
                Log.e("MainActivity","could not instanciate custom component '"+compRef.getName()+"'");
            }
        }



        return navigationItem;
    }

    /**
     * Switches admin mode on and opens the drawer. adjustMenuVisibility first hides everything and
     * then reapplies its rules with admin mode active, so admin items appear; the show-all loop
     * before it has an effect only if that call fails partway. The returned position is ignored,
     * so the current screen stays.
     */
    public void onEventMainThread(ActivateAdminModeEvent event) {
        appContext.setAdminMode(true);
        // show all!
        for (NavigationItem ni : navigationItems) {
            navigationView.getMenu().findItem(ni.getPosition()).setVisible(true);
        }
        adjustMenuVisibility(deviceInfo);

        mDrawerLayout.openDrawer(GravityCompat.START);

    }

    /**
     * Navigates to the first item whose name equals the requested component id, using the loop
     * counter as the index because it equals the item position; if no name matches, nothing
     * happens. Any pending selection for onResume is dropped either way.
     */
    public void onEventMainThread(SelectComponentEvent event) {

        selectComponentIdOnResume = null;

        int idx = 0;
        for (NavigationItem ni : navigationItems) {
            if (event.componentId.equals(ni.getName())) {
                navigate(idx);
                return;
            }
            idx++;
        }
    }

    public void onEventMainThread(OpenListDetailEvent event) {
        // Asks for the list component to be loaded and attaches the original event as an argument;
        // the resulting ListComponent is handled by the method below.
        LoadComponentEvent lce = new LoadComponentEvent(ListComponent.class, event.listComponentId, false);
        lce.args.add(event);
        appContext.getEventBus().post(lce);
    }

    /**
     * Opens the detail screen for the first entry whose POI id matches the component's selected
     * POI id, with request code 99. With no selection or no matching entry, nothing happens.
     */
    public void onEventMainThread(ListComponent listComponent) {

        if (listComponent.getSelectedPoiId() != null) {
            for (ListEntry listEntry : listComponent.getEntries()) {
                if (listComponent.getSelectedPoiId().equals(listEntry.getPoiId())) {
                    Intent intent = new Intent(MainActivityBase.this, ListDetailActivity.class);
                    intent.putExtra("listEntry", listEntry);
                    startActivityForResult(intent, 99);
                    return;
                }
            }
        }

    }

    /**
     * Each event toggles the dialog, whatever it contains: the first shows a spinner and the next
     * dismisses it, so callers must post it in pairs.
     */
    public void onEventMainThread(ShowIntermediateProgressEvent evt) {
        if (intermediateProgress == null) {
            intermediateProgress = new ProgressDialog(this);
            intermediateProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            intermediateProgress.setMessage("Bitte einen Augenblick Geduld...");
            intermediateProgress.show();
        } else {
            intermediateProgress.dismiss();
            intermediateProgress = null;
        }
    }

    /**
     * Requests the component activated by the given beacon.
     */
    public void onEventMainThread(Beacon activeBeacon) {

        // Requests the component activator response for this beacon's id, tagged with the beacon
        // type so the loader knows what triggered it.
        LoadComponentEvent lce = new LoadComponentEvent(ComponentActivator.ComponentActivatorResponse.class, activeBeacon.getId());

        lce.args.add(ComponentActivator.TYPE_BEACON);

        appContext.getEventBus().post(lce);
    }


    /**
     * Hides every menu item, then shows admin items only in admin mode and other items according
     * to their state in the device info. A component missing from the device info or marked
     * INVISIBLE stays hidden, and a DRAFT component is shown only on an admin device. Returns the
     * first visible position in list order, or 0 if none is visible.
     */
    protected int adjustMenuVisibility(DeviceInfo dinfo) {
        int initialPos = -1;
        try {
            int size = navigationView.getMenu().size();
            Menu mainMenu = navigationView.getMenu();

            for (int i = 0; i < size; i++) {
                mainMenu.getItem(i).setVisible(false);
            }


            // Example: items A INVISIBLE at 0, B DRAFT at 1, C active at 2 on a non-admin device
            // leave only C visible and return 2. Admin items come last, so they become the initial
            // position only when nothing else is visible.
            for (NavigationItem ni : navigationItems) {

                if (ni.adminItem && appContext.isAdminMode()) {
                    mainMenu.findItem(ni.getPosition()).setVisible(true);
                    if (initialPos < 0) {
                        initialPos = ni.getPosition();
                    }
                    continue;
                }
                if (ni.adminItem) {
                    continue;
                }

                ComponentReference compRef = dinfo.getComponentRefByName(ni.getName());
                if (compRef == null) {
                    mainMenu.findItem(ni.getPosition()).setVisible(false);
                    continue;
                }

                if (compRef.getState().equals(ComponentReference.ComponentState.INVISIBLE)) {
                    mainMenu.findItem(ni.getPosition()).setVisible(false);
                } else if (compRef.getState().equals(ComponentReference.ComponentState.DRAFT)) {
                    if (!dinfo.isAdminDevice()) {
                        mainMenu.findItem(ni.getPosition()).setVisible(false);
                    } else {
                        mainMenu.findItem(ni.getPosition()).setVisible(true);
                        if (initialPos < 0) {
                            initialPos = ni.getPosition();
                        }
                    }
                } else {
                    mainMenu.findItem(ni.getPosition()).setVisible(true);
                    if (initialPos < 0) {
                        initialPos = ni.getPosition();
                    }
                }

            }
        } catch (Throwable t) {
            Log.e(TAG, "menu visibility not adjusted", t);
        }

        return initialPos < 0 ? 0 : initialPos;
    }


    @Override
    public void onBackPressed() {
        if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
            return;
        }


        if (activeFragment != null && activeFragment instanceof WebViewContainer) {
            if (((WebViewContainer) activeFragment).handleBackPressed()) {
                return;
            }
        }


        FragmentManager fm = getFragmentManager();
        // popBackStack only queues the pop, so the count read right after still includes the
        // popped entry. A count of 1 therefore means the last screen is being removed, and the app
        // is marked for restart and finished.
        fm.popBackStack();
        if (fm.getBackStackEntryCount() == 1) {
            userExit();
            return;
        }
    }

    @Override
    public void onBackStackChanged() {

        getSupportActionBar().show();

        FragmentManager fragmentManager = getFragmentManager();
        int backStackEntryCount = fragmentManager.getBackStackEntryCount();
        if (backStackEntryCount > 0) {

            FragmentManager.BackStackEntry backStackEntry = fragmentManager.getBackStackEntryAt(backStackEntryCount - 1);
            String backStackName = backStackEntry.getName();

            if (backStackName != null) {

                for (NavigationItem ni : navigationItems) {
                    if (backStackName.equals(ni.getRef())) {
                        setTitle(ni.getTitle());
                        break;
                    }
                }
            }
        }
        updateNavBarColor();

    }

    /**
     * Fragments post themselves to become the active fragment, and the activity adopts the screen
     * orientation that fragment requests.
     */
    public void onEvent(IGbaFragment activeFragment) {

        this.activeFragment = activeFragment;
        setRequestedOrientation(this.activeFragment.getRequestedOrientation());

    }

    @Override
    protected void onResume() {
        super.onResume();

        if (appContext.isRestart()) {
            appContext.setRestart(false);
            appContext.getEventBus().post(new ResumeEvent());
            // force reload of main "lookup" components
            appContext.getEventBus().post(new LoadComponentEvent(Barcodes.class, "barcodes", true));
            appContext.getEventBus().post(new LoadComponentEvent(S3ObjectListing.class, "s3Listing", true));

            // mark every known component as dirty
            DeviceInfo di = Paper.book().read("deviceInfo");
            if (di != null) {
                for (ComponentReference ref : di.getComponents()) {
                    Paper.book("dirtyFlags").write(ref.getRef(), true);
                }
            }
        }

        if (selectComponentIdOnResume != null) {
            appContext.getEventBus().post(new SelectComponentEvent(selectComponentIdOnResume));
        }

    }

    /**
     * Sets the restart flag before finishing, so the next onResume performs the reload steps.
     */
    private void userExit() {
        appContext.setRestart(true);
        finish();
    }


    @Override
    protected void onDestroy() {
        // Removes the event-bus subscription made in onCreate and sends the destroy broadcast so
        // that receivers of that action are notified.
        super.onDestroy();
        appContext.getEventBus().unregister(this);
        sendBroadcast(new Intent("de.tellavio.broadcast.destroy"));

    }
}
