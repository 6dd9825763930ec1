// Stand-in for the JPush SDK: no push service; setAlias answers its callback with the alias.
package cn.jpush.android.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class JPushInterface {
	public static void init(Context context) {
	}

	/** Answers the callback on the main thread with code 0 and the alias set. */
	public static void setAlias(Context context, final String alias, final TagAliasCallback callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.gotResult(0, alias, null);
			}
		});
	}
}
