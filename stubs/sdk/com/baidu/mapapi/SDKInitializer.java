// Stand-in for the Baidu map SDK's SDKInitializer: it only remembers the context it was given.
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {
    private static Context context;

    public static void initialize(Context c) {
        context = c;
    }
}
