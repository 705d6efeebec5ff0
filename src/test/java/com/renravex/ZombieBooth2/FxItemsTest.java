/*
 * Robolectric tests of the result screen's item bar. Each test makes a zombie through
 * AppTestSupport, opens a category by tapping the ImageButton tagged with it, then taps item
 * buttons and checks the native face's item list and the brain count. Item buttons are the
 * RelativeLayouts tagged with an FXItem, matched by mItemName. tapItem and waitForUpdate wait
 * until the button holds no ProgressBar before the face is read. Purchases go through an
 * AlertDialog, and yes presses its negative button.
 */
package com.renravex.ZombieBooth2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class FxItemsTest {

	@Test
	public void itemsAreAppliedRemovedAndBoughtWithBrains() {
		ResultActivity result = AppTestSupport.makeZombie(AppTestSupport.launchStart());

		// An owned eye item toggles: the first tap puts it on the face, and the second takes it
		// off again, leaving an empty list.
		openCategory(result, ResultActivity.FXCategory.FX_CATEGORY_EYE);
		tapItem(result, "eye001");
		assertArrayEquals(new String[] {"eye001"}, JNILib.getItemListOfCurrentFace());
		tapItem(result, "eye001");
		assertArrayEquals(new String[0], JNILib.getItemListOfCurrentFace());

		openCategory(result, ResultActivity.FXCategory.FX_CATEGORY_MOUSE);
		// mouth002 is not owned yet, so the tap asks to buy it instead of applying it. After YES
		// and the redraw, the count reads 20, where the shortage test, which buys nothing, still
		// sees 30.
		AppTestSupport.tap(item(result, "mouth002"));
		yes(ShadowAlertDialog.getLatestAlertDialog());
		waitForUpdate(result, "mouth002");
		assertArrayEquals(new String[] {"mouth002"}, JNILib.getItemListOfCurrentFace());
		assertEquals("20", AppTestSupport.brains(result));

		// A fresh start screen and zombie still show mouth002 as owned and the lowered count, so
		// both outlive the first result screen.
		result = AppTestSupport.makeZombie(AppTestSupport.launchStart());
		openCategory(result, ResultActivity.FXCategory.FX_CATEGORY_MOUSE);
		assertTrue(tag(item(result, "mouth002")).mHasItem);
		assertEquals("20", AppTestSupport.brains(result));
	}

	@Test
	public void tooFewBrainsOpenShortageDialogInsteadOfBuying() {
		ResultActivity result = AppTestSupport.makeZombie(AppTestSupport.launchStart());
		openCategory(result, ResultActivity.FXCategory.FX_CATEGORY_SKIN);

		// skin012 costs more brains than are held, so the tap opens the shortage dialog. Its YES
		// starts PurchaseBrainActivity, and the brains and owned skins stay as they were.
		AppTestSupport.tap(item(result, "skin012"));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(result.getString(R.string.result_notify_brain_shortage), shadowOf(dialog).getTitle().toString());
		yes(dialog);

		assertEquals(PurchaseBrainActivity.class.getName(),
				shadowOf(result).getNextStartedActivity().getComponent().getClassName());
		assertEquals("30", AppTestSupport.brains(result));
		assertFalse(Arrays.asList(JNILib.getFxSkinOwnedItemList()).contains("skin012"));
	}

	@Test
	public void anItemReplacesTheOneOfItsCategoryAndHalloweenReplacesProps() {
		ResultActivity result = AppTestSupport.makeZombie(AppTestSupport.launchStart());

		openCategory(result, ResultActivity.FXCategory.FX_CATEGORY_PROP);
		// Within one category a second item takes the first one's place, so only prop002 remains.
		tapItem(result, "prop001");
		tapItem(result, "prop002");
		assertArrayEquals(new String[] {"prop002"}, JNILib.getItemListOfCurrentFace());
		openCategory(result, ResultActivity.FXCategory.FX_CATEGORY_HALLOWEEN);
		// The halloween item also removes the prop, so the list holds halloween000 alone.
		tapItem(result, "halloween000");
		assertArrayEquals(new String[] {"halloween000"}, JNILib.getItemListOfCurrentFace());
	}

	@Test
	public void touchingTheZombieClosesTheItemBar() {
		ResultActivity result = AppTestSupport.makeZombie(AppTestSupport.launchStart());
		openCategory(result, ResultActivity.FXCategory.FX_CATEGORY_EYE);
		assertFalse(items(result).isEmpty());

		// Tapping the GL view removes every FXItem row from the hierarchy.
		AppTestSupport.tap(AppTestSupport.glView(result));

		assertTrue(items(result).isEmpty());
	}

	/**
	 * Taps each ImageButton whose tag is this enum constant, using an identity comparison, then
	 * idles 400 ms so the category's item row has appeared before it is searched.
	 */
	private static void openCategory(ResultActivity result, ResultActivity.FXCategory category) {
		for (ImageButton button : AppTestSupport.findAll(result, ImageButton.class))
			if (button.getTag() == category)
				AppTestSupport.tap(button);
		AppTestSupport.idleFor(400);
	}

	private static List<RelativeLayout> items(ResultActivity result) {
		List<RelativeLayout> items = AppTestSupport.findAll(result, RelativeLayout.class);
		// Only rows tagged with an FXItem count as items; any other RelativeLayout is dropped from
		// the list.
		items.removeIf(v -> !(v.getTag() instanceof FXItem));
		return items;
	}

	private static RelativeLayout item(ResultActivity result, String name) {
		for (RelativeLayout button : items(result))
			if (tag(button).mItemName.equals(name))
				return button;
		// Fails the test, naming the item, when no row in the open bar carries it.
		throw new AssertionError("no button for " + name);
	}

	private static FXItem tag(View button) {
		return (FXItem) button.getTag();
	}

	/** Taps an owned item and waits until the engine has redrawn the face with it. */
	private static void tapItem(ResultActivity result, String name) {
		AppTestSupport.tap(item(result, name));
		waitForUpdate(result, name);
	}

	private static void waitForUpdate(ResultActivity result, String name) {
		// The row is looked up once by name. The wait ends when no ProgressBar is left inside it.
		RelativeLayout button = item(result, name);
		AppTestSupport.waitUntil(() -> AppTestSupport.findAll(button, ProgressBar.class).isEmpty());
	}

	/** Presses "YES", which the app attaches as the dialog's negative button. */
	private static void yes(AlertDialog dialog) {
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// Idling the main looper runs the work the click posted before the caller checks results.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
