// Stand-in for the Baidu map SDK's BaiduMap: holds the markers, map status and location data shown by a MapView.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {
    public static final int MAP_TYPE_NORMAL = 1;

    public interface OnMarkerDragListener {
        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);

        void onMarkerDragStart(Marker marker);
    }

    private final MapView view;
    final List<Marker> markers = new ArrayList<Marker>();
    OnMarkerDragListener dragListener;
    MapStatus status = new MapStatus(new LatLng(0, 0), 12);
    MyLocationData myLocationData;
    boolean myLocationEnabled;
    int mapType = MAP_TYPE_NORMAL;

    BaiduMap(MapView view) {
        this.view = view;
    }

    public void setMapType(int mapType) {
        this.mapType = mapType;
        view.invalidate();
    }

    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
        dragListener = listener;
    }

    /** Only MarkerOptions are supported; the returned overlay is a Marker. */
    public Overlay addOverlay(OverlayOptions options) {
        Marker marker = new Marker((MarkerOptions) options);
        markers.add(marker);
        view.invalidate();
        return marker;
    }

    public void setMapStatus(MapStatusUpdate update) {
        status = update.applyTo(status);
        view.invalidate();
    }

    /** Applies the update at once; there is no animation. */
    public void animateMapStatus(MapStatusUpdate update) {
        setMapStatus(update);
    }

    public MapStatus getMapStatus() {
        return status;
    }

    public void setMyLocationData(MyLocationData data) {
        myLocationData = data;
        view.invalidate();
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
        view.invalidate();
    }
}
