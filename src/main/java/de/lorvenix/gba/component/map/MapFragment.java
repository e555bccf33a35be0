/*
 * Shows a map component as a Google map with one pin per point of interest, a legend that filters
 * pins by group, and actions for tapping a pin's info window. The data loads through the app's
 * event bus: onActivityCreated posts a LoadComponentEvent, the MapComponent answer is stored and
 * triggers the legend and getMapAsync, and onMapReady centers the map and calls addPins. The
 * markers and markerGroup lists run in parallel and are matched against markersToShow whenever a
 * legend item is toggled. An internal link works in two steps: the tap records
 * selectedListEntryId, and the later ListComponent answer opens the matching entry.
 */
package de.lorvenix.gba.component.map;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.ui.IconGenerator;

import de.lorvenix.R;
import de.lorvenix.gba.GbaApplication;
import de.lorvenix.gba.activities.ListDetailActivity;
import de.lorvenix.gba.component.ResourceUploadFragment;
import de.lorvenix.gba.event.LoadComponentEvent;
import de.lorvenix.gba.event.LocationUpdateEvent;
import de.lorvenix.gba.utils.StringUtils;
import de.lorvenix.portal.dto.ListEntry;
import de.lorvenix.portal.dto.Poi;
import de.lorvenix.portal.dto.component.ListComponent;
import de.lorvenix.portal.dto.component.MapComponent;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import pub.devrel.easypermissions.EasyPermissions;

