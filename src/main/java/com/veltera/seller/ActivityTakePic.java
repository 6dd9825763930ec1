package com.veltera.seller;

import android.app.Activity;

public class ActivityTakePic extends Activity {
}
