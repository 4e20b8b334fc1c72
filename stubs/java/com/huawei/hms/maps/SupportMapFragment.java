// Stand-in for Huawei Map Kit's SupportMapFragment: Map Kit is not served here and needs HMS Core on a device.
package com.huawei.hms.maps;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike Map Kit's fragment, which renders a map, this stub's view is an empty FrameLayout.
 */
public class SupportMapFragment extends Fragment {
    private final HuaweiMap map = new HuaweiMap();
    private final List<OnMapReadyCallback> pending = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        List<OnMapReadyCallback> waiting = new ArrayList<>(pending);
        pending.clear();
        for (OnMapReadyCallback callback : waiting) {
            deliver(callback);
        }
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        if (getView() != null) {
            deliver(callback);
        } else {
            pending.add(callback);
        }
    }

    private void deliver(OnMapReadyCallback callback) {
        callback.onMapReady(map);
        map.loaded();
    }
}
