/*
 * Lists the names of the apps the server returns. A tap posts an AppSwitchRequest with that app's
 * metadata and the host activity, and GbaApplication then stores the new app and restarts.
 */
package de.lorvenix.gba.component;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import de.lorvenix.de.tellavio.api.chat.Tellavio;
import de.lorvenix.gba.GbaFragment;
import de.lorvenix.gba.event.AppSwitchRequest;
import de.lorvenix.portal.dto.ProjectMetadata;

import java.util.Arrays;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Admin screen of a preview app: lists the apps the server offers; a tap asks to switch to it.
 */
public class AppSwitcherFragment extends GbaFragment {

    private ListView listView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        listView = new ListView(getActivity());
        return listView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The callback arrives on the main thread through Tellavio's executor. The isAdded check
        // skips a fragment that has already left its activity.
        Tellavio.getTellavioAPI().loadApps().enqueue(new Callback<ProjectMetadata[]>() {
            @Override
            public void onResponse(Call<ProjectMetadata[]> call, Response<ProjectMetadata[]> response) {
                if (isAdded() && response.body() != null) {
                    showApps(Arrays.asList(response.body()));
                }
            }

            @Override
            public void onFailure(Call<ProjectMetadata[]> call, Throwable t) {
                application.showToast(getActivity(), "Die Apps konnten nicht geladen werden.", android.view.Gravity.CENTER);
            }
        });
    }

    /**
     * Names are added in list order, so an adapter position is also an index into apps. For
     * example, a tap on the third row posts apps.get(2).
     */
    private void showApps(final List<ProjectMetadata> apps) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1);
        for (ProjectMetadata app : apps) {
            adapter.add(app.getName());
        }
        listView.setAdapter(adapter);
        // The host activity must implement GbaMainActivity, or this cast fails on the tap.
        listView.setOnItemClickListener((parent, view, position, id) ->
                application.getEventBus().post(new AppSwitchRequest(apps.get(position), (GbaMainActivity) getActivity())));
    }
}
