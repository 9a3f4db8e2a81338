// Stand-in for the Google Maps Android API's SupportMapFragment: a support-library Fragment whose
// view is a plain FrameLayout and which hands its GoogleMap stand-in to the code (the real map view
// needs Google Play services, and the served Maps library is built on androidx, not on support 28).
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * The map is made with the first view and kept for the fragment's life, so a retained fragment
 * keeps its markers and camera across a configuration change.
 */
public class SupportMapFragment extends Fragment {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<OnMapReadyCallback> waiting = new ArrayList<OnMapReadyCallback>();
    private GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(inflater.getContext());
        if (map == null)
            map = new GoogleMap(inflater.getContext());
        map.setView(view);
        for (OnMapReadyCallback callback : waiting)
            postReady(callback);
        waiting.clear();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (map != null)
            map.setView(null);
    }

    /** The map, or null while no view has been created yet. */
    public GoogleMap getMap() {
        return map;
    }

    /**
     * The callback runs later on the main thread, once the map view exists.
     */
    public void getMapAsync(OnMapReadyCallback callback) {
        if (map != null)
            postReady(callback);
        else
            waiting.add(callback);
    }

    private void postReady(final OnMapReadyCallback callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }
}
