package com.veltera.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

/**
 * Decodes pictures scaled down to a bound and encodes them as base64 JPEG for upload.
 */
public class ImageUtil {

	/** Scaled to about 480x800, for previews and small uploads. */
	public static Bitmap getSmallBitmap(String filePath) {
		return getBitmap(filePath, 480, 800);
	}

	/** Scaled to about 960x1600, for pictures shown large. */
	public static Bitmap getBigBitmap(String filePath) {
		return getBitmap(filePath, 960, 1600);
	}

	public static String getImageStr(String filePath) {
		return toBase64Jpeg(getSmallBitmap(filePath), 40);
	}

	public static String getBigImageStr(String filePath) {
		return toBase64Jpeg(getBigBitmap(filePath), 80);
	}

	private static Bitmap getBitmap(String filePath, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, options);
		int inSampleSize = 1;
		if (options.outHeight > reqHeight || options.outWidth > reqWidth) {
			int heightRatio = Math.round((float) options.outHeight / (float) reqHeight);
			int widthRatio = Math.round((float) options.outWidth / (float) reqWidth);
			inSampleSize = Math.min(heightRatio, widthRatio);
		}
		options.inSampleSize = inSampleSize;
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(filePath, options);
	}

	private static String toBase64Jpeg(Bitmap bm, int quality) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bm.compress(Bitmap.CompressFormat.JPEG, quality, baos);
		return Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
	}
}
