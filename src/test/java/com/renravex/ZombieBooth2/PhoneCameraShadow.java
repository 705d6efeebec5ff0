package com.renravex.ZombieBooth2;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

/**
 * Test stand-in for a phone camera's shutter: Robolectric's ShadowCamera hands the JPEG callback
 * empty data; this one hands it the JPEG a test sets in {@link #jpeg} (none set: empty data, as before).
 */
@Implements(Camera.class)
public class PhoneCameraShadow extends ShadowCamera {
	static byte[] jpeg;

	@RealObject
	private Camera camera;

	@Override
	@Implementation
	protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpegCallback) {
		if (jpeg == null) {
			super.takePicture(shutter, raw, jpegCallback);
			return;
		}
		if (shutter != null)
			shutter.onShutter();
		if (jpegCallback != null)
			jpegCallback.onPictureTaken(jpeg, camera);
	}
}
