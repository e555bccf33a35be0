/*
 * Lets the user pick a gallery image or take a photo, fill in title, contact and comment,
 * optionally attach the device position, and upload everything as one multipart request to the
 * Tellavio API. onViewCreated loads a ResourceUploadComponent asynchronously and posts it on the
 * event bus. onEventMainThread(ResourceUploadComponent) then styles the screen, sets the image
 * scaling and compression limits, and enables the upload. The current image path is persisted with
 * Paper under componentRef and re-read by lastImageFile on each use. Permission grants and
 * location fixes arrive as event bus events. A confirmed upload deletes the image, clears the form
 * and remembers the contact.
 */
package de.lorvenix.gba.component;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import de.lorvenix.R;
import de.lorvenix.de.tellavio.api.chat.Tellavio;
import de.lorvenix.gba.GbaFragment;
import de.lorvenix.gba.component.map.MapLinkActivity;
import de.lorvenix.gba.event.CameraAccessGrantedEvent;
import de.lorvenix.gba.event.ExtStorageAccessGrantedEvent;
import de.lorvenix.gba.event.LocationUpdateEvent;
import de.lorvenix.gba.event.RequestLocationEvent;
import de.lorvenix.gba.event.StopLocationTrackingEvent;
import de.lorvenix.gba.event.UploadImageResult;
import de.lorvenix.gba.utils.CameraHelper;
import de.lorvenix.gba.utils.StringUtils;
import de.lorvenix.portal.dto.component.ResourceUploadComponent;

import io.paperdb.Paper;

import java.io.File;
import java.io.InputStream;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.apache.commons.io.FileUtils;

import pub.devrel.easypermissions.EasyPermissions;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

/**
 * Every view reference is looked up in onActivityCreated, and uploadComponent stays null until the
 * component load succeeds, so handlers that need the component check for null first.
 */
public class ResourceUploadFragment extends GbaFragment {

    /**
     * Request code for the combined camera and external storage permission request made in
     * openCamera.
     */
    public static final int CAMERA_PERMISSION = 9765;

    /**
     * Request code for the storage permission request made in pickImage.
     */
    public static final int EXT_STORAGE_PERMISSION = 9665;

    /**
     * Request code for the fine location permission request made in requestLocation.
     */
    public static final int LOCATION_PERMISSION = 9865;

    /**
     * Request code for the gallery picker; onActivityResult branches on it.
     */
    static final int GALLERY_RESULT = 7654;

    /**
     * Request code for the camera intent; onActivityResult branches on it and restores
     * imageBeforeCamera when the result is cancelled.
     */
    static final int CAMERA_RESULT = 8976;

    private FloatingActionButton uploadButton;

    private EditText comment;

    private EditText title;

    private EditText contact;

    /**
     * Sent as the recipient form field. It is only changed by the chooser dialog, so it keeps its
     * last choice between uploads.
     */
    private int recipientIndex = 0;

    private ImageView backgroundImage;

    private ImageView previewImage;

    private ResourceUploadComponent uploadComponent;

    private TextView labelCamera;

    private TextView labelGallery;

    private TextView uploadLabel;

    private String helpPageUrl;

    private Switch checkSendPosition;

    private TextView checkSendLabel;

    /**
     * Null until the first LocationUpdateEvent. The upload click refuses to send while the
     * position switch is on and this is still null.
     */
    private Double latitude = null;

    private Double longitude = null;

    /**
     * Filled from the component's confirm text. If it is still null at the first confirmation, it
     * is replaced by the string resource and kept.
     */
    private String confirmMessage;

    /**
     * The default bounds and JPEG quality passed to CameraHelper, used unless the component
     * supplies its own values.
     */
    private Integer userScaleHeight = 900;

    private Integer userScaleWidth = 1200;

    private Integer userImageCompression = 90;

    /**
     * Created hidden in onCreateOptionsMenu and only made visible in onPrepareOptionsMenu once a
     * help URL is known.
     */
    private MenuItem helpMenuItem;

    /**
     * The image path stored before the camera was opened. A cancelled camera restores it.
     */
    private String imageBeforeCamera;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
        // The progress indicator stays visible until the component arrives and is hidden in
        // onEventMainThread(ResourceUploadComponent). If that load fails, onFailure hides it.
        application.showGlobalProgress(true);
        backgroundImage = (ImageView) getView().findViewById(R.id.upload_background);
        previewImage = (ImageView) getView().findViewById(R.id.imagePreview);
        comment = (EditText) getView().findViewById(R.id.uploadImageComment);
        title = (EditText) getView().findViewById(R.id.uploadImageTitle);
        contact = (EditText) getView().findViewById(R.id.uploadImageContact);

