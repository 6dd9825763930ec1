package com.veltera.seller;

import android.app.Activity;

public class ActivityChangePassword extends Activity {
}
