// Stand-in for the Baidu map SDK's MapStatusUpdate: either a new centre or a whole new map status.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class MapStatusUpdate {
    final LatLng target;
    final MapStatus status;

    MapStatusUpdate(LatLng target, MapStatus status) {
        this.target = target;
        this.status = status;
    }

    MapStatus applyTo(MapStatus current) {
        if (status != null)
            return status;
        return new MapStatus(target, current.zoom);
    }
}
