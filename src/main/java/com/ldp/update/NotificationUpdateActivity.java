package com.ldp.update;

import android.app.Activity;

public class NotificationUpdateActivity extends Activity {
}
