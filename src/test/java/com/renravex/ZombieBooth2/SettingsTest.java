/*
 * Opens SettingsActivity from the start screen and clicks its preference rows the way a finger on
 * the list does, then checks what each row starts: a mail, a page view, or a WebView overlay. One
 * test turns on activity checking, so intents nothing can handle throw, and expects the screen to
 * stay open. The last test gives PhoneCameraShadow a JPEG from the test resources and shoots
 * twice, with the save-original-photo switch off and then on, to see whether the shot reaches the
 * external images folder.
 */
package com.renravex.ZombieBooth2;

import static com.renravex.ZombieBooth2.AppTestSupport.tap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.ListView;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@Test
	public void reportProblemRowWritesAMailWithSubjectAndDeviceDetails() {
		SettingsActivity settings = openSettings(AppTestSupport.launchStart().get());
		clickRow(settings, SettingsActivity.PREF_KEY_REPORT_PROBLEM);
		Intent mail = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:inquiry@company.example", mail.getDataString());
		assertEquals(settings.getString(R.string.settings_report_problem_mail_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
		// The subject comes from resources, and the body must name the app.
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("App Name:ZombieBooth2"));
	}

	@Test
	public void likeRateAndWebsiteRowsViewTheirPages() {
		SettingsActivity settings = openSettings(AppTestSupport.launchStart().get());
		assertEquals(settings.getString(R.string.url_facebook_page_zombiebooth2), viewed(settings, SettingsActivity.PREF_KEY_LIKE_US));
		// The rate row views the store page for this package name.
		assertEquals("market://details?id=" + settings.getPackageName(), viewed(settings, SettingsActivity.PREF_KEY_RATE_US));
		assertEquals("http://www.app.example/", viewed(settings, SettingsActivity.PREF_KEY_WEBSITE));
	}

	@Test
	public void rateAndReportRowsOnAPhoneWithoutStoreOrMailAppLeaveTheSettingsOpen() {
		SettingsActivity settings = openSettings(AppTestSupport.launchStart().get());
		// With activity checking on, starting an intent that no activity resolves throws
		// ActivityNotFoundException, and the settings screen must survive both rows.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		clickRow(settings, SettingsActivity.PREF_KEY_RATE_US);
		clickRow(settings, SettingsActivity.PREF_KEY_REPORT_PROBLEM);
		assertFalse(settings.isFinishing());
	}

	@Test
	public void termsAndPrivacyShowTheirPageInAnOverlayThatItsCloseButtonCloses() {
		SettingsActivity settings = openSettings(AppTestSupport.launchStart().get());
		assertEquals("http://company.example/terms", overlaidPage(settings, SettingsActivity.PREF_KEY_TERM_AND_CONDITIONS));
		// closeOverlay checks that the overlay root is removed before the second page is opened.
		closeOverlay(settings);
		assertEquals("http://company.example/privacy", overlaidPage(settings, SettingsActivity.PREF_KEY_PRIVACY_POLICY));
		closeOverlay(settings);
	}

	@Test
	public void backButtonReturnsToTheStartScreenWhoseBackKeyLeavesTheApp() {
		StartActivity start = AppTestSupport.launchStart().get();
		SettingsActivity settings = openSettings(start);
		tap(settings.findViewById(R.id.settings_topbar_backbtn));
		assertTrue(settings.isFinishing());
		// The back button finishes with RESULT_OK, which returnResult delivers to the start
		// screen.
		assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
		AppTestSupport.returnResult(start, settings);
		assertFalse(start.isFinishing());
		// On the start screen, the Back key finishes the activity.
		pressBackKey(start);
		assertTrue(start.isFinishing());
	}

	@Test
	public void saveOriginalPhotoOffKeepsTheNextCameraShotOutOfTheImagesFolderOnWritesIt() throws Exception {
		File images = new File(FileCommon.sdcardExtImageDir);
		// Old files in the images folder are removed, so the count and listFiles()[0] see only
		// this test's shot.
		for (File f : images.exists() ? images.listFiles() : new File[0])
			f.delete();
		// The camera feature and one back camera are declared, and PhoneCameraShadow will pass the
		// shot's bytes to the JPEG callback.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		AppTestSupport.addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
		try (InputStream in = getClass().getResourceAsStream("/camera/shot.jpg")) {
			PhoneCameraShadow.jpeg = in.readAllBytes();
		}

		// Each call flips the checkbox once and asserts its new state, so the setting must start
		// checked. The first flip turns it off; the second, from a new start screen, turns it back
		// on.
		switchSaveOriginalPhotoThenShoot(false);
		// Nothing is written while the switch is off. Once it is on, the first file holds exactly
		// the camera's bytes.
		assertEquals(0, images.exists() ? images.list().length : 0);
		switchSaveOriginalPhotoThenShoot(true);
		assertArrayEquals(PhoneCameraShadow.jpeg, Files.readAllBytes(images.listFiles()[0].toPath()));
	}

	/** From a new start screen: flips the settings switch to on, goes back, shoots with the camera and presses Go on the adjust screen. */
	private static void switchSaveOriginalPhotoThenShoot(boolean on) {
		ActivityController<StartActivity> start = AppTestSupport.launchStart();
		SettingsActivity settings = openSettings(start.get());
		CheckBoxPreference save = (CheckBoxPreference) clickRow(settings, settings.getString(R.string.key_settings_save_original_photo));
		assertEquals(on, save.isChecked());
		tap(settings.findViewById(R.id.settings_topbar_backbtn));
		AppTestSupport.returnResult(start.get(), settings);

		ImageInputActivity input = AppTestSupport.openImageInput(start);
		// The camera view's surface is brought up before the take button is tapped.
		AppTestSupport.surfaceUp(input.mCameraView);
		tap(input.findViewById(R.id.imageinput_camera_take_btn));
		tap(AppTestSupport.openAdjust(input).findViewById(R.id.adjustfacepos_go));
	}

	private static SettingsActivity openSettings(StartActivity start) {
		tap(start.findViewById(StartActivity.START_ID_SETTINGS_BTN));
		return AppTestSupport.startNext(start, SettingsActivity.class);
	}

	/** Taps the settings list's row of the preference with this key, as a finger on the list does; returns the preference. */
	private static Preference clickRow(SettingsActivity settings, String key) {
		ListView list = settings.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
				// getChildAt counts only visible children, hence the offset by the first visible
				// position. The item id comes from the list.
				list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, list.getItemIdAtPosition(i));
				return (Preference) item;
			}
		}
		// Fails the test, naming the key, when no preference in the list has it.
		throw new AssertionError("no row " + key);
	}

	/** The page the row with this key starts a view of. */
	private static String viewed(SettingsActivity settings, String key) {
		clickRow(settings, key);
		Intent intent = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		return intent.getDataString();
	}

	/** The page the overlay shown by the row with this key loads. */
	private static String overlaidPage(SettingsActivity settings, String key) {
		clickRow(settings, key);
		// The WebView is looked up after the click, because the overlay holding it is removed
		// again by closeOverlay.
		WebView web = (WebView) settings.findViewById(R.id.settings_webview_webview);
		return shadowOf(web).getLastLoadedUrl();
	}

	/** Taps the overlay's close button; the overlay leaves and the screen stays. */
	private static void closeOverlay(SettingsActivity settings) {
		tap(settings.findViewById(R.id.settings_webview_cancel_btn));
		// One second of idle time passes before the overlay root is expected to be gone.
		AppTestSupport.idleFor(1000);
		assertNull(settings.findViewById(R.id.settings_webview_root));
		assertFalse(settings.isFinishing());
	}

	private static void pressBackKey(Activity activity) {
		// A down and up pair, as a hardware key sends; Activity handles Back on the up event.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}
}
