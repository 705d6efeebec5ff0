package com.renravex.ZombieBooth2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class FxItemsTest {

	@Test
	public void itemsAreAppliedRemovedAndBoughtWithBrains() {
		ResultActivity result = zombie(AppTestSupport.launchStart());

		openCategory(result, ResultActivity.FXCategory.FX_CATEGORY_EYE);
		tapItem(result, "eye001");
		assertArrayEquals(new String[] {"eye001"}, JNILib.getItemListOfCurrentFace());
		tapItem(result, "eye001");
		assertArrayEquals(new String[0], JNILib.getItemListOfCurrentFace());

		openCategory(result, ResultActivity.FXCategory.FX_CATEGORY_MOUSE);
		tap(item(result, "mouth002"));
		pressYes();
		waitForUpdate(result, "mouth002");
		assertArrayEquals(new String[] {"mouth002"}, JNILib.getItemListOfCurrentFace());
		assertEquals("20", brains(result));

		result = zombie(AppTestSupport.launchStart());
		openCategory(result, ResultActivity.FXCategory.FX_CATEGORY_MOUSE);
		assertTrue(tag(item(result, "mouth002")).mHasItem);
		assertEquals("20", brains(result));
	}

	@Test
	public void tooFewBrainsOpenShortageDialogInsteadOfBuying() {
		ResultActivity result = zombie(AppTestSupport.launchStart());
		openCategory(result, ResultActivity.FXCategory.FX_CATEGORY_SKIN);

		tap(item(result, "skin012"));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(result.getString(R.string.result_notify_brain_shortage), shadowOf(dialog).getTitle().toString());
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		AppTestSupport.idleFor(100);

		assertEquals(PurchaseBrainActivity.class.getName(),
				shadowOf(result).getNextStartedActivity().getComponent().getClassName());
		assertEquals("30", brains(result));
		assertFalse(Arrays.asList(JNILib.getFxSkinOwnedItemList()).contains("skin012"));
	}

	@Test
	public void anItemReplacesTheOneOfItsCategoryAndHalloweenReplacesProps() {
		ResultActivity result = zombie(AppTestSupport.launchStart());

		openCategory(result, ResultActivity.FXCategory.FX_CATEGORY_PROP);
		tapItem(result, "prop001");
		tapItem(result, "prop002");
		assertArrayEquals(new String[] {"prop002"}, JNILib.getItemListOfCurrentFace());
		openCategory(result, ResultActivity.FXCategory.FX_CATEGORY_HALLOWEEN);
		tapItem(result, "halloween000");
		assertArrayEquals(new String[] {"halloween000"}, JNILib.getItemListOfCurrentFace());
	}

	@Test
	public void touchingTheZombieClosesTheItemBar() {
		ResultActivity result = zombie(AppTestSupport.launchStart());
		openCategory(result, ResultActivity.FXCategory.FX_CATEGORY_EYE);
		assertFalse(items(result).isEmpty());

		tap(glView(result));

		assertTrue(items(result).isEmpty());
	}

	private static void openCategory(ResultActivity result, ResultActivity.FXCategory category) {
		for (ImageButton button : AppTestSupport.findAll(result.getWindow().getDecorView(), ImageButton.class))
			if (button.getTag() == category)
				tap(button);
		AppTestSupport.idleFor(400);
	}

	private static List<RelativeLayout> items(ResultActivity result) {
		List<RelativeLayout> items = AppTestSupport.findAll(result.getWindow().getDecorView(), RelativeLayout.class);
		items.removeIf(v -> !(v.getTag() instanceof FXItem));
		return items;
	}

	private static RelativeLayout item(ResultActivity result, String name) {
		for (RelativeLayout button : items(result))
			if (tag(button).mItemName.equals(name))
				return button;
		throw new AssertionError("no button for " + name);
	}

	private static FXItem tag(View button) {
		return (FXItem) button.getTag();
	}

	/** Taps an owned item and waits until the engine has redrawn the face with it. */
	private static void tapItem(ResultActivity result, String name) {
		tap(item(result, name));
		waitForUpdate(result, name);
	}

	private static void waitForUpdate(ResultActivity result, String name) {
		RelativeLayout button = item(result, name);
		AppTestSupport.waitUntil(() -> AppTestSupport.findAll(button, ProgressBar.class).isEmpty());
	}

	/** "YES" of the latest dialog, which the app attaches as the negative button. */
	private static void pressYes() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String brains(ResultActivity result) {
		return ((TextView) result.findViewById(R.id.braingauge_countText)).getText().toString();
	}

	// TEMP until issue3's helpers land
	static GL2JNIView glView(android.app.Activity a) {
		List<GL2JNIView> v = AppTestSupport.findAll(a.getWindow().getDecorView(), GL2JNIView.class);
		return v.isEmpty() ? null : v.get(0);
	}

	static void tap(View view) {
		long now = SystemClock.uptimeMillis();
		float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	static ResultActivity zombie(ActivityController<StartActivity> start) {
		int w = 60, h = 80;
		ImageDataCash.getInstance().allocImageDataCash(w * h * 3);
		byte[] rgb = ImageDataCash.getInstance().mImageData;
		for (int i = 0; i < rgb.length; i++)
			rgb[i] = (byte) (100 + i % 7 * 20);
		Intent intent = new Intent(start.get(), ResultActivity.class)
				.putExtra(ResultActivity.KEY_FACE_SRC, 0)
				.putExtra(ResultActivity.KEY_EDITED_IMG_WIDTH, w)
				.putExtra(ResultActivity.KEY_EDITED_IMG_HEIGHT, h)
				.putExtra(ResultActivity.KEY_EDITED_IMG_DIRECTION, 0)
				.putExtra(ResultActivity.KEY_EDITED_IMG_PARAMS, new double[] {0.65, 0.58, 0.35, 0.58, 0.5, 0.28, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
		ResultActivity result = Robolectric.buildActivity(ResultActivity.class, intent).setup().get();
		AppTestSupport.waitUntil(() -> glView(result) != null);
		GL2JNIView view = glView(result);
		view.mRenderer.onSurfaceCreated(null, null);
		view.mRenderer.onSurfaceChanged(null, Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1));
		view.mRenderer.onDrawFrame(null);
		AppTestSupport.waitUntil(() -> result.mProgressView.mRootView.getVisibility() != View.VISIBLE);
		return result;
	}
}
