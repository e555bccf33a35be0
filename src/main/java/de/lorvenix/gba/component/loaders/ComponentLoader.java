package de.lorvenix.gba.component.loaders;

import android.util.Log;

import com.google.gson.Gson;

import de.lorvenix.de.tellavio.api.chat.Tellavio;
import de.lorvenix.gba.GbaApplication;
import de.lorvenix.gba.event.LoadComponentEvent;
import de.lorvenix.gba.utils.OpenListDetailEvent;
import de.lorvenix.portal.dto.component.ListComponent;
import de.lorvenix.portal.dto.component.dsa.DSAWS_IDCardInstance;

import io.paperdb.Paper;

import retrofit2.Response;

/**
 * Loads components by ref for LoadComponentEvents and posts them. A loaded component is kept in
 * Paper.book("components") and the kept copy serves later loads, unless the load is forced or the
 * ref is marked in Paper.book("dirtyFlags"). A sportausweis card instance is registered with the
 * server instead. A failed load posts a LoadComponentExceptionWrapper.
 */
public class ComponentLoader {

    private final GbaApplication app;

    public ComponentLoader(GbaApplication app) {
        this.app = app;
    }

    public void onEventBackgroundThread(LoadComponentEvent event) {
        // Activations belong to ComponentActivator.
        if (event.clazz == ComponentActivator.ComponentActivatorResponse.class) {
            return;
        }
        try {
            // Card registration never uses the kept copy or force.
            Object component = event.clazz == DSAWS_IDCardInstance.class ? registerCard(event) : load(event);
            for (Object arg : event.args) {
                // When this arg is present, the component must be a ListComponent. Otherwise the
                // cast fails and a LoadComponentExceptionWrapper is posted.
                if (arg instanceof OpenListDetailEvent) {
                    ((ListComponent) component).setSelectedPoiId(((OpenListDetailEvent) arg).poiId);
                }
            }
            app.getEventBus().post(component);
        } catch (Exception e) {
            Log.e(ComponentLoader.class.getSimpleName(), "could not load " + event.ref, e);
            app.getEventBus().post(new LoadComponentExceptionWrapper(e, event.ref));
        }
    }

    private Object load(LoadComponentEvent event) throws Exception {
        Object kept = Paper.book("components").read(event.ref);
        boolean dirty = Paper.book("dirtyFlags").read(event.ref, false);
        // A kept copy of another class under the same ref is ignored and loaded again. A ref with
        // no flag counts as clean.
        if (kept != null && event.clazz.isInstance(kept) && !event.force && !dirty) {
            return kept;
        }
        Response<okhttp3.ResponseBody> response = Tellavio.getTellavioAPI().loadComponent(event.ref).execute();
        if (!response.isSuccessful()) {
            // A non-2xx answer fails the load and leaves the kept copy and its dirty flag
            // untouched.
            throw new IllegalStateException("HTTP " + response.code());
        }
        Object component = new Gson().fromJson(response.body().string(), event.clazz);
        Paper.book("components").write(event.ref, component);
        // Cleared only after the write succeeds, so a failed write leaves the ref dirty and it is
        // fetched again next time.
        Paper.book("dirtyFlags").delete(event.ref);
        return component;
    }

    /**
     * args: card id, birthday (yyyy-MM-dd), zip code. A registered card is kept in
     * Paper.book("dsaCard") under the component's ref; a refused one comes back with its
     * registration error.
     */
    private Object registerCard(LoadComponentEvent event) throws Exception {
        // String.valueOf turns a null arg into "null". Fewer than three args throws and is posted
        // as a failure.
        Response<DSAWS_IDCardInstance> response = Tellavio.getTellavioAPI().registerCard(event.ref, app.getDeviceUuid(),
                String.valueOf(event.args.get(0)), String.valueOf(event.args.get(1)), String.valueOf(event.args.get(2))).execute();
        // Retrofit gives no body for a non-2xx answer.
        if (response.body() == null) {
            throw new IllegalStateException("HTTP " + response.code());
        }
        // A refused card is not kept, but it is still returned so the screen can show its error.
        if (response.body().getRegistrationError() == null) {
            Paper.book("dsaCard").write(event.ref, response.body());
        }
        return response.body();
    }
}
