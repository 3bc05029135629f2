/*
 * Stand-in for Android-Image-Cropper's CropImageView (no registry here serves it): only the crop
 * shape and the crop result that the app uses; the stand-in has no crop view.
 */
package com.theartofdev.edmodo.cropper;

import android.net.Uri;

public final class CropImageView {

	private CropImageView() {
	}

	public enum CropShape {
		RECTANGLE
	}

	public static class CropResult {
		private final Uri uri;
		private final Exception error;

		CropResult(Uri uri, Exception error) {
			this.uri = uri;
			this.error = error;
		}

		/** The cropped PNG, or null when the crop failed. */
		public Uri getUri() {
			return uri;
		}

		/** Why the crop failed, or null. */
		public Exception getError() {
			return error;
		}
	}
}
