package com.renravex.ZombieBooth2;

import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * Camera preview of the image input screen. The camera is opened when the surface is created and
 * released when it is destroyed. A shot is saved as the camera delivers it (sensor orientation, no
 * turn; AdjustFacePosActivity turns it by camera index) and handed to ImageInputActivity.doneShoot.
 */
public class CameraView extends SurfaceView implements SurfaceHolder.Callback {
	private static final String TAG = "CameraView";

	private final ImageInputActivity mParent;
	private Camera mCamera = null;
	private int mCameraIndex = ImageInputActivity.CAMERA_INDEX_BACK;
	private int mFlashMode = 1; //0:on 1:off, as ImageInputActivity starts

	public CameraView(ImageInputActivity parent) {
		super(parent);
		mParent = parent;
		getHolder().addCallback(this);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		mParent.reflectCameraCount(Camera.getNumberOfCameras());
		openCamera(holder);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		releaseCamera();
	}

	/**
	 * Opens the camera of mCameraIndex, reports its flash support and preview size, applies the
	 * current flash mode and starts the preview. A camera that cannot be opened leaves mCamera null.
	 */
	private void openCamera(SurfaceHolder holder) {
		try {
			mCamera = Camera.open(mCameraIndex);
			// The preview is shown upright on the portrait screen; the saved shot is not turned.
			mCamera.setDisplayOrientation(Tools.IsLandscapeCamera ? 0 : 90);
			mCamera.setPreviewDisplay(holder);
		} catch (final Exception e) {
			Log.e(TAG, "openCamera " + mCameraIndex + " failed", e);
			releaseCamera();
			return;
		}
		final Camera.Parameters params = mCamera.getParameters();
		final List<String> flashModes = params.getSupportedFlashModes();
		mParent.reflectCameraFlashSupportStatus(Boolean.valueOf(flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_ON)));
		setFlashMode(mFlashMode);
		final Camera.Size size = params.getPreviewSize();
		mParent.adjustCameraViewSize(size.width, size.height);
		mCamera.startPreview();
	}

	private void releaseCamera() {
		if (mCamera != null) {
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}

	/**
	 * Starts a shot. Returns false when there is no open camera or the camera refuses.
	 */
	public boolean shoot() {
		if (mCamera == null) {
			Log.e(TAG, "shoot: no camera");
			return false;
		}
		try {
			mCamera.takePicture(null, null, mJpegCallback);
		} catch (final RuntimeException e) {
			Log.e(TAG, "takePicture failed", e);
			return false;
		}
		return true;
	}

	private final Camera.PictureCallback mJpegCallback = new Camera.PictureCallback() {
		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			final String jpegName = FileCommon.sdcardAppImageDir + "/" + ImageInputActivity.SYNTH_SRC_IMAGE_NAME;
			boolean saved = false;
			// No data means the shot failed.
			if (data != null && data.length > 0) {
				new File(FileCommon.sdcardAppImageDir).mkdirs();
				try {
					final FileOutputStream out = new FileOutputStream(jpegName);
					try {
						out.write(data);
					} finally {
						out.close();
					}
					saved = true;
				} catch (final IOException e) {
					Log.e(TAG, "saving " + jpegName + " failed", e);
				}
			}
			final Boolean success = Boolean.valueOf(saved);
			final int cameraIndex = mCameraIndex;
			mParent.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mParent.doneShoot(success, jpegName, cameraIndex);
				}
			});
		}
	};

	/**
	 * 0 sets the flash on, 1 off. Returns false when there is no open camera or it does not
	 * support the mode.
	 */
	public boolean setFlashMode(int mode) {
		if (mCamera == null) {
			return false;
		}
		final String flashMode = (mode == 0) ? Camera.Parameters.FLASH_MODE_ON : Camera.Parameters.FLASH_MODE_OFF;
		try {
			final Camera.Parameters params = mCamera.getParameters();
			final List<String> flashModes = params.getSupportedFlashModes();
			if (flashModes == null || !flashModes.contains(flashMode)) {
				return false;
			}
			params.setFlashMode(flashMode);
			mCamera.setParameters(params);
		} catch (final RuntimeException e) {
			Log.e(TAG, "setFlashMode " + mode + " failed", e);
			return false;
		}
		mFlashMode = mode;
		return true;
	}

	/**
	 * Switches between the back and the front camera and restarts the preview.
	 */
	public void changeCameraType() {
		releaseCamera();
		if (mCameraIndex == ImageInputActivity.CAMERA_INDEX_BACK) {
			mCameraIndex = ImageInputActivity.CAMERA_INDEX_FRONT;
		} else {
			mCameraIndex = ImageInputActivity.CAMERA_INDEX_BACK;
		}
		openCamera(getHolder());
	}
}
