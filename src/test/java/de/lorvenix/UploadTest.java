/*
 * Drives the photo upload form of the component up1. It opens the form through a
 * SelectComponentEvent, presses its buttons and feeds camera, gallery and permission results back
 * into the activity. It then reads the outcome from views, toasts, dialogs, Paper and the uploads
 * the local server recorded. The form's image path is kept in Paper under the key up1, so tests
 * write test images to that path before delivering a camera result. Each test calls openForm
 * first.
 */
package de.lorvenix;

import static de.lorvenix.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.net.Uri;
import android.view.Menu;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.afollestad.materialdialogs.MaterialDialog;

import de.lorvenix.gba.GbaApplication;
import de.lorvenix.gba.component.map.MapLinkActivity;
import de.lorvenix.gba.event.LocationUpdateEvent;
import de.lorvenix.gba.event.RequestLocationEvent;
import de.lorvenix.gba.event.SelectComponentEvent;
import de.lorvenix.gba.event.StopLocationTrackingEvent;
import de.lorvenix.gba.navigation.MainActivity3;
import de.lorvenix.gba.utils.CameraHelper;

import io.paperdb.Paper;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UploadTest {

    MainActivity3 main;

    void openForm() throws Exception {
        AppDriver.serve();
        main = AppDriver.start(new Intent()).get();
        // The contact is stored before the form opens, so the form can prefill it as the first
        // test checks.
        Paper.book("up1").write("contact", "a@b.de");
        GbaApplication.getInstance().getEventBus().post(new SelectComponentEvent("Fotos"));
        // The title hint comes from the component, so seeing it means the form was built from up1.
        waitFor(() -> "Titel?".equals(text(R.id.uploadImageTitle).getHint()));
    }

    TextView text(int id) {
        return main.findViewById(id);
    }

    void click(int id) {
        main.findViewById(id).performClick();
        waitFor(() -> true);
    }

    /**
     * Grants the permissions, then reports them to the activity as granted. The result array has
     * two entries, matching the two permissions the caller passes.
     */
    void grantAndResult(int requestCode, String... permissions) {
        shadowOf(main.getApplication()).grantPermissions(permissions);
        main.onRequestPermissionsResult(requestCode, permissions, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
    }

    @Test
    public void theFormFollowsItsComponent() throws Exception {
        openForm();

        assertEquals("Knipsen", text(R.id.resource_upload_label_camera).getText().toString());
        assertEquals("Kontakt?", text(R.id.uploadImageContact).getHint());
        assertEquals("a@b.de", text(R.id.uploadImageContact).getText().toString());
        // The background colour comes from the component's colour string.
        assertEquals(Color.parseColor("#EEEEEE"), ((ColorDrawable) main.findViewById(R.id.resource_upload_root_view).getBackground()).getColor());
        assertEquals(View.VISIBLE, main.findViewById(R.id.resource_upload_gps).getVisibility());

        Menu menu = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
        // The last toolbar item is the form's help entry.
        assertTrue(menu.getItem(menu.size() - 1).isVisible());
        menu.performIdentifierAction(menu.getItem(menu.size() - 1).getItemId(), 0);
        Intent help = shadowOf(main).getNextStartedActivity();
        assertEquals(MapLinkActivity.class.getName(), help.getComponent().getClassName());
        // The help link is the server URL followed by chat/help.
        assertEquals(AppDriver.server.url() + "chat/help", help.getStringExtra("link"));

        // With the component's JSON gone, recreating the activity must end in a toast.
        new File(AppDriver.data, "components/up1.json").delete();
        main.recreate();
        waitFor(() -> ShadowToast.shownToastCount() > 0);
    }

    @Test
    public void cameraAndGalleryImagesAreScaledAsTheComponentSays() throws Exception {
        openForm();
        click(R.id.resource_upload_camera_button);
        // The camera button asks for both camera and storage access under request code 9765.
        grantAndResult(9765, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent camera = waitFor(() -> shadowOf(main).getNextStartedActivity());
        // The capture target goes to the camera app as a content URI of the app's file provider.
        assertEquals("de.lorvenix.fileprovider", ((Uri) camera.getParcelableExtra("output")).getAuthority());
        // The test acts as the camera: it writes a 1600 by 1200 image to the path stored under up1
        // before reporting success.
        AppDriver.image(new File((String) Paper.get("up1")), 1600, 1200);
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK, null);
        // The form rescales that image to 40 pixels wide.
        assertEquals(40, BitmapFactory.decodeFile(Paper.get("up1")).getWidth());

        File picked = AppDriver.image(new File(main.getCacheDir(), "p.jpg"), 800, 800);
        // Kept to show that a cancelled pick leaves the camera image in place.
        String cameraFile = Paper.get("up1");
        click(R.id.resource_upload_gallery_button);
        Intent gallery = shadowOf(main).getNextStartedActivity();
        shadowOf(main).receiveResult(gallery, Activity.RESULT_CANCELED, null);
        assertEquals(cameraFile, Paper.get("up1"));
        // A successful pick gets a new path under up1, and the 800 by 800 image ends up 30 pixels
        // high.
        shadowOf(main).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        assertFalse(cameraFile.equals(Paper.get("up1")));
        assertEquals(30, BitmapFactory.decodeFile(Paper.get("up1")).getHeight());
    }

    @Test
    public void theUploadChecksItsFieldsInOrder() throws Exception {
        openForm();
        text(R.id.uploadImageContact).setText("");
        // Expected toasts in the order the form checks its fields: image, title, contact, comment.
        String[] messages = {"resourceuploadfragment_select_image", "resourceuploadfragment_insert_title",
                "resourceuploadfragment_insert_contact", "resourceuploadfragment_insert_comment"};
        // Slot 0 has no view, because the first check is met by creating an image file instead.
        int[] fields = {0, R.id.uploadImageTitle, R.id.uploadImageContact, R.id.uploadImageComment};
        for (int i = 0; i < messages.length; i++) {
            click(R.id.uploadImageButton);
            // Each click stops at the first unmet check; meeting it afterwards moves the next
            // click on to the following message.
            assertEquals(main.getString(main.getResources().getIdentifier(messages[i], "string", "de.lorvenix")), ShadowToast.getTextOfLatestToast());
            if (i == 0) {
                AppDriver.image(CameraHelper.createImageFile("up1"), 10, 10);
            } else {
                text(fields[i]).setText("x");
            }
        }
        // With location switched on but no fix received yet, the upload stops with a dialog saying
        // the position is unknown.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ((Switch) main.findViewById(R.id.resource_upload_gps)).setChecked(true);
        click(R.id.uploadImageButton);
        assertEquals(main.getString(R.string.resource_upload_gps_unknown), ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString());

        ((Switch) main.findViewById(R.id.resource_upload_gps)).setChecked(false);
        // The upload now fails after a recipient is chosen; the test waits for the button to be
        // enabled again and for a toast containing 404.
        new File(AppDriver.data, "components/up1.json").delete();
        // This click opens the recipient chooser, whose first row is picked below.
        click(R.id.uploadImageButton);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getRecyclerView().getChildAt(0).performClick();
        waitFor(() -> main.findViewById(R.id.uploadImageButton).isEnabled() && ShadowToast.getTextOfLatestToast().contains("404"));
    }

    @Test
    public void theUploadReachesTheServerWithTheChosenRecipientAndPosition() throws Exception {
        openForm();
        // The recorder is created before the switch is turned on, so it sees the event the switch
        // posts.
        AppDriver.Recorder recorder = new AppDriver.Recorder();
        AppDriver.image(CameraHelper.createImageFile("up1"), 10, 10);
        text(R.id.uploadImageTitle).setText("Titel");
        text(R.id.uploadImageComment).setText("Kommentar");
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ((Switch) main.findViewById(R.id.resource_upload_gps)).setChecked(true);
        // Switching location on asks for position updates.
        assertNotNull(recorder.last(RequestLocationEvent.class));
        Location location = new Location("gps");
        location.setLatitude(49.5);
        location.setLongitude(10.9);
        // The fix reaches the form as an event on the app's bus.
        GbaApplication.getInstance().getEventBus().post(new LocationUpdateEvent(location));

        click(R.id.uploadImageButton);
        MaterialDialog chooser = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Picking the second row sends recipient 1.
        chooser.getRecyclerView().getChildAt(1).performClick();
        waitFor(() -> "Danke!".equals(ShadowToast.getTextOfLatestToast()));

        Map<String, String> upload = new HashMap<>(AppDriver.server.uploads.get(0));
        // The file part's value is checked only for being a positive number, then removed so the
        // remaining fields can be compared exactly.
        assertTrue(Integer.parseInt(upload.remove("file")) > 0);
        // lat and long come from the posted fix, and ref is the component id up1.
        assertEquals(Map.of("title", "Titel", "comment", "Kommentar", "contact", "a@b.de", "lat", "49.5", "long", "10.9",
                "ref", "up1", "id", "u1", "recipient", "1", "file.filename", "upload.jpg"), upload);
        // After success the image file is deleted and the title cleared, while the contact stays
        // in Paper for the next upload.
        assertFalse(new File((String) Paper.get("up1")).exists());
        assertEquals("", text(R.id.uploadImageTitle).getText().toString());
        assertEquals("a@b.de", Paper.book("up1").read("contact"));

        ((Switch) main.findViewById(R.id.resource_upload_gps)).setChecked(false);
        // Turning location off posts a request to stop tracking.
        assertNotNull(recorder.last(StopLocationTrackingEvent.class));
    }
}
