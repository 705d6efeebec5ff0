package com.renravex.ZombieBooth2;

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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

/** Facebook through the local Graph API server (stubs/server) on the port the app's setting names. */
@RunWith(RobolectricTestRunner.class)
public class FacebookTest {
	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();
	private HttpServer mServer;

	@Before
	public void startGraphServer() throws Exception {
		String url = RuntimeEnvironment.getApplication().getString(R.string.facebook_graph_url);
		mServer = GraphServer.start(mFolder.getRoot(), Uri.parse(url).getPort());
	}

	@After
	public void stopGraphServer() {
		mServer.stop(0);
	}

	@Test
	public void albumPhotoPickedFromTheAlbumsReachesTheAdjustScreen() throws Exception {
		photo("Holiday/1 beach.jpg", 40, 30, Color.RED);
		photo("Holiday/2 hills.jpg", 30, 40, Color.BLUE);
		photo("Pets/cat.jpg", 20, 20, Color.GREEN);
		new File(mFolder.getRoot(), "Empty").mkdir();

		StartActivity start = AppTestSupport.launchStart().get();
		tap(start.findViewById(R.id.base_bottombar_zombifybtn));
		IntentForResult toInput = shadowOf(start).getNextStartedActivityForResult();
		ImageInputActivity input = Robolectric.buildActivity(ImageInputActivity.class, toInput.intent).setup().get();
		tap(input.findViewById(R.id.imageinput_facebook_album_btn));
		IntentForResult toAlbums = shadowOf(input).getNextStartedActivityForResult();
		FacebookAlbumActivity albums = Robolectric.buildActivity(FacebookAlbumActivity.class, toAlbums.intent).setup().get();
		final ListView albumList = (ListView) albums.findViewById(R.id.facebookalbum_albumlist);
		// the empty album has no count and is left out; the others show their names and covers
		waitFor(() -> visibleThumbs(albumList) == 2);
		assertEquals("Holiday", ((TextView) albumList.getChildAt(0).findViewById(R.id.listrow_fbalbum_album_text)).getText().toString());
		assertEquals("Pets", ((TextView) albumList.getChildAt(1).findViewById(R.id.listrow_fbalbum_album_text)).getText().toString());

		albumList.performItemClick(albumList.getChildAt(0), 0, 0);
		IntentForResult toPhotos = shadowOf(albums).getNextStartedActivityForResult();
		FacebookAlbumPhotosActivity photos = Robolectric.buildActivity(FacebookAlbumPhotosActivity.class, toPhotos.intent).setup().get();
		final GridView grid = (GridView) photos.findViewById(R.id.facebookalbumphotos_photoview);
		waitFor(() -> grid.getChildCount() == 2 && grid.getChildAt(0).getTag() != null && grid.getChildAt(1).getTag() != null);
		int hills = ((String) grid.getChildAt(0).getTag()).endsWith("2%20hills.jpg") ? 0 : 1;
		grid.performItemClick(grid.getChildAt(hills), hills, hills);
		waitFor(photos::isFinishing);

		shadowOf(albums).receiveResult(toPhotos.intent, shadowOf(photos).getResultCode(), shadowOf(photos).getResultIntent());
		assertTrue(albums.isFinishing());
		shadowOf(input).receiveResult(toAlbums.intent, shadowOf(albums).getResultCode(), shadowOf(albums).getResultIntent());
		Intent toAdjust = shadowOf(input).getNextStartedActivityForResult().intent;
		assertEquals(AdjustFacePosActivity.class.getName(), toAdjust.getComponent().getClassName());
		Bitmap picked = decode(toAdjust.getStringExtra(ImageInputActivity.KEY_JPEG_NAME));
		assertEquals(30, picked.getWidth());
		assertEquals(40, picked.getHeight());
		assertTrue(Color.blue(picked.getPixel(15, 20)) > 200 && Color.red(picked.getPixel(15, 20)) < 50);
	}

	@Test
	public void noAlbumShowsTheNoAlbumMessage() {
		StartActivity start = AppTestSupport.launchStart().get();
		tap(start.findViewById(R.id.base_bottombar_zombifybtn));
		ImageInputActivity input = Robolectric.buildActivity(ImageInputActivity.class,
				shadowOf(start).getNextStartedActivityForResult().intent).setup().get();
		tap(input.findViewById(R.id.imageinput_facebook_album_btn));
		FacebookAlbumActivity albums = Robolectric.buildActivity(FacebookAlbumActivity.class,
				shadowOf(input).getNextStartedActivityForResult().intent).setup().get();
		waitFor(albums::isFinishing);
		assertEquals(albums.getString(R.string.can_not_find_fbalbum), ShadowToast.getTextOfLatestToast());
	}

	private void photo(String path, int width, int height, int color) throws Exception {
		File file = new File(mFolder.getRoot(), path);
		file.getParentFile().mkdirs();
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
		out.close();
	}

	private static Bitmap decode(String path) throws Exception {
		return BitmapFactory.decodeByteArray(Files.readAllBytes(new File(path).toPath()), 0, (int) new File(path).length());
	}

	private static int visibleThumbs(ListView list) {
		int visible = 0;
		for (int i = 0; i < list.getChildCount(); i++)
			if (list.getChildAt(i).findViewById(R.id.listrow_fbalbum_thumb_image).getVisibility() == View.VISIBLE)
				visible++;
		return visible;
	}

	/** Waits while the main looper's clock moves on, so layout passes and posted work run. */
	private static void waitFor(AppTestSupport.Condition condition) {
		AppTestSupport.waitUntil(() -> {
			AppTestSupport.idleFor(50);
			return condition.holds();
		});
	}

	private static void tap(View view) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
	}
}
