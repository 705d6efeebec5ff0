/*
 * Each test first deletes the app folder and the external snapshot folder, makes a zombie through
 * the screen chain from AppTestSupport.makeZombieScreens, and saves it by tapping Done on the
 * share screen. done then returns each finishing screen's result down the chain by hand.
 * JNIRes.checkDataListPlistJ lists the saved face names in order, and the start screen's
 * SmallThumbView grid shows them through its private mFaceDataName. Private buttons and popups are
 * reached by reflection. waitForNewFaceName keeps two saves from sharing a name that comes from
 * the clock.
 */
package com.renravex.ZombieBooth2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.ReflectionHelpers;

/** Snapshot and share screen, saved zombies on the start screen: reopen, delete and share them. */
@RunWith(RobolectricTestRunner.class)
public class SavedZombiesTest {

	@Test
	public void nextAndDoneSaveTheZombieAndItsSnapshotToTheListFolderAndGallery() {
		ActivityController<StartActivity> start = launchWithoutSavedZombies();
		Activity[] screens = AppTestSupport.makeZombieScreens(start);
		// screens[3] is the result screen; opening share from it puts the snapshot path in the
		// intent.
		ShareActivity share = AppTestSupport.openShare((ResultActivity) screens[3]);
		Bitmap snapshot = BitmapFactory.decodeFile(share.getIntent().getStringExtra("key.snapshot.path"));
		Bitmap shown = ((BitmapDrawable) AppTestSupport.findAll(share.mMainArea, ImageView.class).get(0).getDrawable()).getBitmap();
		// The share screen's first ImageView must show exactly the snapshot stored at that path.
		assertTrue(snapshot.sameAs(shown));

		done(share, screens);

		String[] saved = JNIRes.checkDataListPlistJ();
		assertEquals(1, saved.length);
		// Only the first two grid slots are compared: the first shows the new zombie and the
		// second is empty.
		assertArrayEquals(new String[] { saved[0], null }, Arrays.copyOf(thumbnailNames(start.get()), 2));
		// The snapshot is stored twice, in the app's snapshot folder and in the external one. The
		// external file is also inserted into MediaStore, with its path in the DATA column.
		assertTrue(new File(FileCommon.sdcardAppSnapshotDir, saved[0] + ".jpg").exists());
		File kept = new File(FileCommon.sdcardExtSnapshotDir, saved[0] + ".jpg");
		assertTrue(snapshot.sameAs(BitmapFactory.decodeFile(kept.getPath())));
		List<ShadowContentResolver.InsertStatement> gallery = shadowOf(share.getContentResolver()).getInsertStatements();
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, gallery.get(0).getUri());
		assertEquals(kept.getPath(), gallery.get(0).getContentValues().getAsString(MediaStore.Images.Media.DATA));
	}

	@Test
	public void aThumbnailReopensItsZombieWhoseShareSavesNoSecondFace() {
		ActivityController<StartActivity> start = launchWithoutSavedZombies();
		String name = saveZombie(start);

		tapThumbnail(start.get(), 0);
		// Outside any mode, tapping a thumbnail opens the result screen for that face name, again
		// behind the progress gate.
		ResultActivity reopened = AppTestSupport.startNext(start.get(), ResultActivity.class);
		assertEquals(name, reopened.getIntent().getStringExtra("key.face.data.name"));
		assertEquals(View.VISIBLE, reopened.mProgressView.mRootView.getVisibility());
		AppTestSupport.showFace(reopened);

		// After this wait, any second save would get a new name, so a single entry left after Done
		// shows that the reopened face was not saved again.
		waitForNewFaceName(name);
		done(AppTestSupport.openShare(reopened), start.get(), reopened);
		assertArrayEquals(new String[] { name }, JNIRes.checkDataListPlistJ());
	}

	@Test
	public void deleteModeRefusesAnEmptySelectionThenDeletesTheChosenZombie() {
		ActivityController<StartActivity> start = launchWithoutSavedZombies();
		String first = saveZombie(start);
		waitForNewFaceName(first);
		String second = saveZombie(start);
		assertArrayEquals(new String[] { first, second }, JNIRes.checkDataListPlistJ());

		// The mode constant doubles as the menu row's position.
		chooseMenuItem(start.get(), StartActivity.MODE_DELETE_ZOMBIES);
		AppTestSupport.tap(field(start.get(), "mDeleteInnerBtn"));
		AlertDialog refusal = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(start.get().getString(R.string.start_dlg_title_plz_select_zombie_for_delete), shadowOf(refusal).getTitle());
		// The refusal's positive button dismisses it, and nothing is deleted until a thumbnail is
		// chosen.
		refusal.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		tapThumbnail(start.get(), 0);
		AppTestSupport.tap(field(start.get(), "mDeleteInnerBtn"));
		AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		// The confirmation's negative button carries out the delete; idling then runs the work it
		// posted.
		confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AppTestSupport.idleFor(0);

		assertArrayEquals(new String[] { second }, JNIRes.checkDataListPlistJ());
		// The remaining zombie moves up to the first slot, and the deleted one's thumbnail file,
		// at the path JNIRes gives for it, is gone.
		assertArrayEquals(new String[] { second, null }, Arrays.copyOf(thumbnailNames(start.get()), 2));
		assertFalse(new File(JNIRes.thumbnailPathWithDataName(first)).exists());
	}

	@Test
	public void shareModeOpensTheShareScreenWithTheZombieAndMoreSendsItToAnImageApp() throws Exception {
		ActivityController<StartActivity> start = launchWithoutSavedZombies();
		String name = saveZombie(start);
		ComponentName viewer = new ComponentName("com.example.viewer", "com.example.viewer.SendActivity");
		IntentFilter takesImages = new IntentFilter(Intent.ACTION_SEND);
		takesImages.addCategory(Intent.CATEGORY_DEFAULT);
		takesImages.addDataType("image/*");
		shadowOf(start.get().getPackageManager()).addActivityIfNotPresent(viewer);
		shadowOf(start.get().getPackageManager()).addIntentFilterForActivity(viewer, takesImages);

		chooseMenuItem(start.get(), StartActivity.MODE_SHARE_ZOMBIES);
		tapThumbnail(start.get(), 0);
		AppTestSupport.tap(field(start.get(), "mShareInnerBtn"));
		ShareActivity share = AppTestSupport.startNext(start.get(), ShareActivity.class);
		byte[] zombie = Files.readAllBytes(new File(FileCommon.sdcardAppSnapshotDir, name + ".jpg").toPath());
		// Share mode hands the share screen the saved snapshot's bytes unchanged.
		assertArrayEquals(zombie, Files.readAllBytes(new File(share.getIntent().getStringExtra("key.snapshot.path")).toPath()));

		AppTestSupport.tap(field(share, "mOtherShareBtn"));
		PopupWindow more = (PopupWindow) ReflectionHelpers.getField(share, "mShareOtherPopupWindow");
		assertTrue(more.isShowing());
		ListView apps = (ListView) more.getContentView().findViewById(R.id.shareother_applist);
		assertEquals(1, apps.getCount());
		// Clicking the only row sends ACTION_SEND to that activity, with a file URI in
		// EXTRA_STREAM whose bytes match the saved jpg.
		apps.performItemClick(apps.getChildAt(0), 0, 0);

		Intent sent = shadowOf(share).getNextStartedActivityForResult().intent;
		assertEquals(viewer, sent.getComponent());
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		Uri image = sent.getParcelableExtra(Intent.EXTRA_STREAM);
		assertArrayEquals(zombie, Files.readAllBytes(new File(image.getPath()).toPath()));
	}

	/** Launches the start screen with the zombie folders of earlier tests removed. */
	private static ActivityController<StartActivity> launchWithoutSavedZombies() {
		// With both folders gone, the saved list starts empty, so saved[0] and the first thumbnail
		// belong to this test's zombie.
		delete(new File(FileCommon.sdcardAppDir));
		delete(new File(FileCommon.sdcardExtSnapshotDir));
		return AppTestSupport.launchStart();
	}

	/** Makes a zombie and saves it through Next and Done; returns its name. */
	private static String saveZombie(ActivityController<StartActivity> start) {
		Activity[] screens = AppTestSupport.makeZombieScreens(start);
		done(AppTestSupport.openShare((ResultActivity) screens[3]), screens);
		String[] saved = JNIRes.checkDataListPlistJ();
		// The newest face is the last entry of the saved list.
		return saved[saved.length - 1];
	}

	/** Taps Done (no service on); each screen below that finishes hands its result down, back to the start screen. */
	private static void done(ShareActivity share, Activity... screens) {
		AppTestSupport.tap(field(share, "mTextDoneBtn"));
		Activity top = share;
		// Walks from the share screen downward: each screen must be finishing before its result is
		// returned to the one below it. The last screen reached must stay open.
		for (int i = screens.length - 1; i >= 0; i--) {
			assertTrue(top.isFinishing());
			AppTestSupport.returnResult(screens[i], top);
			top = screens[i];
		}
		assertFalse(top.isFinishing());
	}

	/** Face names are the time to the second: waits until the next one differs from name. */
	private static void waitForNewFaceName(String name) {
		AppTestSupport.waitUntil(() -> !Tools.getSavedFaceName().equals(name));
	}

	private static void chooseMenuItem(StartActivity start, int position) {
		AppTestSupport.tap(field(start, "mEditBtn"));
		PopupWindow menu = (PopupWindow) ReflectionHelpers.getField(start, "mMenuPopupWindow");
		// The position picks the row among the menu ListView's current children.
		AppTestSupport.tap(((ListView) menu.getContentView()).getChildAt(position));
	}

	private static void tapThumbnail(StartActivity start, int index) {
		AppTestSupport.tap(field(AppTestSupport.findAll(start, SmallThumbView.class).get(index), "mThumbImage"));
	}

	private static String[] thumbnailNames(StartActivity start) {
		return AppTestSupport.findAll(start, SmallThumbView.class).stream()
				.map(t -> (String) ReflectionHelpers.getField(t, "mFaceDataName")).toArray(String[]::new);
	}

	private static View field(Object owner, String name) {
		return ReflectionHelpers.getField(owner, name);
	}

	private static void delete(File dir) {
		if (!dir.exists())
			return;
		try (Stream<java.nio.file.Path> files = Files.walk(dir.toPath())) {
			// Reverse order places each path's contents before the path itself, so files are
			// deleted before their folders.
			files.sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		}
	}
}
