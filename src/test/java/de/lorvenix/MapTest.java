/*
 * Exercises the map component on a real main screen while its Google Maps objects record calls
 * instead of drawing. showMap starts the app and swaps the static delegates of the camera and icon
 * factories for recording proxies. It then hands the fragment a GoogleMap whose delegate is also a
 * recording proxy, so each Maps API call the fragment makes lands in calls as text and each Bitmap
 * passed along lands in icons. The tests assert on those strings and bitmaps, or click markers and
 * legend entries and check the calls and intents that follow. The last test checks only the static
 * maps-intent helper and needs no map.
 */
package de.lorvenix;

import static de.lorvenix.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.SubMenu;

import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;

import de.lorvenix.gba.component.map.MapFragment;
import de.lorvenix.gba.navigation.MainActivity3;
import de.lorvenix.portal.dto.ListEntry;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapTest {

    /** What the map's stand-in renderer was asked, as "Class.method [args]" of the Maps API. */
    final List<String> calls = new ArrayList<>();
    /**
     * Every Bitmap argument seen by any recording proxy, in call order, so index 0 is the first
     * icon the fragment handed over.
     */
    final List<Bitmap> icons = new ArrayList<>();
    MainActivity3 main;
    MapFragment map;

    /** A stand-in for a renderer interface: records the Maps API call behind each call and answers with defaults. */
    Object renderer(Class<?> type) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class[]{type}, (proxy, method, args) -> {
            // Finds which Maps API method caused this call by walking the current stack to the
            // nearest frame of a com.google.android.gms.maps class, such as GoogleMap.addMarker
            // calling into its delegate; get() throws if no such frame exists.
            StackTraceElement api = Arrays.stream(new Throwable().getStackTrace())
                    .filter(f -> f.getClassName().startsWith("com.google.android.gms.maps.")).findFirst().get();
            // The package is cut off, so class com.google.android.gms.maps.GoogleMap, method
            // setMapType and args [1] are stored as "GoogleMap.setMapType [1]", the exact form the
            // assertions compare against.
            calls.add(api.getClassName().replaceAll(".*\\.", "") + "." + api.getMethodName() + " " + Arrays.toString(args));
            // Null args, as passed for methods without parameters, count as an empty array.
            Arrays.stream(args == null ? new Object[0] : args).filter(a -> a instanceof Bitmap).forEach(a -> icons.add((Bitmap) a));
            Class<?> result = method.getReturnType();
            // A returned interface gets its own recording proxy, so calls on an added marker show
            // up as Marker.* entries. A String gets an id unique to this proxy, and a primitive
            // gets its zero value read from a fresh one-element array. Void and any other type get
            // null.
            return result.isInterface() ? renderer(result) : result == String.class ? "m" + System.identityHashCode(proxy)
                    : result.isPrimitive() && result != void.class ? Array.get(Array.newInstance(result, 1), 0) : null;
        });
    }

    /**
     * Builds the screen the map tests share; locationGranted decides whether fine location is
     * granted before the map becomes ready.
     */
    void showMap(boolean locationGranted) throws Exception {
        main = AppDriver.start();
        if (locationGranted) {
            shadowOf(main.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        // After start the content fragment is the map, as StartTest also expects.
        map = (MapFragment) main.getFragmentManager().findFragmentById(R.id.content_frame);
        // Waits until the fragment has made its first toolbar item, the legend, visible.
        waitFor(() -> ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().getItem(0).isVisible());
        // The factories' static interface fields are swapped before onMapReady, because the
        // fragment builds its camera update and marker icons through these factories while
        // handling it.
        for (Class<?> factory : List.of(CameraUpdateFactory.class, BitmapDescriptorFactory.class)) {
            for (Field field : factory.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && field.getType().isInterface()) {
                    field.setAccessible(true);
                    field.set(null, renderer(field.getType()));
                }
            }
        }
        // Only now does the fragment receive a map; everything it does with it from here on is
        // recorded.
        map.onMapReady(new GoogleMap((IGoogleMapDelegate) renderer(IGoogleMapDelegate.class)));
    }

    /**
     * Returns the poi-th marker the fragment keeps in its private markers list, read by
     * reflection; the index follows that list's order.
     */
    Marker marker(int poi) throws Exception {
        Field markers = MapFragment.class.getDeclaredField("markers");
        markers.setAccessible(true);
        return ((List<Marker>) markers.get(map)).get(poi);
    }

    @Test
    public void theMapShowsItsPointsCentredAsTheComponentSays() throws Exception {
        showMap(true);

        // Centre and zoom come from the component; the recorded camera update shows its LatLng and
        // zoom level.
        assertTrue(calls.contains("CameraUpdateFactory.newLatLngZoom [lat/lng: (49.5,10.9), 12.0]"));
        assertTrue(calls.contains("GoogleMap.setMapType [1]"));
        // Four points give four addMarker calls.
        assertEquals(4, calls.stream().filter(c -> c.startsWith("GoogleMap.addMarker")).count());
        // The first icon is checked by one pixel's colour, the second only for not being 32 pixels
        // wide.
        assertEquals(0xFFFF0000, icons.get(0).getPixel(16, 16));
        assertTrue(icons.get(1).getWidth() != 32);
        // Exactly one marker has its info window opened.
        assertEquals(1, calls.stream().filter(c -> c.startsWith("Marker.showInfoWindow")).count());
        assertTrue(calls.contains("GoogleMap.setMyLocationEnabled [true]"));
    }

    @Test
    public void withoutLocationAccessTheMapAsksForIt() throws Exception {
        showMap(false);

        // Without the permission the fragment requests it with code 9865, and, as the next line
        // checks, never turns on the my-location layer.
        assertEquals(9865, shadowOf(main).getLastRequestedPermission().requestCode);
        assertTrue(calls.stream().noneMatch(c -> c.startsWith("GoogleMap.setMyLocationEnabled")));
    }

    @Test
    public void theLegendHidesAndShowsAMarkerGroup() throws Exception {
        showMap(true);
        // The legend is the submenu of the first toolbar item, with its entries in the order
        // asserted below.
        SubMenu legend = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().getItem(0).getSubMenu();
        assertEquals("Rot", legend.getItem(0).getTitle().toString());
        assertEquals("Grün", legend.getItem(1).getTitle().toString());
        // Clearing here leaves only the calls the legend click causes.
        calls.clear();

        map.onMenuItemClick(legend.getItem(0));
        waitFor(() -> true);
        // List equality fixes both the count and the order of the visibility calls.
        assertEquals(List.of("Marker.setVisible [false]", "Marker.setVisible [true]", "Marker.setVisible [false]", "Marker.setVisible [true]"), calls);
    }

    @Test
    public void aPointsInfoWindowOpensItsLink() throws Exception {
        showMap(true);

        // Marker 0 opens a detail screen carrying the point's ListEntry as a serializable extra.
        map.onInfoWindowClick(marker(0));
        Intent detail = waitFor(() -> shadowOf(main).getNextStartedActivity());
        assertEquals("Zwei", ((ListEntry) detail.getSerializableExtra("listEntry")).getTitle());
        // Marker 1 opens a geo URI with the point's coordinates and label, addressed to the Google
        // Maps package.
        map.onInfoWindowClick(marker(1));
        Intent geo = shadowOf(main).getNextStartedActivity();
        assertEquals("geo:0:0?q=49.52,10.92(Geo)", geo.getDataString());
        assertEquals("com.google.android.apps.maps", geo.getPackage());
        // Marker 2 opens its web address directly as the intent data.
        map.onInfoWindowClick(marker(2));
        assertEquals(Uri.parse("https://example.org/x"), shadowOf(main).getNextStartedActivity().getData());
        // Marker 3 passes link and title as extras instead of data.
        map.onInfoWindowClick(marker(3));
        Intent web = shadowOf(main).getNextStartedActivity();
        assertEquals("https://example.org/w", web.getStringExtra("link"));
        assertEquals("Web", web.getStringExtra("title"));
    }

    @Test
    public void theMapsIntentPrefersGoogleMaps() throws Exception {
        main = AppDriver.start();
        // With no resolver registered for the geo URI, the intent stays implicit.
        assertEquals(null, MapFragment.getMapsIntent(main, "geo:1,2").getComponent());
        // The other viewer is registered first, so the choice below does not come from list order.
        for (String name : new String[]{"other.Viewer", "com.google.android.maps.MapsActivity"}) {
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = "p";
            info.activityInfo.name = name;
            shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:1,2")), info);
        }
        // Once the Google Maps activity can handle the URI, the helper pins the intent to that
        // activity's class.
        assertEquals("com.google.android.maps.MapsActivity", MapFragment.getMapsIntent(main, "geo:1,2").getComponent().getClassName());
    }
}
