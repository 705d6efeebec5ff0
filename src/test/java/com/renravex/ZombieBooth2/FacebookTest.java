/*
 * Robolectric tests of the Facebook flows, run against a local GraphServer that serves a temporary
 * folder on the port from facebook_graph_url. In that folder, each subfolder is an album and the
 * files inside it are photos; posts come back as numbered .txt and .png files under "posts". The
 * server starts before each test and stops after it. The tests cover picking an album photo, the
 * case with no album, posting with a caption, a post whose snapshot breaks after sign-in, sending
 * to Messenger, and answering a Messenger pick. waitFor moves the main looper on in 50 ms steps so
 * that network callbacks and layout passes can run.
 */
package com.renravex.ZombieBooth2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import localserver.facebook.GraphServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Facebook through the local Graph API server (stubs/server) on the port the app's setting names. */
@RunWith(RobolectricTestRunner.class)
public class FacebookTest {
	/**
	 * The rule gives each test a fresh folder, which is removed after the test.
	 */
	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();
	private HttpServer mServer;

	@Before
	public void startGraphServer() throws Exception {
		String url = RuntimeEnvironment.getApplication().getString(R.string.facebook_graph_url);
		// The port is taken from the app's own setting, so the app and the server agree.
		mServer = GraphServer.start(mFolder.getRoot(), Uri.parse(url).getPort());
	}

	@After
	public void stopGraphServer() {
		// A zero delay stops the server at once and frees the port for the next test.
		mServer.stop(0);
	}

	@Test
	public void albumPhotoPickedFromTheAlbumsReachesTheAdjustScreen() throws Exception {
		// Two albums get three photos, and the "Empty" folder has no photos, so it should be left
		// out of the list.
		photo("Holiday/1 beach.jpg", 160, 120, Color.RED);
		photo("Holiday/2 hills.jpg", 120, 160, Color.BLUE);
		photo("Pets/cat.jpg", 100, 100, Color.GREEN);
		new File(mFolder.getRoot(), "Empty").mkdir();

		ImageInputActivity input = AppTestSupport.openImageInput(AppTestSupport.launchStart());
		AppTestSupport.tap(input.findViewById(R.id.imageinput_facebook_album_btn));
		FacebookAlbumActivity albums = AppTestSupport.startNext(input, FacebookAlbumActivity.class);
		ListView albumList = (ListView) albums.findViewById(R.id.facebookalbum_albumlist);
		// the empty album has no count and is left out; the others show their names and covers
		waitFor(() -> visibleThumbs(albumList) == 2);
		assertEquals(2, albumList.getAdapter().getCount());
		assertEquals("Holiday", ((TextView) albumList.getChildAt(0).findViewById(R.id.listrow_fbalbum_album_text)).getText().toString());
		assertEquals("Pets", ((TextView) albumList.getChildAt(1).findViewById(R.id.listrow_fbalbum_album_text)).getText().toString());

		albumList.performItemClick(albumList.getChildAt(0), 0, 0);
		FacebookAlbumPhotosActivity photos = AppTestSupport.startNext(albums, FacebookAlbumPhotosActivity.class);
		GridView grid = (GridView) photos.findViewById(R.id.facebookalbumphotos_photoview);
		// The wait includes the tags because a cell's tag, its photo URL, is set when the cell is
		// filled.
		waitFor(() -> grid.getChildCount() == 2 && grid.getChildAt(0).getTag() != null && grid.getChildAt(1).getTag() != null);
		// The grid order is not assumed. The URL encodes the space in "2 hills" as %20, and the
		// portrait blue photo is picked from whichever cell carries it.
		int hills = ((String) grid.getChildAt(0).getTag()).endsWith("2%20hills.jpg") ? 0 : 1;
		grid.performItemClick(grid.getChildAt(hills), hills, hills);
		waitFor(photos::isFinishing);
		// Each result is handed back one screen at a time: photos to albums, which then finishes,
		// then albums to input.
		AppTestSupport.returnResult(albums, photos);
		assertTrue(albums.isFinishing());
		AppTestSupport.returnResult(input, albums);

		AdjustFacePosActivity adjust = AppTestSupport.openAdjust(input);
		Bitmap picked = BitmapFactory.decodeFile(adjust.getIntent().getStringExtra(ImageInputActivity.KEY_JPEG_NAME));
		// These are the dimensions of the picked 120x160 photo; the centre pixel (60, 80) is
		// checked for blue.
		assertEquals(120, picked.getWidth());
		assertEquals(160, picked.getHeight());
		assertTrue(Color.blue(picked.getPixel(60, 80)) > 200 && Color.red(picked.getPixel(60, 80)) < 50);
	}

