// Stand-in for the Baidu map SDK's BitmapDescriptor: holds the resource id of a marker icon.
package com.baidu.mapapi.map;

public class BitmapDescriptor {
    final int resourceId;
    boolean recycled;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    public void recycle() {
        recycled = true;
    }
}
