package com.renravex.ZombieBooth2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

	@Test
	public void launchOpensGateOntoEmptyGridBrainGaugeAndAppsBar() {
		StartActivity start = AppTestSupport.launchStart().get();

		assertNotEquals(View.VISIBLE, start.mProgressView.mRootView.getVisibility());
		assertNull(JNIRes.checkDataListPlistJ());
		java.util.List<SmallThumbView> thumbs = AppTestSupport.findAll(start, SmallThumbView.class);
		assertEquals(6, thumbs.size());
		for (SmallThumbView thumb : thumbs)
			assertNull(ReflectionHelpers.getField(thumb, "mFaceDataName"));
		assertEquals("30", AppTestSupport.brains(start));
		assertTrue(AppTestSupport.findAll(start, RelAppsIconView.class).size() >= 1);
	}
}
