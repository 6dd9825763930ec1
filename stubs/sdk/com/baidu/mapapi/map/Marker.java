// Stand-in for the Baidu map SDK's Marker: a point on the map that may be dragged.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class Marker extends Overlay {
    LatLng position;
    final boolean draggable;
    final BitmapDescriptor icon;
    final int zIndex;

    Marker(MarkerOptions options) {
        position = options.position;
        draggable = options.draggable;
        icon = options.icon;
        zIndex = options.zIndex;
    }

    public LatLng getPosition() {
        return position;
    }
}
