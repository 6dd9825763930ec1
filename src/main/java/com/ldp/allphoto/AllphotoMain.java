package com.ldp.allphoto;

import android.app.Activity;

public class AllphotoMain extends Activity {
}
