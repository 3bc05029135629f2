/*
 * Stand-in for Android-Image-Cropper's crop screen (no registry here serves it). It shows nothing:
 * it decodes the source image, cuts its centre (at the requested size's aspect ratio when that is
 * fixed), scales it to the requested size (to fit inside it when the ratio is free), writes a PNG
 * into the cache dir and finishes with RESULT_OK and the PNG's file Uri, or with
 * CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE and the error.
 */
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImageActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent in = getIntent();
		Intent out = new Intent();
		try {
			Uri cropped = crop((Uri) in.getParcelableExtra(CropImage.EXTRA_SOURCE),
					in.getIntExtra(CropImage.EXTRA_WIDTH, 0), in.getIntExtra(CropImage.EXTRA_HEIGHT, 0),
					in.getBooleanExtra(CropImage.EXTRA_FIX_ASPECT_RATIO, false));
			out.putExtra(CropImage.EXTRA_RESULT_URI, cropped);
			setResult(RESULT_OK, out);
		} catch (Exception e) {
			out.putExtra(CropImage.EXTRA_ERROR, e);
			setResult(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, out);
		}
		finish();
	}

	private Uri crop(Uri source, int reqWidth, int reqHeight, boolean fixAspectRatio) throws IOException {
		if (source == null) {
			throw new IOException("No image to crop");
		}
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		decode(source, bounds);
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 1;
		while (reqWidth > 0 && reqHeight > 0 && bounds.outWidth / (options.inSampleSize * 2) >= reqWidth
				&& bounds.outHeight / (options.inSampleSize * 2) >= reqHeight) {
			options.inSampleSize *= 2;
		}
		Bitmap image = decode(source, options);
		if (image == null) {
			throw new IOException("Not an image: " + source);
		}

		int w = image.getWidth();
		int h = image.getHeight();
		if (fixAspectRatio && reqWidth > 0 && reqHeight > 0) {
			// The largest centred rectangle with the ratio reqWidth : reqHeight.
			if ((long) w * reqHeight > (long) h * reqWidth) {
				w = Math.max(1, (int) ((long) h * reqWidth / reqHeight));
			} else {
				h = Math.max(1, (int) ((long) w * reqHeight / reqWidth));
			}
		}
		Bitmap cut = Bitmap.createBitmap(image, (image.getWidth() - w) / 2, (image.getHeight() - h) / 2, w, h);

		int outWidth = w;
		int outHeight = h;
		if (reqWidth > 0 && reqHeight > 0) {
			if (fixAspectRatio) {
				outWidth = reqWidth;
				outHeight = reqHeight;
			} else {
				float scale = Math.min((float) reqWidth / w, (float) reqHeight / h);
				outWidth = Math.max(1, Math.round(w * scale));
				outHeight = Math.max(1, Math.round(h * scale));
			}
		}
		Bitmap scaled = Bitmap.createScaledBitmap(cut, outWidth, outHeight, true);

		File file = File.createTempFile("cropped", ".png", getCacheDir());
		OutputStream os = new FileOutputStream(file);
		try {
			if (!scaled.compress(Bitmap.CompressFormat.PNG, 100, os)) {
				throw new IOException("Could not write " + file);
			}
		} finally {
			os.close();
		}
		return Uri.fromFile(file);
	}

	private Bitmap decode(Uri source, BitmapFactory.Options options) throws IOException {
		InputStream is = getContentResolver().openInputStream(source);
		if (is == null) {
			throw new IOException("Cannot open " + source);
		}
		try {
			return BitmapFactory.decodeStream(is, null, options);
		} finally {
			is.close();
		}
	}
}
