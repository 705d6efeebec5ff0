/*
 * Robolectric tests of the share screen's Twitter switch, PIN sign-in and posting, run against a
 * local TwitterServer that each test expects to store post N as N.txt and N.jpg in a temporary
 * folder. Each test reaches the share screen and taps the switch. It then plays the authorization
 * page through signInOnPage and checks fields read by reflection, the saved switch setting and the
 * written files. Two tests replace TwitterAccess's static instance to act as a new process.
 */
package com.renravex.ZombieBooth2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import localserver.twitter.TwitterServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ShareTwitterTest {

	/**
	 * JUnit gives each test a new empty folder, so each test expects its first post as id 1.
	 */
	@Rule
	public TemporaryFolder posts = new TemporaryFolder();
	private TwitterServer server;

	@Before
	public void startServer() throws IOException {
		// The port is fixed; the failed-fetch test starts its second server on the same port so
		// the share screen reaches it at the same address.
		server = new TwitterServer(posts.getRoot(), 18181);
		server.start();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void signInWithPinThenDonePostsCaptionAndSnapshot() throws Exception {
		ShareActivity share = openShare();
		// Reads the snapshot the share screen was opened with, to compare bytes with the uploaded
		// picture later.
		byte[] snapshot = Files.readAllBytes(new File(share.getIntent().getStringExtra("key.snapshot.path")).toPath());
		AppTestSupport.tap(twitterSwitch(share));
		signInOnPage(share, false);
		// Waits for the switch state field to turn true after the PIN is handed over.
		AppTestSupport.waitUntil(() -> ReflectionHelpers.getField(share, "mPostToTwitter"));

		AppTestSupport.findAll(share, EditText.class).get(0).setText("Grr");
		AppTestSupport.tap(ReflectionHelpers.getField(share, "mTextDoneBtn"));
		// The post files are read only after the screen finishes, which the test takes as the post
		// having been sent.
		AppTestSupport.waitUntil(share::isFinishing);

		// The caption, one space and the hash tag: "Grr" gives "Grr " plus R.string.hash_tag.
		assertEquals("Grr " + share.getString(R.string.hash_tag), postedText(1));
		assertArrayEquals(snapshot, Files.readAllBytes(new File(posts.getRoot(), "1.jpg").toPath()));
	}

	@Test
	public void wrongPinLeavesSwitchOffAndAsksAgainWithNewPage() throws Exception {
		ShareActivity share = openShare();
		AppTestSupport.tap(twitterSwitch(share));
		// true makes the page hand over the shown PIN with a 9 appended, so the exchange is
		// refused.
		String page = signInOnPage(share, true);
		// A refused exchange makes the share screen set TwitterAccess up again, with a new request token.
		AppTestSupport.waitUntil(() -> !page.equals(ReflectionHelpers.getField(TwitterAccess.getInstance(), "mAuthURI"))
				&& (Boolean) ReflectionHelpers.getField(share, "mIsFinishInitializeTwitterAccess"));

		assertFalse((Boolean) ReflectionHelpers.getField(share, "mPostToTwitter"));
		// Both the field and the stored setting must stay off after the refusal.
		assertFalse(Tools.getSettingBool(ShareActivity.SHARE_PHOTO_PLIST, ShareActivity.KEY_SHARE_PHOTO_TWITTER_ON, share));
		AppTestSupport.tap(twitterSwitch(share));
		// The next tap opens the authorization page at a URL unlike the refused one, so with a new
		// request token.
		assertNotEquals(page, shadowOf(share).getNextStartedActivityForResult().intent.getStringExtra("URL"));
	}

	@Test
	public void afterRestartSavedTokenSignsInWithoutPage() throws Exception {
		ShareActivity first = openShare();
		AppTestSupport.tap(twitterSwitch(first));
		signInOnPage(first, false);
		AppTestSupport.waitUntil(() -> ReflectionHelpers.getField(first, "mPostToTwitter"));

		// a new process: a fresh TwitterAccess, and the share screen reached anew
		ReflectionHelpers.setStaticField(TwitterAccess.class, "instance", ReflectionHelpers.callConstructor(TwitterAccess.class));
		ShareActivity share = openShare();
		AppTestSupport.tap(twitterSwitch(share));
		// The two taps leave the switch on, as asserted below; a null next activity means neither
		// tap opened the authorization page, so the token saved in the first session was used.
		AppTestSupport.tap(twitterSwitch(share));
		assertNull(shadowOf(share).getNextStartedActivityForResult());
		assertTrue((Boolean) ReflectionHelpers.getField(share, "mPostToTwitter"));

		AppTestSupport.tap(ReflectionHelpers.getField(share, "mTextDoneBtn"));
		AppTestSupport.waitUntil(share::isFinishing);
		// No caption was typed, so the post is a lone space followed by the hash tag.
		assertEquals(" " + share.getString(R.string.hash_tag), postedText(1));
	}

	@Test
	public void switchAfterAFailedTokenFetchOpensNoPageAndFetchesAgain() throws Exception {
		// a new process whose share screen sets Twitter up while the server can't be reached
		ReflectionHelpers.setStaticField(TwitterAccess.class, "instance", ReflectionHelpers.callConstructor(TwitterAccess.class));
		// With the server down while the share screen opens, its Twitter setup can't fetch a
		// request token; the server is back before the switch is tapped.
		server.stop();
		ShareActivity share = openShare();
		server = new TwitterServer(posts.getRoot(), 18181);
		server.start();

		AppTestSupport.tap(twitterSwitch(share));
		assertNull(shadowOf(share).getNextStartedActivityForResult());
		// Waits for the setup this tap starts again before the tap that signs in.
		AppTestSupport.waitUntil(() -> ReflectionHelpers.getField(share, "mIsFinishInitializeTwitterAccess"));
		AppTestSupport.tap(twitterSwitch(share));
		signInOnPage(share, false);
		AppTestSupport.waitUntil(() -> ReflectionHelpers.getField(share, "mPostToTwitter"));
	}

	/** Makes a zombie from StartActivity, taps "Next" and waits until the share screen has set Twitter up. */
	private static ShareActivity openShare() {
		ShareActivity share = AppTestSupport.openShare(AppTestSupport.makeZombie(AppTestSupport.launchStart()));
		AppTestSupport.waitUntil(() -> ReflectionHelpers.getField(share, "mIsFinishInitializeTwitterAccess"));
		return share;
	}

	private static View twitterSwitch(ShareActivity share) {
		return share.getWindow().getDecorView().findViewWithTag(ShareActivity.SHARE_TAG_TWITTER_TOGGLE_BTN);
	}

	/**
	 * Opens the authorization page the share screen asked for and plays the web view's part, which
	 * the host can't: fetches the page and runs its script, which hands the PIN it shows (for
	 * wrongPin, another) to TwitterWebviewActivity. Returns its result; answers the page's URL.
	 */
	private static String signInOnPage(ShareActivity share, boolean wrongPin) throws IOException {
		TwitterWebviewActivity web = AppTestSupport.startNext(share, TwitterWebviewActivity.class);
		WebView view = (WebView) shadowOf(web).getContentView();
		String url = shadowOf(view).getLastLoadedUrl();
		// Fetches the loaded page and takes the text between the oauth_pin element's tag and the
		// next '<'; for example, id="oauth_pin">1234< gives 1234.
		Matcher pin = Pattern.compile("id=\"oauth_pin\">([^<]*)<").matcher(new String(new URL(url).openStream().readAllBytes(), "UTF-8"));
		pin.find();
		((TwitterWebviewActivity.PinReader) shadowOf(view).getJavascriptInterface(TwitterWebviewActivity.JS_PIN_READER))
				.pinShown(wrongPin ? pin.group(1) + "9" : pin.group(1));
		// Hands TwitterWebviewActivity's result back to the share screen.
		AppTestSupport.returnResult(share, web);
		return url;
	}

	private String postedText(int id) throws IOException {
		return new String(Files.readAllBytes(new File(posts.getRoot(), id + ".txt").toPath()), "UTF-8");
	}
}