        // Starts with the app color and switches to the parsed menu text color. Any throwable,
        // such as a missing DTO, a null string or an unparsable color, leaves the app color in
        // place.
        int color = application.getAppColor();
        try {
            color = Color.parseColor(application.getAppColorDTO().getAos_menuTextColor());
        } catch (Throwable t) {
        }

        FloatingActionButton button = (FloatingActionButton) getView().findViewById(R.id.resource_upload_camera_button);
        button.setBackgroundTintList(ColorStateList.valueOf(color));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCamera();
            }
        });
        labelCamera = (TextView) getView().findViewById(R.id.resource_upload_label_camera);
        labelCamera.setTextColor(color);

        button = (FloatingActionButton) getView().findViewById(R.id.resource_upload_gallery_button);
        button.setBackgroundTintList(ColorStateList.valueOf(color));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickImage();
            }
        });
        labelGallery = (TextView) getView().findViewById(R.id.resource_upload_label_gallery);
        labelGallery.setTextColor(color);

        checkSendPosition = (Switch) getView().findViewById(R.id.resource_upload_gps);
        // Turning the switch on asks for location, and turning it off posts a stop event. Latitude
        // and longitude are not cleared when it is turned off.
        checkSendPosition.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    requestLocation();
                } else {
                    stopLocationTracking();
                }
            }
        });
        checkSendLabel = (TextView) getView().findViewById(R.id.resource_upload_gps_label);
        checkSendLabel.setTextColor(color);

        uploadLabel = (TextView) getView().findViewById(R.id.resource_upload_send_label);
        uploadLabel.setTextColor(color);

        uploadButton = (FloatingActionButton) getView().findViewById(R.id.uploadImageButton);
        uploadButton.setBackgroundTintList(ColorStateList.valueOf(color));
        uploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The checks run in order: image, title, contact, comment. The first failing check
                // shows its toast and stops, so only one hint appears per click.
                if (!lastImageFile().exists()) {
                    application.showToast(getActivity(), getString(R.string.resourceuploadfragment_select_image), Gravity.BOTTOM);
                    return;
                }

                if (StringUtils.isEmpty(title.getText().toString())) {
                    application.showToast(getActivity(), getString(R.string.resourceuploadfragment_insert_title), Gravity.BOTTOM);
                    return;
                }

                if (StringUtils.isEmpty(contact.getText().toString())) {
                    application.showToast(getActivity(), getString(R.string.resourceuploadfragment_insert_contact), Gravity.BOTTOM);
                    return;
                }

                if (StringUtils.isEmpty(comment.getText().toString())) {
                    application.showToast(getActivity(), getString(R.string.resourceuploadfragment_insert_comment), Gravity.BOTTOM);
                    return;
                }

                // When the position is requested but no fix has arrived yet, a dialog explains
                // this and nothing is sent.
                if (checkSendPosition.isChecked() && latitude == null) {

                    new MaterialDialog.Builder(getActivity()).content(R.string.resource_upload_gps_unknown).positiveText(R.string.default_ok).show();

                } else if (uploadComponent != null) {

                    // With two or more recipients the user picks one first, and the upload starts
                    // from the selection callback. With one recipient or none, index 0 is sent.
                    // Nothing is sent before the component has arrived.
                    if (uploadComponent.getRecipients().size() > 1) {

                        // Passing -1 starts the list with no item preselected, and returning true
                        // accepts the tap. With recipients [A, B, C], tapping B sets
                        // recipientIndex to 1, which is sent as "1".
                        MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                                .title(uploadComponent.getRecipientChooserText())
                                .items(uploadComponent.getRecipients())
                                .itemsCallbackSingleChoice(-1, new MaterialDialog.ListCallbackSingleChoice() {
                                    @Override
                                    public boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                                        recipientIndex = which;
                                        doUpload();
                                        return true;
                                    }
                                })
                                .build();
                        dialog.show();
                    } else {
                        doUpload();
                    }
                }
            }
        });
    }

    /**
     * The global progress is shown and the upload button is disabled until either callback runs,
     * which blocks a second tap from sending the same image twice. This depends on uploadComponent
     * being non-null.
     */
    private void doUpload() {

        application.showGlobalProgress(true);
        uploadButton.setEnabled(false);
        // The file is sent as form field "file" with filename "upload.jpg", whatever the name of
        // the local file.
        MultipartBody.Part photoPart = MultipartBody.Part.createFormData("file", "upload.jpg", RequestBody.create(MediaType.parse("image/jpg"), lastImageFile()));
        RequestBody commentPart = RequestBody.create(MultipartBody.FORM, comment.getText().toString());
        RequestBody contactPart = RequestBody.create(MultipartBody.FORM, contact.getText().toString());
        RequestBody titlePart = RequestBody.create(MultipartBody.FORM, title.getText().toString());
        // Latitude and longitude default to empty strings, so both fields are always present in
        // the request even when no position is sent.
        RequestBody latPart = RequestBody.create(MultipartBody.FORM, "");
        RequestBody longPart = RequestBody.create(MultipartBody.FORM, "");
        RequestBody refPart = RequestBody.create(MultipartBody.FORM, uploadComponent.getComponentRef());
        RequestBody idPart = RequestBody.create(MultipartBody.FORM, uploadComponent.getId());
        RequestBody recipientPart = RequestBody.create(MultipartBody.FORM, String.valueOf(recipientIndex));

        // The switch is read again here. Coming from the click handler, a checked switch already
        // implies a non-null latitude, and longitude is set in the same event handler.
        if (checkSendPosition.isChecked()) {
            latPart = RequestBody.create(MultipartBody.FORM, latitude.toString());
            longPart = RequestBody.create(MultipartBody.FORM, longitude.toString());
        }

        // The call is enqueued asynchronously. Retrofit on Android delivers these callbacks on the
        // main thread, so they can touch the views directly.
        Tellavio
            .getTellavioAPI()
            .uploadImage(photoPart, commentPart, contactPart, titlePart, latPart, longPart, refPart, idPart, recipientPart)
            .enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    // Only a successful response counts, since the confirmation also deletes the
                    // image and clears the form. An error status is reported as a failure.
                    if (!response.isSuccessful()) {
                        onFailure(call, new HttpException(response));
                        return;
                    }
                    showUploadConfirmMessage();
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    // A failure only re-enables the button and hides the progress. The form and
                    // the image stay as they were, so the user can retry.
                    application.showToast(application, t.getMessage(), Gravity.CENTER);
                    application.showGlobalProgress(false);
                    uploadButton.setEnabled(true);
                }
            });
    }

    /**
     * Handles a click on choose existing
     */
    private void pickImage() {

        // The gallery path only needs storage permission. After a grant,
        // ExtStorageAccessGrantedEvent calls this method again.
        if (EasyPermissions.hasPermissions(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

            Intent intent = CameraHelper.createGalleryIntent(componentRef);
            // The started flag is set before launching and reset in onActivityResult for every
            // result.
            application.setActivityStarted(true);
            startActivityForResult(intent, GALLERY_RESULT);

        } else {
            EasyPermissions.requestPermissions(getActivity(), getString(R.string.resourceuploadfragment_camera_rationale), EXT_STORAGE_PERMISSION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }

    /**
     * Handles a click on take photo
     */
    private void openCamera() {

        if (EasyPermissions.hasPermissions(getActivity(), Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

            // Reads the stored image path, or "first.jpg" if none is stored, before the camera
            // target is created, so a cancelled capture can put it back.
            imageBeforeCamera = Paper.get(componentRef, "first.jpg");
            File target = CameraHelper.createImageFile(componentRef);
            // The authority is the package name plus ".fileprovider", which has to match the
            // provider declared for the app, or getUriForFile throws.
            Uri cameraURI = FileProvider.getUriForFile(getActivity(), application.getPackageName() + ".fileprovider", target);
            Intent intent = CameraHelper.createCameraIntent(componentRef, cameraURI);
            application.setActivityStarted(true);
            startActivityForResult(intent, CAMERA_RESULT);

        } else {
            EasyPermissions.requestPermissions(getActivity(), getString(R.string.resourceuploadfragment_camera_rationale), CAMERA_PERMISSION, new String[] {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE});
        }

    }

    /**
     * Requests the current location, asking for the permission first if needed
     */
    private void requestLocation() {

        // With permission, a RequestLocationEvent is posted, and the fix returns later as a
        // LocationUpdateEvent.
        if (EasyPermissions.hasPermissions(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {
            application.getEventBus().post(new RequestLocationEvent());
        } else {
            EasyPermissions.requestPermissions(getActivity(), "Um den aktuellen Standort zu übertragen, wird Zugriff auf den Standort benötigt", LOCATION_PERMISSION, Manifest.permission.ACCESS_FINE_LOCATION);
        }
    }

    private void stopLocationTracking() {
        application.getEventBus().post(new StopLocationTrackingEvent());
    }

    /**
     * These two handlers retry the action once its permission is granted. They do nothing if the
     * fragment is no longer attached.
     */
    public void onEventMainThread(CameraAccessGrantedEvent event) {
        if (!isAdded()) { return; }
        openCamera();
    }

    public void onEventMainThread(ExtStorageAccessGrantedEvent event) {
        if (!isAdded()) { return; }
        pickImage();
    }

    /**
     * The stored path is re-read on every call, so callers always see the latest stored path. A
     * file that does not exist means no image is ready.
     */
    private File lastImageFile() {
        String current = Paper.get(componentRef, "first.jpg");
        return new File(current);
    }

    /**
     * Android calls onActivityResult before onResume, so the preview here already shows an image
     * just chosen or captured.
     */
    @Override
    public void onResume() {
        super.onResume();
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        if (lastImageFile().exists()) {
            Glide.with(this).load(lastImageFile()).into(previewImage);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The load starts in onViewCreated, while the view references are only assigned in
        // onActivityCreated. Sending the result through the event bus defers its handling to the
        // main thread.
        Callback<ResourceUploadComponent> callback = new Callback<ResourceUploadComponent>() {

            @Override
            public void onResponse(Call<ResourceUploadComponent> call, Response<ResourceUploadComponent> response) {
                // The component goes through the event bus, so it is handled on the main thread in
                // onEventMainThread(ResourceUploadComponent). A response with no body, such as an
                // error status, is reported as a failure.
                ResourceUploadComponent component = response.body();
                if (component == null) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                application.getEventBus().post(component);
            }

            @Override
            public void onFailure(Call<ResourceUploadComponent> call, Throwable t) {
                application.showGlobalProgress(false);
                application.showToast(application, t.getMessage(), Gravity.CENTER);
            }
        };

        Tellavio.getTellavioAPI().loadResourceUploadComponent(componentRef).enqueue(callback);

    }

    /**
     * This only ever shows the item and never hides it again. invalidateOptionsMenu in the
     * component handler triggers it once a help URL exists.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        if (uploadComponent != null && StringUtils.isNotEmpty(uploadComponent.getHtmlHelpUrl())) {
            helpMenuItem.setVisible(true);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        helpMenuItem = menu.add(getString(R.string.resourceuploadfragment_menu_info));
        helpMenuItem.setIcon(R.drawable.ic_info_outline_white_48dp);
        helpMenuItem.setCheckable(false);
        helpMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        helpMenuItem.setVisible(false);
        helpMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                Intent intent = new Intent(getActivity(), MapLinkActivity.class);
                intent.putExtra("link", helpPageUrl);
                // Request code 200 matches neither branch in onActivityResult, so that result only
                // resets the started flag. Returning false leaves the click open to further menu
                // handling.
                startActivityForResult(intent, 200);
                return false;
            }
        });
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.photo_upload, container, false);
    }

    /**
     * The component is stored before the isAdded check, so the upload and the menu can use it even
     * when the UI update is skipped.
     */
    public void onEventMainThread(ResourceUploadComponent uploadComponent) {

        this.uploadComponent = uploadComponent;

        if (!isAdded()) { return; }

        application.showGlobalProgress(false);

        // Color.parseColor accepts forms such as "#RRGGBB" or "#AARRGGBB". Each blank label keeps
        // the layout's default text.
        if (StringUtils.isNotBlank(uploadComponent.getBackgroundColor())) {
            getActivity().findViewById(R.id.resource_upload_root_view).setBackgroundColor(Color.parseColor(uploadComponent.getBackgroundColor()));
        }
        if (StringUtils.isNotBlank(uploadComponent.getBackgroundImageUrl())) {
            application.getImageLoader().load(backgroundImage, this.uploadComponent.getBackgroundImageUrl(), false);
        }
        if (StringUtils.isNotBlank(uploadComponent.getChooseCameraLabel())) {
            labelCamera.setText(uploadComponent.getChooseCameraLabel());
        }
        if (StringUtils.isNotBlank(uploadComponent.getChooseLibraryLabel())) {
            labelGallery.setText(uploadComponent.getChooseLibraryLabel());
        }
        if (StringUtils.isNotBlank(uploadComponent.getUploadLabel())) {
            uploadLabel.setText(uploadComponent.getUploadLabel());
        }
        if (StringUtils.isNotBlank(uploadComponent.getHtmlHelpUrl())) {
            helpPageUrl = uploadComponent.getHtmlHelpUrl();
        }
        if (StringUtils.isNotBlank(uploadComponent.getTitleLabel())) {
            title.setHint(uploadComponent.getTitleLabel());
        }
        if (StringUtils.isNotBlank(uploadComponent.getContactLabel())) {
            contact.setHint(uploadComponent.getContactLabel());
        }
        // A null scaling or compression value keeps the current setting, which is initially 1200
        // by 900 at quality 90.
        if (uploadComponent.getImageScaleHeight() != null) {
            userScaleHeight = uploadComponent.getImageScaleHeight();
        }
        if (uploadComponent.getImageScaleWidth() != null) {
            userScaleWidth = uploadComponent.getImageScaleWidth();
        }
        if (uploadComponent.getImageCompression() != null) {
            userImageCompression = uploadComponent.getImageCompression();
        }
        // INVISIBLE rather than GONE keeps the space these views take in the layout.
        if (uploadComponent.isGeoTracking()) {
            checkSendPosition.setVisibility(View.VISIBLE);
            checkSendLabel.setVisibility(View.VISIBLE);
        } else {
            checkSendPosition.setVisibility(View.INVISIBLE);
            checkSendLabel.setVisibility(View.INVISIBLE);
        }

        // Restores the contact saved in the componentRef book by showUploadConfirmMessage, so the
        // user doesn't have to retype it.
        String readContact = Paper.book(componentRef).read("contact");
        if (readContact != null) {
            contact.setText(readContact);
        }

        confirmMessage = uploadComponent.getConfirmtext();

        getActivity().invalidateOptionsMenu();
    }

    @Override
    public void onActivityResult(final int requestCode, int resultCode, final Intent data) {

        // Runs for every request code, including a cancelled result. A cancelled camera or gallery
        // keeps the image chosen before, so the camera's new file is given up again.
        application.setActivityStarted(false);
        if (resultCode != Activity.RESULT_OK) {
            if (requestCode == CAMERA_RESULT && imageBeforeCamera != null) {
                Paper.put(componentRef, imageBeforeCamera);
            }
            return;
        }
        try {

            // handle choose image
            if (requestCode == GALLERY_RESULT) {

                // Each call to getInputStream opens a fresh stream from the returned URI, so the
                // decoder can read the content more than once.
                CameraHelper.StreamProvider provider = new CameraHelper.StreamProvider() {
                    @Override
                    public InputStream getInputStream() throws Exception {
                        return application.getContentResolver().openInputStream(data.getData());
                    }
                };

                File target = CameraHelper.createImageFile(componentRef);
                // The picked image is decoded within the width and height limits and written as a
                // JPEG at userImageCompression into a new file for this component.
                CameraHelper.compressToFile(CameraHelper.decodeSampledBitmapFromStream(provider, userScaleWidth, userScaleHeight), target, userImageCompression);
            }

            // handle take photo
            if (requestCode == CAMERA_RESULT) {
                // The captured photo is scaled and compressed in the file that lastImageFile
                // resolves to, using the same limits as gallery images.
                CameraHelper.processCameraResult(lastImageFile(), userScaleWidth, userScaleHeight, userImageCompression);
            }
        } catch (Exception e) {
            // Errors are only logged, so the preview in onResume shows whatever file exists after
            // a failed conversion.
            Log.e(ResourceUploadFragment.class.getSimpleName(), "problem", e);
        }
    }

    /**
     * The same confirmation, form reset and image deletion also run when an UploadImageResult
     * event is posted.
     */
    public void onEventMainThread(UploadImageResult event) {
        showUploadConfirmMessage();
    }

    /**
     * Title, comment and preview are cleared, but the contact is kept and written to storage.
     * Deleting the file makes lastImageFile().exists() false, so the next upload needs a new
     * image.
     */
    private void showUploadConfirmMessage() {

        application.showGlobalProgress(false);
        uploadButton.setEnabled(true);

        if (confirmMessage == null) {
            confirmMessage = application.getString(R.string.resourceuploadfragment_confirm);
        }
        application.showToast(application, confirmMessage, Gravity.CENTER);

        FileUtils.deleteQuietly(lastImageFile());

        previewImage.setImageDrawable(null);
        comment.setText("");
        title.setText("");

        Paper.book(componentRef).write("contact", contact.getText().toString());
    }

    /**
     * Each update overwrites the previous coordinates. They persist after the switch is turned off
     * and are sent again only if it is turned back on.
     */
    public void onEventMainThread(LocationUpdateEvent event) {

        if (!isAdded()) { return; }

        application.showToast(getActivity(), "Position bestimmt", Gravity.CENTER);
        latitude = event.location.getLatitude();
        longitude = event.location.getLongitude();
    }
}