public class MapFragment extends com.google.android.gms.maps.MapFragment
        implements GoogleMap.OnInfoWindowClickListener, MenuItem.OnMenuItemClickListener, OnMapReadyCallback {

    private String componentRef;
    private GbaApplication appContext;
    private MapComponent mapComponent;
    private SubMenu legende;
    private GoogleMap googleMap;
    /**
     * Holds the marker group keys whose pins are visible; it starts with every group the component
     * uses and changes through the legend.
     */
    private Set<String> markersToShow = new HashSet<String>();
    /**
     * Index i here and in markerGroup belong to the same pin, so both lists must always be
     * appended and cleared together.
     */
    private List<Marker> markers = new ArrayList<Marker>();
    private List<String> markerGroup = new ArrayList<String>();
    private String selectedListEntryId;

    public MapFragment() {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // The fragment must be created with a "componentRef" argument; it names the component to
        // load here.
        componentRef = getArguments().getString("componentRef");

        appContext = (GbaApplication) getActivity().getApplicationContext();

        // onActivityCreated can run more than once for the same instance, so this guard keeps the
        // fragment from registering a second time.
        if (!appContext.getEventBus().isRegistered(this)) {

            appContext.getEventBus().register(this);
        }

        getActivity().setProgressBarIndeterminateVisibility(true);

        setHasOptionsMenu(true);

        // The answer comes back as a MapComponent in onEventMainThread(MapComponent), which hides
        // the progress indicator again.
        appContext.getEventBus().post(new LoadComponentEvent(MapComponent.class, componentRef));

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        super.onCreateOptionsMenu(menu, inflater);

        // The submenu is created here, before any onPrepareOptionsMenu call, which relies on it
        // being set.
        legende = menu.addSubMenu("legende");
        legende.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        legende.getItem().setIcon(R.drawable.legende_transparent);

        if (appContext.isInvertedIcons()) {

            legende.getItem().setIcon(R.drawable.outline_info_black_48dp);

        }

        // The legend stays hidden until onPrepareOptionsMenu finds at least one marker group to
        // list.
        legende.getItem().setVisible(false);

    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        super.onPrepareOptionsMenu(menu);

        // Emptied on every prepare so repeated menu invalidations rebuild the legend instead of
        // appending duplicates.
        legende.clear();

        if (mapComponent == null) {

            return;
        }

        int i = 0;

        // Labels are read by the same position as the group keys, so marker label i must belong to
        // marker group i.
        for (String s : mapComponent.getMarkersUsed()) {

            legende.getItem().setVisible(true);

            MenuItem mi = legende.add(mapComponent.getMarkerLabels().get(i));

            // The icon is resolved by name, for example group "blue" looks up drawable "pinblue".
            mi.setIcon(appContext.getResources().getIdentifier("pin" + s, "drawable", appContext.getPackageName()));
            mi.setCheckable(true);
            // Items are shown as checked while their group is in markersToShow.
            mi.setChecked(markersToShow.contains(s));
            // The condensed title carries the group key, which onMenuItemClick reads back to
            // update markersToShow.
            mi.setTitleCondensed(s);
            mi.setOnMenuItemClickListener(this);

            i++;

        }

    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {

        // Clicking toggles the check state; the new state decides whether the group key is added
        // to or removed from markersToShow.
        boolean isChecked = !item.isChecked();

        item.setChecked(isChecked);

        if (isChecked) {

            markersToShow.add(item.getTitleCondensed().toString());
        } else {
            markersToShow.remove(item.getTitleCondensed().toString());
        }

        // The item itself is posted on the bus and reaches this fragment's
        // onEventMainThread(MenuItem), which applies the new visibility to the pins.
        appContext.getEventBus().post(item);

        return true;
    }

    /**
     * List data for an internal link arrived, open the selected entry
     *
     * @param component
     */
    public void onEventMainThread(ListComponent component) {

        // Events may arrive after the fragment was detached, when getActivity would no longer be
        // available.
        if (!isAdded()) {

            return;
        }

        getActivity().setProgressBarIndeterminateVisibility(false);

        if (component == null) {

            return;
        }

        for (ListEntry entry : component.getEntries()) {

            // selectedListEntryId is set by onInfoWindowClick; while it is null, no entry matches
            // and nothing opens.
            if (entry.getId().equals(selectedListEntryId)) {

                Intent intent = new Intent(getActivity(), ListDetailActivity.class);

                intent.putExtra("listEntry", entry);

                appContext.setActivityStarted(true);

                // Cleared before starting so a later ListComponent event does not open the entry
                // again.
                selectedListEntryId = null;

                startActivityForResult(intent, 99);

                return;
            }

        }

    }

    /**
     * Manage event of clicking pin legend
     *
     * @param item
     */
    public void onEventMainThread(MenuItem item) {

        int i = 0;

        for (Marker m : markers) {

            // markerGroup keeps each pin's original marker value, because addPins later overwrites
            // the POI's marker with the map marker id.
            if (markersToShow.contains(markerGroup.get(i))) {

                m.setVisible(true);

            } else {

                m.setVisible(false);
            }

            i++;

        }

    }

    @Override
    public void onMapReady(GoogleMap map) {

        this.googleMap = map;

        // mapComponent is set here, because getMapAsync is only called from
        // onEventMainThread(MapComponent) after its null check.
        LatLng mapCenter = new LatLng(mapComponent.getLatitude(), mapComponent.getLongitude());

        googleMap.setMapType(mapComponent.getMapType());

        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mapCenter, mapComponent.getZoomLevel()));

        googleMap.setOnInfoWindowClickListener(this);

        // Pins need the map, so they are added only once the map is ready.
        addPins();

        if (mapComponent.isShowUserLocation()) {

            if (EasyPermissions.hasPermissions(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {


                googleMap.setMyLocationEnabled(true);

            } else {

                // LOCATION_PERMISSION is the request code that comes back with the permission result.
                EasyPermissions.requestPermissions(getActivity(),
                        "Um den aktuellen Standort anzuzeigen, wird Zugriff auf diesen benötigt", ResourceUploadFragment.LOCATION_PERMISSION,
                        Manifest.permission.ACCESS_FINE_LOCATION);
            }


        }
    }

    /**
     * Location fix is available, show user location
     * @param event
     */
    public void onEventMainThread(LocationUpdateEvent event) {

        // googleMap is null until onMapReady has run, which enables the location itself.
        if (googleMap == null) {

            return;
        }

        googleMap.setMyLocationEnabled(true);

    }

    /**
     * Data for this map arrived, prepare
     *
     * @param component
     */
    public void onEventMainThread(MapComponent component) {

        // The component is stored before the isAdded check, so it is kept even if the fragment is
        // detached when the event arrives.
        mapComponent = component;

        if (!isAdded()) {

            return;
        }

        getActivity().setProgressBarIndeterminateVisibility(false);

        if (mapComponent == null) {

            return;
        }

        // assume all markers are visible by default
        markersToShow.addAll(mapComponent.getMarkersUsed());

        // This leads to onPrepareOptionsMenu, which builds the legend from the new component.
        getActivity().invalidateOptionsMenu();

        // onMapReady runs once the map is available and draws the pins.
        getMapAsync(this);

    }

    /**
     * Adds one marker per POI and appends to markers and markerGroup in lockstep. The map and both
     * lists are cleared first, so a second run does not duplicate the markers.
     */
    void addPins() {

        googleMap.clear();
        markers.clear();
        markerGroup.clear();

        // find pin images included in App (res/drawable)
        int id = R.drawable.pin_red;

        // The drawable id is looked up again for each POI, so one POI's fallback does not carry
        // over to the next.
        for (Poi poi : mapComponent.getPois()) {

            // The drawable is looked up by name as "pin" plus the marker value, e.g. "red" becomes
            // "pinred". If no such resource exists, getIdentifier returns 0 and the red pin is used.
            String markerSource = "pin" + poi.getMarker();

            id = appContext.getResources().getIdentifier(markerSource, //
                    "drawable", appContext.getPackageName());

            if (id == 0) {

                id = R.drawable.pin_red;
            }

            double longitude = poi.getLongitude();
            double latitude = poi.getLatitude();

            // The decoded resource is copied into a mutable ARGB_8888 bitmap, which is then handed
            // to the marker.
            Bitmap icon = BitmapFactory.decodeResource(this.getResources(), id).copy(Bitmap.Config.ARGB_8888, true);

            // add markerText to markers

            if (StringUtils.isNotBlank(poi.getMarkerText())) {// change default generated pins if marker text has to be shown

                // With marker text, the pin drawable is replaced by a generated text bubble
                // colored by the marker name.
                IconGenerator icons = new IconGenerator(appContext);

                // Each following line overrides the color only when its name matches; for example
                // "orange" yields "#F5A140", and an unknown name keeps the gray default.
                String markerColor = "#CCCCCC";

                markerColor = poi.getMarker().equals("green") ? "#59B565" : markerColor;

                markerColor = poi.getMarker().equals("blue") ? "#0000FF" : markerColor;

                markerColor = poi.getMarker().equals("red") ? "#FF0000" : markerColor;

                markerColor = poi.getMarker().equals("purple") ? "#7F5AAF" : markerColor;

                markerColor = poi.getMarker().equals("yellow") ? "#E0D977" : markerColor;

                markerColor = poi.getMarker().equals("orange") ? "#F5A140" : markerColor;

                markerColor = poi.getMarker().equals("white") ? "#D1D6E0" : markerColor;

                markerColor = poi.getMarker().equals("magenta") ? "#C94876" : markerColor;

                icons.setColor(Color.parseColor(markerColor));

                icons.setTextAppearance(R.style.MapMarkerText);

                icon = icons.makeIcon(poi.getMarkerText());

            }

            MarkerOptions mo = new MarkerOptions();
            mo.position(new LatLng(latitude, longitude));
            mo.title(poi.getTitle());
            mo.icon(BitmapDescriptorFactory.fromBitmap(icon));
            mo.snippet(poi.getSubtitle());

            // The returned Marker is the handle that the legend later shows or hides.
            Marker mapMarker = googleMap.addMarker(mo);

            // keep marker

            markers.add(mapMarker);
            // The group is recorded before the next step replaces the POI's marker value with the
            // map marker id, which onInfoWindowClick matches against.
            markerGroup.add(poi.getMarker());

            // change markerId of pin into maps markerId

            poi.setMarker(mapMarker.getId());

            if (poi.isSelected()) {// activate marker on map

                mapMarker.showInfoWindow();

            }
        }

    }

    @Override
    public void onInfoWindowClick(Marker marker) {

        // handle info window clicks;

        Poi clickedPoi = null;

        // This lookup works because addPins stored each map marker id in its POI's marker field.
        for (Poi poi : mapComponent.getPois()) {

            if (marker.getId().equals(poi.getMarker())) {

                clickedPoi = poi;
                break;

            }

        }

        if (clickedPoi == null) {

            return;
        }

        appContext.setActivityStarted(true);

        if (StringUtils.isNotBlank(clickedPoi.getInternallink_component()) //
                && StringUtils.isNotBlank(clickedPoi.getInternallink_id())) {

            // open internal link

            // open new list from component

            appContext.getEventBus() //
                    .post(new LoadComponentEvent(ListComponent.class, clickedPoi.getInternallink_component(), false));

            // The list answer arrives later in onEventMainThread(ListComponent), which opens the
            // entry with this id.
            selectedListEntryId = clickedPoi.getInternallink_id();

            getActivity().setProgressBarIndeterminateVisibility(true);

        } else if (StringUtils.isBlank(clickedPoi.getLink())) {

            // open in Google Maps app

            Uri uri = Uri.parse("geo:0:0?q=" //
                    + clickedPoi.getLatitude() + "," + clickedPoi.getLongitude() //
                    + "(" //
                    + clickedPoi.getTitle() + ")");

            // For a POI at 52.5, 13.4 titled "Museum", the URI is "geo:0:0?q=52.5,13.4(Museum)".
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);

            // The intent is limited to the Google Maps app package.
            intent.setPackage("com.google.android.apps.maps");

            startActivity(intent);

        } else if (clickedPoi.getLink().startsWith("ext://")) {

            // external link -> call app

            appContext.setActivityStarted(true);

            String url = StringUtils.removeStart(clickedPoi.getLink(), "ext://");

            if (StringUtils.isEmpty(url)) {

                return;
            }

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

            getActivity().startActivity(intent);

        } else {

            // open WebView

            Intent intent = new Intent(getActivity(), MapLinkActivity.class);

            // MapLinkActivity receives the link and the POI title as extras.
            intent.putExtra("link", clickedPoi.getLink());
            intent.putExtra("title", clickedPoi.getTitle());
            startActivityForResult(intent, 0);

        }

    }

    /**
     * Resolves a view intent for the given URI string and, if one of the handling activities has a
     * class name containing both "google" and "maps", makes the intent explicit for the first such
     * activity; otherwise the implicit intent is returned unchanged.
     */
    public static Intent getMapsIntent(Context ctx, String latLng) {

        Uri uri = Uri.parse(latLng);

        Intent intent = new Intent(Intent.ACTION_VIEW, uri);

        List<ResolveInfo> resolveInfos = ctx.getPackageManager().queryIntentActivities(intent, 0);

        for (int i = 0; i < resolveInfos.size(); i++) {

            ResolveInfo res = resolveInfos.get(i);

            // use the first Google Maps activity found
            if (res.activityInfo.name.contains("google") //
                    && res.activityInfo.name.contains("maps")) {

                intent.setClassName(res.activityInfo.packageName, res.activityInfo.name);

                return intent;
            }
        }

        return intent;
    }

    @Override
    public void onResume() {

        // Applied on every resume, so portrait is requested again whenever the fragment comes back
        // to the foreground.
        super.onResume();

        // lock screen orientation to portrait
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

    }

    @Override
    public void onDestroy() {

        // appContext is null when the fragment never reached onActivityCreated and registered.
        if (appContext != null) {

            appContext.getEventBus().unregister(this);
        }

        super.onDestroy();
    }

}
