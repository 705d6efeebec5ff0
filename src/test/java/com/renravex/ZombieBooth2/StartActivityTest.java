/*
 * Robolectric tests of the start screen. They check what a first launch shows and that a plain
 * pause and resume reports no change in installed related apps. They also check that tapping a
 * not-installed related app's icon, with no store app to handle it, leaves the screen open.
 */
package com.renravex.ZombieBooth2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

	@Test
	public void launchOpensGateOntoEmptyGridBrainGaugeAndAppsBar() {
		StartActivity start = AppTestSupport.launchStart().get();

		assertNotEquals(View.VISIBLE, start.mProgressView.mRootView.getVisibility());
		// No data list has been saved yet, so the check gives null.
		assertNull(JNIRes.checkDataListPlistJ());
		java.util.List<SmallThumbView> thumbs = AppTestSupport.findAll(start, SmallThumbView.class);
		// Six thumbnail slots, none holding a face yet.
		assertEquals(6, thumbs.size());
		for (SmallThumbView thumb : thumbs)
			assertNull(ReflectionHelpers.getField(thumb, "mFaceDataName"));
		// The brain gauge starts at 30, read as text.
		assertEquals("30", AppTestSupport.brains(start));
		assertTrue(AppTestSupport.findAll(start, RelAppsIconView.class).size() >= 1);
	}

	@Test
	public void aResumeWithNoAppInstalledOrRemovedReportsNoInstallChange() {
		ActivityController<StartActivity> start = AppTestSupport.launchStart();
		start.pause().resume();
		assertFalse(RelatedApplication.getInstance(start.get()).isChangedInsutallStatus());
	}

	@Test
	public void tappingTheIconOfAnAppNotInstalledOnAPhoneWithoutStoreAppLeavesTheStartScreenOpen() {
		StartActivity start = AppTestSupport.launchStart().get();
		// Makes startActivity throw ActivityNotFoundException when no activity resolves the
		// intent, as on a phone without a store app.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		AppTestSupport.tap(AppTestSupport.findAll(start, ImageView.class).stream()
				.filter(image -> image.getTag() instanceof RelAppInfo && ((RelAppInfo) image.getTag()).mApp == RelatedApplication.RelatedApp.REL_APP_NECRODIA)
				.findFirst().get());
		assertFalse(start.isFinishing());
	}
}
