// Stand-in for the Baidu location SDK's LocationClient: posts the device position to its listeners on the main looper.
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.PlaceData;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
    private LocationClientOption option = new LocationClientOption();
    private boolean started;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!started)
                return;
            BDLocation location = currentLocation();
            for (BDLocationListener l : new ArrayList<BDLocationListener>(listeners))
                l.onReceiveLocation(location);
            if (started && option.scanSpan >= 1000)
                handler.postDelayed(this, option.scanSpan);
        }
    };

    public LocationClient(Context context) {
        this.context = context;
    }

    public void registerLocationListener(BDLocationListener listener) {
        if (!listeners.contains(listener))
            listeners.add(listener);
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void start() {
        if (started)
            return;
        started = true;
        handler.post(tick);
    }

    public void stop() {
        started = false;
        handler.removeCallbacks(tick);
    }

    /**
     * Ignores the option's coorType and openGps and always reports a 30 m radius, whereas the
     * Baidu client returns coordinates in the requested type with the fix's own accuracy.
     */
    private static BDLocation currentLocation() {
        double[] device = PlaceData.device();
        PlaceData.Place p = PlaceData.nearest(device[0], device[1]);
        if (p == null)
            return new BDLocation(device[0], device[1], 30f, null, null, null);
        return new BDLocation(device[0], device[1], 30f, p.city, p.district, p.address);
    }
}
