/*
 * Prints, rather than asserts, what the start screen shows after a Robolectric launch: whether the
 * progress gate covers it, the brain count, the face name in each grid thumbnail, the app behind
 * each related-app icon, and whether the zombify button is shown. The test fails only if the
 * launch or a lookup throws.
 */
package com.renravex.ZombieBooth2;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the app the way its launcher does (StartActivity under Robolectric) and prints what the start screen shows.
 * Run it with: mvn -q test -Dtest=LaunchApp
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

	@Test
	public void launch() {
		StartActivity start = AppTestSupport.launchStart().get();
		View decor = start.getWindow().getDecorView();
		StringBuilder out = new StringBuilder("\n== ZombieBooth2 start screen ==\n");
		// The gate counts as closed while the progress view's root is visible.
		out.append("gate: ").append(start.mProgressView.mRootView.getVisibility() == View.VISIBLE ? "closed" : "open").append('\n');
		out.append("brains: ").append(((TextView) start.findViewById(R.id.braingauge_countText)).getText()).append('\n');
		out.append("zombie grid:");
		for (SmallThumbView thumb : AppTestSupport.findAll(decor, SmallThumbView.class)) {
			// The face name is a private field read by reflection; null marks an empty grid slot.
			Object name = ReflectionHelpers.getField(thumb, "mFaceDataName");
			out.append(' ').append(name == null ? "[empty]" : name);
		}
		out.append("\nrelated apps:");
		for (RelAppsIconView icon : AppTestSupport.findAll(decor, RelAppsIconView.class)) {
			// Only ImageViews tagged with a RelAppInfo name an app; other images inside the icon
			// are skipped.
			for (android.widget.ImageView image : AppTestSupport.findAll(icon, android.widget.ImageView.class))
				if (image.getTag() instanceof RelAppInfo)
					out.append(' ').append(((RelAppInfo) image.getTag()).mApp);
		}
		out.append("\nzombify button: ").append(start.findViewById(R.id.base_bottombar_zombifybtn).isShown() ? "shown" : "hidden").append('\n');
		System.out.println(out);
	}
}
