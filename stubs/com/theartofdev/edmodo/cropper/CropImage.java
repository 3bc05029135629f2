/*
 * Stand-in for Android-Image-Cropper's CropImage (no registry here serves it). The builder starts
 * the stand-in CropImageActivity for a result; getActivityResult reads that activity's answer.
 */
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public final class CropImage {
	public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203;
	/** Result code of a crop that failed; the result's getError tells why. */
	public static final int CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE = 204;

	static final String EXTRA_SOURCE = "crop.source";
	static final String EXTRA_WIDTH = "crop.width";
	static final String EXTRA_HEIGHT = "crop.height";
	static final String EXTRA_FIX_ASPECT_RATIO = "crop.fixAspectRatio";
	static final String EXTRA_RESULT_URI = "crop.resultUri";
	static final String EXTRA_ERROR = "crop.error";

	private CropImage() {
	}

	public static ActivityBuilder activity(Uri source) {
		return new ActivityBuilder(source);
	}

	/** The crop's outcome from CropImageActivity's result data, or null without data. */
	public static CropImageView.CropResult getActivityResult(Intent data) {
		if (data == null) {
			return null;
		}
		return new CropImageView.CropResult((Uri) data.getParcelableExtra(EXTRA_RESULT_URI),
				(Exception) data.getSerializableExtra(EXTRA_ERROR));
	}

	public static final class ActivityBuilder {
		private final Uri source;
		private int width;
		private int height;
		private boolean fixAspectRatio;

		private ActivityBuilder(Uri source) {
			this.source = source;
		}

		/** The stand-in shows no crop screen, so there is nothing to flip. */
		public ActivityBuilder setAllowFlipping(boolean allowFlipping) {
			return this;
		}

		/** Size of the cropped image in pixels. */
		public ActivityBuilder setRequestedSize(int width, int height) {
			this.width = width;
			this.height = height;
			return this;
		}

		/** Only rectangles are cut. */
		public ActivityBuilder setCropShape(CropImageView.CropShape cropShape) {
			return this;
		}

		/** When fixed, the centre is cut at the requested size's aspect ratio. */
		public ActivityBuilder setFixAspectRatio(boolean fixAspectRatio) {
			this.fixAspectRatio = fixAspectRatio;
			return this;
		}

		public void start(Activity activity) {
			Intent intent = new Intent(activity, CropImageActivity.class);
			intent.putExtra(EXTRA_SOURCE, source);
			intent.putExtra(EXTRA_WIDTH, width);
			intent.putExtra(EXTRA_HEIGHT, height);
			intent.putExtra(EXTRA_FIX_ASPECT_RATIO, fixAspectRatio);
			activity.startActivityForResult(intent, CROP_IMAGE_ACTIVITY_REQUEST_CODE);
		}
	}
}
