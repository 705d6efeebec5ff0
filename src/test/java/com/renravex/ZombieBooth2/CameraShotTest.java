/*
 * Robolectric tests of the camera path from Zombify through ImageInputActivity to
 * AdjustFacePosActivity. Cameras are registered with AppTestSupport.addCamera, and the bytes a
 * shot returns come from PhoneCameraShadow.jpeg, which must be set before the take button is
 * tapped. zombifyToImageInput sets the system camera feature so that the start screen passes the
 * matching KEY_CAMERA_EXISTS extra. surfaceUp has to run before any camera check, because the
 * preview and its controls follow the surface being created. The tests cover switching cameras and
 * flash, a shot saved byte for byte, the no-camera and no-data cases, and a landscape frame turned
 * upright.
 */
package com.renravex.ZombieBooth2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.view.View;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CameraShotTest {

	@Test
	public void switchFlashShootLandsOnAdjustScreenWithTheShot() throws Exception {
		// Registers camera ids 0 (back) and 1 (front). With two cameras present, the turn button
		// is shown.
		AppTestSupport.addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
		AppTestSupport.addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
		try (InputStream in = getClass().getResourceAsStream("/camera/shot.jpg")) {
			// These are the exact bytes the take button will receive; they are compared byte for
			// byte with the saved file below.
			PhoneCameraShadow.jpeg = in.readAllBytes();
		}
		ImageInputActivity input = zombifyToImageInput(true);
		// The surface has to exist before the preview starts; the back camera, id 0, is the one
		// opened first.
		AppTestSupport.surfaceUp(input.mCameraView);
		// The live Camera is held in the view's private mCamera field and is read again after the
		// switch.
		Camera back = ReflectionHelpers.getField(input.mCameraView, "mCamera");
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		assertTrue(shadowOf(back).isPreviewing());
		assertEquals(View.VISIBLE, input.findViewById(R.id.imageinput_camera_turn_btn).getVisibility());
		View flash = input.findViewById(R.id.imageinput_camera_flash_btn);
		assertEquals(View.VISIBLE, flash.getVisibility());
		// 640x480 preview on a portrait screen: the camera base is taller than wide
		assertTrue(input.mCameraBase.getLayoutParams().height > input.mCameraBase.getLayoutParams().width);

		// Each tap flips the flash mode in the camera parameters: off to on, then on to off.
		AppTestSupport.tap(flash);
		assertEquals(Camera.Parameters.FLASH_MODE_ON, back.getParameters().getFlashMode());
		AppTestSupport.tap(flash);
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, back.getParameters().getFlashMode());

		// Switching releases the back camera before camera 1 is opened and starts previewing.
		AppTestSupport.tap(input.findViewById(R.id.imageinput_camera_turn_btn));
		assertTrue(shadowOf(back).isReleased());
		Camera front = ReflectionHelpers.getField(input.mCameraView, "mCamera");
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		assertTrue(shadowOf(front).isPreviewing());

		AppTestSupport.tap(input.findViewById(R.id.imageinput_camera_take_btn));
		// The adjust screen is started for a result, so the intent is read from the for-result
		// queue.
		Intent adjust = shadowOf(input).getNextStartedActivityForResult().intent;
		assertEquals(AdjustFacePosActivity.class.getName(), adjust.getComponent().getClassName());
		// The -1 defaults make a missing extra fail instead of passing by accident.
		assertEquals(ImageInputActivity.GET_FROM_CAMERA, adjust.getIntExtra(ImageInputActivity.KEY_CAMERA_OR_ALBUM, -1));
		assertEquals(ImageInputActivity.CAMERA_INDEX_FRONT, adjust.getIntExtra(ImageInputActivity.KEY_CAMERA_INDEX, -1));
		// saved as the camera delivered it
		assertArrayEquals(PhoneCameraShadow.jpeg, Files.readAllBytes(Paths.get(adjust.getStringExtra(ImageInputActivity.KEY_JPEG_NAME))));

		AdjustFacePosActivity adjustFace = Robolectric.buildActivity(AdjustFacePosActivity.class, adjust).setup().get();
		// The go button is enabled once the adjust screen has loaded the shot, and a screen that
		// is not finishing has accepted it.
		AppTestSupport.waitUntil(() -> adjustFace.findViewById(R.id.adjustfacepos_go).isEnabled());
		assertFalse(adjustFace.isFinishing());
	}

	@Test
	public void noCameraHidesCameraControlsFlashlessCameraHidesFlashEmptyShotCancels() {
		// With the feature off, no camera view is built and all three camera controls stay
		// invisible.
		ImageInputActivity none = zombifyToImageInput(false);
		assertNull(none.mCameraView);
		assertEquals(View.INVISIBLE, none.findViewById(R.id.imageinput_camera_take_btn).getVisibility());
		assertEquals(View.INVISIBLE, none.findViewById(R.id.imageinput_camera_flash_btn).getVisibility());
		assertEquals(View.INVISIBLE, none.findViewById(R.id.imageinput_camera_turn_btn).getVisibility());

		// one back camera without flash; its shot comes back without data
		AppTestSupport.addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
		// Clears the supported flash modes through camera 0's shadow parameters, then releases the
		// camera so that the activity can open it and find no flash.
		Camera camera = Camera.open(0);
		shadowOf(camera.getParameters()).setSupportedFlashModes();
		camera.release();
		// A null jpeg makes the shot come back with no data.
		PhoneCameraShadow.jpeg = null;
		// The intent is built by hand with KEY_CAMERA_EXISTS true, because the feature flag was
		// left false above.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageInputActivity.class).putExtra(ImageInputActivity.KEY_CAMERA_EXISTS, true);
		ImageInputActivity input = Robolectric.buildActivity(ImageInputActivity.class, intent).setup().get();
		AppTestSupport.surfaceUp(input.mCameraView);
		assertEquals(View.INVISIBLE, input.findViewById(R.id.imageinput_camera_flash_btn).getVisibility());
		assertEquals(View.INVISIBLE, input.findViewById(R.id.imageinput_camera_turn_btn).getVisibility());

		AppTestSupport.tap(input.findViewById(R.id.imageinput_camera_take_btn));
		// A shot without data cancels the input screen instead of moving on.
		assertTrue(input.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(input).getResultCode());
	}

	@Test
	public void shotWithoutAFaceIsShownUprightInItsColours() {
		AppTestSupport.addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
		// a plain blue frame, landscape as the back camera's sensor delivers it
		Bitmap frame = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
		frame.eraseColor(Color.BLUE);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		// The frame is encoded at quality 95, so the blue check allows for JPEG error instead of
		// requiring an exact colour.
		frame.compress(Bitmap.CompressFormat.JPEG, 95, jpeg);
		PhoneCameraShadow.jpeg = jpeg.toByteArray();
		ImageInputActivity input = zombifyToImageInput(true);
		AppTestSupport.surfaceUp(input.mCameraView);
		AppTestSupport.tap(input.findViewById(R.id.imageinput_camera_take_btn));
		AdjustFacePosActivity adjust = AppTestSupport.openAdjust(input);

		// turned upright: a portrait blue photo between black sides
		ImageView preview = (ImageView) adjust.findViewById(R.id.adjustfacepos_facepreview);
		Bitmap shown = ((BitmapDrawable) preview.getDrawable()).getBitmap();
		// The width is used as the side on the premise that the preview is square. For a side of
		// 1000, the top sample falls at (500, 50), inside the photo, and the side sample at (50,
		// 500), in the black margin.
		int side = shown.getWidth();
		int top = shown.getPixel(side / 2, side / 20);
		assertTrue(Color.blue(top) > 200 && Color.red(top) < 50 && Color.green(top) < 50);
		assertEquals(Color.BLACK, shown.getPixel(side / 20, side / 2));
	}

	/** Taps Zombify on the start screen and opens the image input screen it starts. */
	private static ImageInputActivity zombifyToImageInput(boolean cameraFeature) {
		// Sets the camera system feature for this test before launch, because the start screen
		// reads it to fill the extra.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, cameraFeature);
		ImageInputActivity input = AppTestSupport.openImageInput(AppTestSupport.launchStart());
		// The default is the opposite of the expected value, so a missing extra fails.
		assertEquals(cameraFeature, input.getIntent().getBooleanExtra(ImageInputActivity.KEY_CAMERA_EXISTS, !cameraFeature));
		return input;
	}
}
