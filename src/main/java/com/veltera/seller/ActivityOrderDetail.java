package com.veltera.seller;

import android.app.Activity;

public class ActivityOrderDetail extends Activity {
}
