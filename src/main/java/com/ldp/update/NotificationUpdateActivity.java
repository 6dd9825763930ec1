/*
 * Downloads the update package on a worker thread into the app's external files folder, posting
 * each change of whole percent to mHandler. The handler mirrors the percent on this screen and in
 * an ongoing notification. On success (message 2) it marks the notification finished, clears the
 * app's download flag and opens the package installer. On any exception (message 3) it removes the
 * notification and shows a failure text.
 */
package com.ldp.update;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ProgressBar;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import com.veltera.seller.Myapp;
import com.veltera.seller.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Downloads the new version at Myapp.apkurl into the app's files, showing the progress here and in a
 * notification, then opens the system's installer for it.
 */
public class NotificationUpdateActivity extends Activity {
	/**
	 * A single id, so every progress update replaces the same notification.
	 */
	private static final int NOTIFY_ID = 1;
	private TextView mCurrentPos;
	private ProgressBar mProgress;
	private NotificationManager mManager;
	private Notification.Builder mBuilder;
	private File mApk;

	/**
	 * Created with the activity on the main thread, so the worker only posts messages and never
	 * touches views. Code 1 carries a percent in arg1, 2 means done, and anything else means
	 * failure.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 1) {
				showProgress(msg.arg1);
			} else if (msg.what == 2) {
				Intent install = new Intent(Intent.ACTION_VIEW);
				install.setDataAndType(Uri.fromFile(mApk), "application/vnd.android.package-archive");
				install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// the finished notification opens the installer again
				mBuilder.setOngoing(false).setAutoCancel(true).setContentIntent(
						PendingIntent.getActivity(NotificationUpdateActivity.this, 0, install, PendingIntent.FLAG_IMMUTABLE));
				// showProgress builds from mBuilder, so this final notify also publishes the
				// finished, auto-cancel settings made just above.
				showProgress(100);
				((Myapp) getApplication()).setDownload(false);
				startActivity(install);
				finish();
			} else {
				mManager.cancel(NOTIFY_ID);
				mCurrentPos.setText("下载失败");
				Toast.makeText(NotificationUpdateActivity.this, "下载失败", Toast.LENGTH_SHORT).show();
				((Myapp) getApplication()).setDownload(false);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.update);
		mCurrentPos = (TextView) findViewById(R.id.currentPos);
		mProgress = (ProgressBar) findViewById(R.id.progressbar1);

		mManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		mBuilder = new Notification.Builder(this).setSmallIcon(R.drawable.ic_launcher).setTicker("正在下载新版本").setOngoing(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Android 8 and later show no notification without a channel. Low importance keeps the
			// frequent progress updates silent.
			mManager.createNotificationChannel(new NotificationChannel("update", "软件更新", NotificationManager.IMPORTANCE_LOW));
			mBuilder.setChannelId("update");
		}
		showProgress(0);

		final String url = Myapp.apkurl;
		// The file is named after the URL's last path segment, e.g. a URL ending in /seller.apk is
		// saved as seller.apk.
		mApk = new File(getExternalFilesDir(null), url.substring(url.lastIndexOf('/') + 1));
		new Thread(new Runnable() {
			public void run() {
				try {
					URLConnection conn = new URL(url).openConnection();
					// getContentLength is -1 when the server sends no length; the percent then
					// stays 0 until the download finishes.
					int total = conn.getContentLength(), done = 0, shown = 0;
					InputStream in = conn.getInputStream();
					FileOutputStream out = new FileOutputStream(mApk);
					byte[] buf = new byte[8192];
					for (int n; (n = in.read(buf)) > 0;) {
						out.write(buf, 0, n);
						done += n;
						// The product is computed as a long so large files cannot overflow an int.
						// For example, 1,500,000 of 3,000,000 bytes gives 150,000,000 / 3,000,000
						// = 50.
						int p = total > 0 ? (int) (done * 100L / total) : 0;
						// Only a changed percent posts a message, so at most about 100 updates go
						// out however many 8 KB chunks arrive.
						if (p != shown) mHandler.obtainMessage(1, shown = p, 0).sendToTarget();
					}
					out.close();
					in.close();
					// Sent only after both streams close, so the installer is handed a complete
					// file.
					mHandler.sendEmptyMessage(2);
				} catch (Exception e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(3);
				}
			}
		}).start();
	}

	/** The percent done, here and in the notification. */
	private void showProgress(int percent) {
		// Runs on the main thread only. Each call builds a fresh RemoteViews and notifies again
		// under the same id.
		mCurrentPos.setText("已下载 " + percent + "%");
		mProgress.setProgress(percent);
		RemoteViews views = new RemoteViews(getPackageName(), R.layout.download_notification_layout);
		views.setTextViewText(R.id.tv_progress, "已下载 " + percent + "%");
		views.setProgressBar(R.id.progressbar, 100, percent, false);
		mManager.notify(NOTIFY_ID, mBuilder.setContent(views).getNotification());
	}
}
