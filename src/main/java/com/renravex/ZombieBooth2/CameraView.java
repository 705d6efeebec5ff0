package com.renravex.ZombieBooth2;

import android.util.Log;
import android.view.SurfaceView;

/**
 * Camera preview of the image input screen; shots are saved for ImageInputActivity.doneShoot.
 * No camera work is written yet: nothing is previewed and shoot and setFlashMode report failure.
 */
public class CameraView extends SurfaceView {
	private static final String TAG = "CameraView";

	public CameraView(ImageInputActivity parent) {
		super(parent);
	}

	public boolean shoot() {
		Log.d(TAG, "shoot: no camera");
		return false;
	}

	public boolean setFlashMode(int mode) {
		Log.d(TAG, "setFlashMode " + mode + ": no camera");
		return false;
	}

	public void changeCameraType() {
		Log.d(TAG, "changeCameraType: no camera");
	}
}
