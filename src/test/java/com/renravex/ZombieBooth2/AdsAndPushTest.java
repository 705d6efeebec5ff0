/*
 * Each test drives real app code under Robolectric, then idles the main looper so posted work and
 * callbacks run before asserting. Outcomes are read either from a listener the test captures or
 * from ShadowLog entries under a class's tag, so several tests clear the log first. The
 * start-screen tests go through AppTestSupport, which launches StartActivity and waits for its
 * background init to finish.
 */
package com.renravex.ZombieBooth2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/** The AdMob banner custom event, the interstitial after a share, and push registration on start. */
@RunWith(RobolectricTestRunner.class)
public class AdsAndPushTest {

	@Test
	public void customEventReportsTheFailedInstreamLoadToAdMob() {
		// Error codes reported to AdMob; onAdLoaded throws, so any successful load fails the test.
		List<Integer> failures = new ArrayList<>();
		new AdmobCustomEventBannerFenviNor().requestBannerAd(RuntimeEnvironment.getApplication(), new CustomEventBannerListener() {
			public void onAdLoaded(View view) {
				throw new AssertionError("loaded");
			}

			public void onAdFailedToLoad(int errorCode) {
				failures.add(errorCode);
			}
		}, null, AdSize.BANNER, null, null);
		// The failure is reported through the main looper and only arrives once it runs.
		shadowOf(Looper.getMainLooper()).idle();

		// Exactly one failure, and it carries the internal-error code.
		assertEquals(List.of(AdRequest.ERROR_CODE_INTERNAL_ERROR), failures);
	}

	@Test
	public void customEventAsksTheInstreamPlacerForTheAdSpotMediationConfigures() {
		// Cleared so that get(0) below is this request's first log line.
		ShadowLog.clear();
		new AdmobCustomEventBannerFenviNor().requestBannerAd(RuntimeEnvironment.getApplication(), new CustomEventBannerListener() {
			public void onAdLoaded(View view) {
			}

			public void onAdFailedToLoad(int errorCode) {
			}
		}, "spot-1234", AdSize.BANNER, null, null);
		shadowOf(Looper.getMainLooper()).idle();

		// With a spot configured, the first line logged is the instream placer's no-ad message
		// naming that spot.
		assertEquals("no ad to serve for ad spot spot-1234", ShadowLog.getLogsForTag("AdmobCustomEventBannerFenviNor").get(0).msg);
	}

	@Test
	public void theEndOfAShareAsksTheInterstitialAndStaysOnTheStartScreen() {
		ActivityController<StartActivity> start = AppTestSupport.launchStart();
		ImageInputActivity input = AppTestSupport.openImageInput(start);
		// Cleared so that log lines from launching cannot satisfy the check below.
		ShadowLog.clear();

		// ImageInputActivity hands a share's end down to the start screen with RESULT_SHARE_END.
		shadowOf(start.get()).receiveResult(input.getIntent(), StartActivity.RESULT_SHARE_END, null);
		// Brings the start screen back to the front as it would be after the child ends, which is
		// when it reacts to the result.
		start.restart().resume();
		shadowOf(Looper.getMainLooper()).idle();

		// The interstitial gets no fill here, so its no-fill log line proves the request was made
		// after the share.
		assertTrue(ShadowLog.getLogsForTag("StartActivity").stream()
				.anyMatch(log -> log.msg.equals("onAdFailedToLoad code:" + AdRequest.ERROR_CODE_NO_FILL)));
		// A failed interstitial must not close the start screen.
		assertFalse(start.get().isFinishing());
	}

	@Test
	public void startRegistersForPushAndTheRegistrationReachesItsRegisterReceiver() {
		// Built but not set up, so the receiver can be swapped before the lifecycle uses it.
		ActivityController<StartActivity> controller = Robolectric.buildActivity(StartActivity.class);
		StartActivity start = controller.get();
		List<Intent> received = new ArrayList<>();
		BroadcastReceiver appReceiver = start.mBroadcastReceiver;
		// The wrapper records each broadcast and still hands it to the app's own receiver, so
		// registration goes on as usual.
		start.mBroadcastReceiver = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
				appReceiver.onReceive(context, intent);
			}
		};
		controller.setup();
		// The registration broadcast comes from the background init, so the test waits for its
		// flag.
		AppTestSupport.waitUntil(() -> (Boolean) ReflectionHelpers.getField(start, "mIsFinishedAsyncInit"));

		// Exactly one registration broadcast, with a non-empty REGISTER_EVENT extra.
		assertEquals(1, received.size());
		assertTrue(received.get(0).getStringExtra("REGISTER_EVENT").length() > 0);
	}
}
