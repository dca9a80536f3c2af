package com.evnelin.selfiecamera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Reads a picture file at the screen's width: subsampled by a power of two while decoding, as far
 * as it stays at least that wide, then scaled to exactly that width with its aspect ratio kept. A
 * picture no wider than the width comes back as decoded.
 */
public class ResizeImage {
	public ResizeImage(Context context) {
	}

	public Bitmap getBitmap(String path, int width) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);

		int sampleSize = 1;
		while (options.outWidth / (sampleSize * 2) >= width) {
			sampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);

		if (bitmap.getWidth() <= width) {
			return bitmap;
		}
		int height = Math.round((float) bitmap.getHeight() * width / bitmap.getWidth());
		Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
		bitmap.recycle();
		return scaled;
	}
}
