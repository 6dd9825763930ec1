/*
 * Holds the camera only while resumed: onResume opens it and onPause releases it. startPreview
 * needs both the camera and the surface holder, so preview starts from whichever of onResume and
 * surfaceCreated comes last. surfaceDestroyed clears the holder and stops the preview. The shutter
 * hands the JPEG bytes to mJpeg, which writes them to a file named by the time and returns its
 * path.
 */
package com.veltera.seller;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Environment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Previews the camera on surface_camera; takepic takes a JPEG, saves it under DCIM on external
 * storage and returns RESULT_OK with its path under "imgpath".
 */
public class ActivityTakePic extends Activity implements SurfaceHolder.Callback {
	private Camera mCamera;
	private SurfaceHolder mHolder;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_take_pic);
		((SurfaceView)findViewById(R.id.surface_camera)).getHolder().addCallback(this);
		findViewById(R.id.takepic).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mCamera!=null)
					mCamera.takePicture(null, null, mJpeg);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Camera.open() opens the first back-facing camera and returns null if there is none. The
		// null checks below cover that case.
		mCamera = Camera.open();
		startPreview();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if(mCamera!=null){
			mCamera.release();
			mCamera = null;
		}
	}

	private void startPreview() {
		// Returns until both are ready, so the later of the two callbacks is the one that starts
		// the preview.
		if(mCamera==null||mHolder==null)
			return;
		try {
			mCamera.setPreviewDisplay(mHolder);
			mCamera.startPreview();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		mHolder = holder;
		startPreview();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		mHolder = null;
		if(mCamera!=null)
			mCamera.stopPreview();
	}

	private Camera.PictureCallback mJpeg = new Camera.PictureCallback() {
		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			File dir = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DCIM);
			dir.mkdirs();
			// The name comes from the current time down to the second, with underscores between
			// the parts.
			File file = new File(dir, new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(new Date())+".jpg");
			try {
				FileOutputStream out = new FileOutputStream(file);
				out.write(data);
				out.close();
			} catch (IOException e) {
				// On a write error, the activity stays open with no result set.
				Toast.makeText(getApplicationContext(), "照片保存失败", Toast.LENGTH_SHORT).show();
				return;
			}
			Intent it = new Intent();
			it.putExtra("imgpath", file.getAbsolutePath());
			setResult(RESULT_OK, it);
			finish();
		}
	};
}
