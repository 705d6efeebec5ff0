/*
 * Drives the photo path from the start screen. A library pick opens the adjust screen, whose
 * preview matrix is checked against marker positions, a rotation and touch gestures. Go then leads
 * to the result screen behind its progress gate, and Back on each screen hands its result down to
 * the start screen. A second test feeds ImageInputActivity files it must refuse. Helpers build
 * multi-touch MotionEvents and map marker centres back to photo pixels through the inverted image
 * matrix.
 */
package com.renravex.ZombieBooth2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MakeZombieTest {

	@Test
	public void libraryPhotoIsAdjustedRotatedAndZombifiedBehindTheGateThenBackLeadsToStart() {
		ActivityController<StartActivity> start = AppTestSupport.launchStart();
		ImageInputActivity input = AppTestSupport.openImageInput(start);
		AppTestSupport.pickFromLibrary(input, AppTestSupport.testFile("face.jpg"));
		AdjustFacePosActivity adjust = AppTestSupport.openAdjust(input);

		// the photo is shown upright under the markers: dark eyes, red mouth
		ImageView preview = (ImageView) adjust.findViewById(R.id.adjustfacepos_facepreview);
		Bitmap photo = ((BitmapDrawable) preview.getDrawable()).getBitmap();
		// face.jpg must be dark under both eye markers; pixelUnder reads the bitmap pixel under
		// each marker's centre.
		assertTrue(isDark(pixelUnder(adjust.findViewById(R.id.adjustfacepos_img_reye), preview, photo)));
		assertTrue(isDark(pixelUnder(adjust.findViewById(R.id.adjustfacepos_img_leye), preview, photo)));
		int mouth = pixelUnder(adjust.findViewById(R.id.adjustfacepos_img_mouth), preview, photo);
		// Red above twice the green is taken as the mouth's colour.
		assertTrue(Color.red(mouth) > 2 * Color.green(mouth));

		// one turn: the photo's top-left corner goes to the top-right of its square
		float[] corner = { 0, 0 };
		AppTestSupport.tap(adjust.findViewById(R.id.adjustfacepos_rotate));
		preview.getImageMatrix().mapPoints(corner);
		// After the turn, the photo origin must sit at x = w/2 + h/2 and y = 0, within 2 px; for a
		// 400x300 preview, x is 200 + 150 = 350.
		assertEquals(preview.getWidth() / 2f + preview.getHeight() / 2f, corner[0], 2);
		assertEquals(0, corner[1], 2);

		// one finger off the markers pans the photo; two fingers spread from 40 to 80 apart zoom it twice as large
		int[] at = new int[2];
		preview.getLocationInWindow(at);
		// The point lies 10% in from the left and 90% down the preview.
		float x = at[0] + preview.getWidth() * 0.1f, y = at[1] + preview.getHeight() * 0.9f;
		float[] unit = { 1, 0 };
		// unit, the mapped (1,0) vector, records the scale before the pinch.
		preview.getImageMatrix().mapVectors(unit);
		touch(adjust, MotionEvent.ACTION_DOWN, x, y);
		touch(adjust, MotionEvent.ACTION_MOVE, x, y);
		touch(adjust, MotionEvent.ACTION_MOVE, x + 30, y - 20);
		float[] moved = { 0, 0 };
		preview.getImageMatrix().mapPoints(moved);
		// After the drag, the photo origin must have followed the finger by +30 and -20, within 1
		// px of the rotated corner.
		assertEquals(corner[0] + 30, moved[0], 1);
		assertEquals(corner[1] - 20, moved[1], 1);
		// POINTER_DOWN with index 1 shifted into the action adds a second finger 40 px to the
		// right of the first.
		touch(adjust, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, y, x + 40, y);
		touch(adjust, MotionEvent.ACTION_MOVE, x, y, x + 40, y);
		touch(adjust, MotionEvent.ACTION_MOVE, x - 20, y, x + 60, y);
		float[] zoomed = { 1, 0 };
		preview.getImageMatrix().mapVectors(zoomed);
		// Each finger moves 20 px outward, so the gap grows by 80/40 = 2. The mapped (1,0) vector
		// must be twice as long, within 0.01.
		assertEquals(2 * Math.hypot(unit[0], unit[1]), Math.hypot(zoomed[0], zoomed[1]), 0.01);

		ResultActivity result = AppTestSupport.pressGo(adjust);
		// The result screen opens with its progress gate visible. After showFace, the GL view must
		// be shown directly inside mMainArea.
		assertEquals(View.VISIBLE, result.mProgressView.mRootView.getVisibility());
		AppTestSupport.showFace(result);
		GL2JNIView face = AppTestSupport.glView(result);
		assertTrue(face.isShown());
		assertEquals(result.mMainArea, face.getParent());

		// Back walks down the stack: returnResult delivers each finishing screen's result to the
		// one below. The adjust screen's Go must be enabled again before its Back is tapped.
		AppTestSupport.tap(result.mBackBtn);
		assertTrue(result.isFinishing());
		AppTestSupport.returnResult(adjust, result);
		AppTestSupport.waitUntil(() -> adjust.findViewById(R.id.adjustfacepos_go).isEnabled());
		AppTestSupport.tap(adjust.findViewById(R.id.adjustfacepos_back));
		AppTestSupport.returnResult(input, adjust);
		AppTestSupport.tap(input.findViewById(R.id.imageinput_cancel_btn));
		AppTestSupport.returnResult(start.get(), input);
		assertTrue(adjust.isFinishing() && input.isFinishing());
		assertFalse(start.get().isFinishing());
		assertTrue(start.get().findViewById(R.id.base_bottombar_zombifybtn).isShown());
	}

	@Test
	public void pickedFileThatIsNotJpegOrPngOrIsTooLargeIsRefused() throws IOException {
		ActivityController<StartActivity> start = AppTestSupport.launchStart();
		ImageInputActivity input = AppTestSupport.openImageInput(start);
		File dir = RuntimeEnvironment.getApplication().getCacheDir();

		// Three files to refuse: a WebP image, a PNG 4001 pixels wide, and a real JPEG padded to
		// 5,000,000 bytes.
		File webp = new File(dir, "face.webp");
		try (FileOutputStream out = new FileOutputStream(webp)) {
			Bitmap.createBitmap(240, 320, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.WEBP, 80, out);
		}
		File wide = new File(dir, "wide.png");
		try (FileOutputStream out = new FileOutputStream(wide)) {
			Bitmap.createBitmap(4001, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		File heavy = new File(dir, "heavy.jpg");
		Files.copy(AppTestSupport.testFile("face.jpg").toPath(), heavy.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		try (RandomAccessFile file = new RandomAccessFile(heavy, "rw")) {
			file.setLength(5000000);
		}

		// For each file, nothing is started for a result and the input screen stays open.
		for (File picked : new File[] { webp, wide, heavy }) {
			AppTestSupport.pickFromLibrary(input, picked);
			assertNull(picked.getName(), shadowOf(input).getNextStartedActivityForResult());
			assertFalse(input.isFinishing());
		}
	}

	/** Sends the activity a touch of fingers 0, 1, ... at the window points xy. */
	private static void touch(Activity activity, int action, float... xy) {
		// Coordinates come as x,y pairs; the integer division drops an odd trailing value.
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] points = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			ids[i] = new MotionEvent.PointerProperties();
			ids[i].id = i;
			points[i] = new MotionEvent.PointerCoords();
			points[i].x = xy[2 * i];
			points[i].y = xy[2 * i + 1];
		}
		long now = SystemClock.uptimeMillis();
		// Down time and event time are the same instant. The trailing arguments are metaState,
		// buttonState, x and y precision, deviceId, edgeFlags, source and flags.
		activity.dispatchTouchEvent(MotionEvent.obtain(now, now, action, n, ids, points, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	/** The photo's pixel under the centre of a marker. */
	private static int pixelUnder(View marker, ImageView preview, Bitmap photo) {
		// The marker's centre, taken from its layout bounds, is in its parent's coordinates.
		float[] p = { marker.getLeft() + marker.getWidth() / 2f, marker.getTop() + marker.getHeight() / 2f };
		Matrix toPhoto = new Matrix();
		// The inverted image matrix maps view coordinates back to bitmap pixels; the results are
		// truncated to ints.
		preview.getImageMatrix().invert(toPhoto);
		toPhoto.mapPoints(p);
		return photo.getPixel((int) p[0], (int) p[1]);
	}

	private static boolean isDark(int color) {
		// Dark means the three channels sum below 240, an average under 80.
		return Color.red(color) + Color.green(color) + Color.blue(color) < 3 * 80;
	}
}
