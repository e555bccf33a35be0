/*
 * Declares the server calls as Retrofit endpoints. Each method returns a Call that the caller runs
 * either blocking with execute or asynchronously with enqueue. Path parameters fill URL segments
 * relative to the base URL. Form posts send URL-encoded fields, and the upload sends multipart
 * parts. getTellavioAPI builds the proxy from the server URL kept by GbaApplication. Gson turns
 * the JSON bodies into the DTO types, and enqueue callbacks are delivered on the main looper.
 */
package de.lorvenix.de.tellavio.api.chat;

import android.os.Handler;
import android.os.Looper;

import de.lorvenix.gba.GbaApplication;
import de.lorvenix.gba.component.loaders.ComponentActivator;
import de.lorvenix.portal.dto.Beacon;
import de.lorvenix.portal.dto.DeviceInfo;
import de.lorvenix.portal.dto.ProjectMetadata;
import de.lorvenix.portal.dto.ProjectSpecification;
import de.lorvenix.portal.dto.component.ResourceUploadComponent;
import de.lorvenix.portal.dto.component.dsa.DSAWS_IDCardInstance;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;

/**
 * The app's server API, on the app's server URL.
 */
public interface Tellavio {

    /**
     * SplashScreen stores this result and falls back to the stored copy when this call fails.
     */
    @GET("spec/{appId}")
    Call<ProjectSpecification> loadProjectSpecification(@Path("appId") String appId);

    @GET("device/{appId}/{deviceId}")
    Call<DeviceInfo> loadDeviceInfo(@Path("appId") String appId, @Path("deviceId") String deviceId);

    /** Any component by its ref, as JSON of its own class. */
    @GET("component/{ref}")
    Call<ResponseBody> loadComponent(@Path("ref") String ref);

    /**
     * Same path as loadComponent, but Gson decodes the body straight into ResourceUploadComponent
     * instead of handing back the raw body.
     */
    @GET("component/{ref}")
    Call<ResourceUploadComponent> loadResourceUploadComponent(@Path("ref") String ref);

    @GET("beacons/{appId}")
    Call<Beacon[]> loadBeacons(@Path("appId") String appId);

    @GET("apps")
    Call<ProjectMetadata[]> loadApps();

    /**
     * ComponentActivator sends its event's first argument as type and the event's ref as id.
     */
    @FormUrlEncoded
    @POST("activate/{appId}/{deviceId}")
    Call<ComponentActivator.ComponentActivatorResponse> activate(@Path("appId") String appId, @Path("deviceId") String deviceId,
                                                                @Field("type") String type, @Field("id") String id);

    /**
     * ComponentLoader passes card id, birthday and zip as String.valueOf of its three event
     * arguments.
     */
    @FormUrlEncoded
    @POST("dsa/{ref}/{deviceId}")
    Call<DSAWS_IDCardInstance> registerCard(@Path("ref") String ref, @Path("deviceId") String deviceId, @Field("cardId") String cardId,
                                            @Field("birthday") String birthday, @Field("zip") String zip);

    @FormUrlEncoded
    @POST("pushtoken/{appId}/{deviceId}")
    Call<ResponseBody> registerPushToken(@Path("appId") String appId, @Path("deviceId") String deviceId, @Field("token") String token);

    /**
     * The coordinate parts go out under the names "lat" and "long", although the parameter for the
     * second is named lng.
     */
    @Multipart
    @POST("upload")
    Call<ResponseBody> uploadImage(@Part MultipartBody.Part file, @Part("comment") RequestBody comment, @Part("contact") RequestBody contact,
                                   @Part("title") RequestBody title, @Part("lat") RequestBody lat, @Part("long") RequestBody lng,
                                   @Part("ref") RequestBody ref, @Part("id") RequestBody id, @Part("recipient") RequestBody recipient);

    /**
     * The API on the app's server URL; callbacks run on the main thread.
     */
    static Tellavio getTellavioAPI() {
        // A new Retrofit instance is built on every call, so a changed server_url setting applies
        // to the next request. Retrofit rejects a base URL whose path does not end in "/". Posting
        // through a main-looper Handler lets enqueue callbacks touch views, while execute still
        // runs on the calling thread.
        return new Retrofit.Builder()
                .baseUrl(GbaApplication.getInstance().getServerUrl())
                .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(Tellavio.class);
    }
}
