// Stand-in for the Baidu map SDK's GeoCoder: answers reverse geocodes from baidu-places.json on the main looper.
package com.baidu.mapapi.search.geocode;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.PlaceData;
import com.baidu.mapapi.search.core.SearchResult;

public class GeoCoder {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnGetGeoCoderResultListener listener;

    private GeoCoder() {
    }

    public static GeoCoder newInstance() {
        return new GeoCoder();
    }

    public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
        this.listener = listener;
    }

    /** Releases the coder; answers still on their way reach no listener. */
    public void destroy() {
        listener = null;
    }

    /**
     * Returns void here, while the Baidu method returns a boolean telling whether the request went
     * out.
     */
    public void reverseGeoCode(ReverseGeoCodeOption option) {
        PlaceData.Place p = option.location == null ? null
                : PlaceData.nearest(option.location.latitude, option.location.longitude);
        final ReverseGeoCodeResult result;
        if (p == null) {
            result = new ReverseGeoCodeResult(SearchResult.ERRORNO.RESULT_NOT_FOUND, null, null);
        } else {
            ReverseGeoCodeResult.AddressComponent detail = new ReverseGeoCodeResult.AddressComponent();
            detail.city = p.city;
            detail.district = p.district;
            result = new ReverseGeoCodeResult(SearchResult.ERRORNO.NO_ERROR, p.address, detail);
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.onGetReverseGeoCodeResult(result);
            }
        });
    }
}