	@Test
	public void noAlbumShowsTheNoAlbumMessage() {
		// No photos are created, so the server lists no albums and the album screen finishes with
		// the toast.
		ImageInputActivity input = AppTestSupport.openImageInput(AppTestSupport.launchStart());
		AppTestSupport.tap(input.findViewById(R.id.imageinput_facebook_album_btn));
		FacebookAlbumActivity albums = AppTestSupport.startNext(input, FacebookAlbumActivity.class);
		waitFor(albums::isFinishing);
		assertEquals(albums.getString(R.string.can_not_find_fbalbum), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void facebookSwitchedOnAndDonePostsTheSnapshotWithItsCaption() throws Exception {
		ShareActivity share = AppTestSupport.openShare(AppTestSupport.makeZombie(AppTestSupport.launchStart()));
		Bitmap snapshot = BitmapFactory.decodeFile(share.getIntent().getStringExtra("key.snapshot.path"));
		EditText caption = AppTestSupport.findAll(share, EditText.class).get(0);
		// The caption field stays hidden until Facebook posting is switched on.
		assertEquals(View.INVISIBLE, caption.getVisibility());

		AppTestSupport.tap(share.getWindow().getDecorView().findViewWithTag(ShareActivity.SHARE_TAG_FACEBOOK_TOGGLE_BTN));
		waitFor(() -> caption.getVisibility() == View.VISIBLE);
		caption.setText("Braaains!");
		AppTestSupport.tap(ReflectionHelpers.getField(share, "mTextDoneBtn"));
		waitFor(share::isFinishing);

		// The posted caption and image are read back from the server's folder as 1.txt and 1.png.
		assertEquals(2, shadowOf(share).getResultCode());
		File posts = new File(mFolder.getRoot(), "posts");
		// The caption is stored as UTF-8 text, and the image has to keep the snapshot's size.
		assertEquals("Braaains!", new String(Files.readAllBytes(new File(posts, "1.txt").toPath()), "UTF-8"));
		Bitmap posted = BitmapFactory.decodeFile(new File(posts, "1.png").getPath());
		assertEquals(snapshot.getWidth(), posted.getWidth());
		assertEquals(snapshot.getHeight(), posted.getHeight());
	}

	@Test
	public void snapshotUndecodableAfterSignInForThePostStillFinishesWithTheFailureShown() throws Exception {
		ActivityController<StartActivity> start = AppTestSupport.launchStart();
		// Facebook posting left on by an earlier share screen
		Tools.saveSettingBool(ShareActivity.SHARE_PHOTO_PLIST, ShareActivity.KEY_SHARE_PHOTO_FACEBOOK_ON, true, start.get());
		ShareActivity share = AppTestSupport.openShare(AppTestSupport.makeZombie(start));
		// tapped by hand: AppTestSupport.tap idles the looper, which would let sign-in answer before the snapshot breaks
		View done = ReflectionHelpers.getField(share, "mTextDoneBtn");
		// Both events share one timestamp and the point (0, 0), and dispatching them directly
		// leaves the looper unrun.
		long now = SystemClock.uptimeMillis();
		done.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
		done.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
		// sign-in and publish permission come back later; by then the snapshot no longer decodes
		Files.write(new File(share.getIntent().getStringExtra("key.snapshot.path")).toPath(), new byte[0]);

		waitFor(share::isFinishing);
		// The failure still ends with the same result code as a successful post, plus the failure
		// toast.
		assertEquals(2, shadowOf(share).getResultCode());
		assertEquals(share.getString(R.string.fail_to_share_facebook), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void messengerButtonSendsTheSnapshotToMessenger() throws Exception {
		ShareActivity share = AppTestSupport.openShare(AppTestSupport.makeZombie(AppTestSupport.launchStart()));
		// The snapshot's bytes are read first so they can be compared with the file the stream URI
		// points to.
		byte[] snapshot = Files.readAllBytes(new File(share.getIntent().getStringExtra("key.snapshot.path")).toPath());

		AppTestSupport.tap(share.findViewById(R.id.messenger_send_button));
		Intent sent = shadowOf(share).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		// The intent is aimed at the Messenger package by name, not left to a chooser.
		assertEquals("com.facebook.orca", sent.getPackage());
		assertEquals("image/jpeg", sent.getType());
		Uri image = sent.getParcelableExtra(Intent.EXTRA_STREAM);
		assertArrayEquals(snapshot, Files.readAllBytes(new File(image.getPath()).toPath()));
	}

	@Test
	public void startedByMessengerPickAnswersWithTheNewZombiesSnapshotAndOffersNoShareMode() throws Exception {
		// A pick with the Messenger platform category puts the start screen into answering mode.
		Intent pick = new Intent(Intent.ACTION_PICK).addCategory("com.facebook.orca.category.PLATFORM_THREAD_20150314");
		ActivityController<StartActivity> start = AppTestSupport.launchStart(pick);
		// In this mode, the edit button's popup offers only the delete item; the second tap closes
		// the popup again.
		AppTestSupport.tap(start.get().findViewById(StartActivity.START_ID_EDIT_BTN));
		ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		assertEquals(1, menu.getAdapter().getCount());
		assertEquals(start.get().getString(R.string.start_menu_item_delete_zombies), menu.getAdapter().getItem(0));
		AppTestSupport.tap(start.get().findViewById(StartActivity.START_ID_EDIT_BTN));

		// Index 3 is the last screen of the zombie flow and holds mNextBtn; the loop hands each
		// result back, from 3 to 2, then 2 to 1, then 1 to 0.
		Activity[] screens = AppTestSupport.makeZombieScreens(start);
		AppTestSupport.tap(ReflectionHelpers.getField(screens[3], "mNextBtn"));
		assertTrue(screens[3].isFinishing());
		// The snapshot path is taken from the last screen's result so it can be matched against
		// the start screen's answer.
		String snapshotPath = shadowOf(screens[3]).getResultIntent().getStringExtra("key.SnapshotFilePath");
		for (int i = 3; i > 0; i--)
			AppTestSupport.returnResult(screens[i - 1], screens[i]);

		assertTrue(start.get().isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(start.get()).getResultCode());
		Intent answer = shadowOf(start.get()).getResultIntent();
		assertEquals("image/jpeg", answer.getType());
		// The start screen answers the pick with that same file as its data URI, typed as a JPEG.
		assertEquals(snapshotPath, answer.getData().getPath());
		assertTrue(BitmapFactory.decodeFile(snapshotPath).getWidth() > 0);
	}

	/**
	 * Writes a solid-colour JPEG at quality 95 under the server folder, creating the album folder
	 * first.
	 */
	private void photo(String path, int width, int height, int color) throws Exception {
		File file = new File(mFolder.getRoot(), path);
		file.getParentFile().mkdirs();
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
		out.close();
	}

	/**
	 * Counts the rows whose thumbnail is visible, which is how the test sees that a cover has
	 * loaded.
	 */
	private static int visibleThumbs(ListView list) {
		int visible = 0;
		for (int i = 0; i < list.getChildCount(); i++)
			if (list.getChildAt(i).findViewById(R.id.listrow_fbalbum_thumb_image).getVisibility() == View.VISIBLE)
				visible++;
		return visible;
	}

	/** Waits while the main looper's clock moves on, so layout passes and posted work run. */
	private static void waitFor(AppTestSupport.Condition condition) {
		// Each check first advances the clock by 50 ms and only then tests the condition, so work
		// posted with a delay gets to run.
		AppTestSupport.waitUntil(() -> {
			AppTestSupport.idleFor(50);
			return condition.holds();
		});
	}
}
