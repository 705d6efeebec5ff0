package com.renravex.ZombieBooth2;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** Drives the app the way a user and the main thread would: launches, waits for background work, collects views. */
final class AppTestSupport {

	private AppTestSupport() {
	}

	/** Launches StartActivity as the launcher does and waits until its background init has opened the gate. */
	static ActivityController<StartActivity> launchStart() {
		ActivityController<StartActivity> controller = Robolectric.buildActivity(StartActivity.class).setup();
		StartActivity activity = controller.get();
		waitUntil(() -> (Boolean) ReflectionHelpers.getField(activity, "mIsFinishedAsyncInit"));
		idleFor(1000);
		return controller;
	}

	/** Runs the main looper and lets the app's worker threads go on, until the condition holds. */
	static void waitUntil(Condition condition) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				if (condition.holds())
					return;
			} catch (Exception ignored) {
			}
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting");
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Advances the main looper's clock, which runs posted work and view animations. */
	static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	static <T extends View> List<T> findAll(View root, Class<T> type) {
		List<T> found = new ArrayList<>();
		collect(root, type, found);
		return found;
	}

	private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
		if (type.isInstance(view))
			found.add(type.cast(view));
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
				collect(group.getChildAt(i), type, found);
		}
	}

	interface Condition {
		boolean holds() throws Exception;
	}
}
