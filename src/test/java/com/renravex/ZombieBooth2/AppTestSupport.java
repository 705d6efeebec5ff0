package com.renravex.ZombieBooth2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

/** Drives the app the way a user and the main thread would: launches, waits for background work, collects views. */
final class AppTestSupport {

	private AppTestSupport() {
	}

	/** Launches StartActivity as the launcher does and waits until its background init has opened the gate. */
	static ActivityController<StartActivity> launchStart() {
		return launchStart(null);
	}

	/** Starts StartActivity with intent (null: the launcher's) and waits until its background init has opened the gate. */
	static ActivityController<StartActivity> launchStart(Intent intent) {
		ActivityController<StartActivity> controller = Robolectric.buildActivity(StartActivity.class, intent).setup();
		StartActivity activity = controller.get();
		CONTROLLERS.put(activity, controller);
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

	/** Taps a view as a finger does: ACTION_DOWN then ACTION_UP at its centre. */
	static void tap(View view) {
		long now = SystemClock.uptimeMillis();
		float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Builds and shows the activity that parent started last for a result, pausing and stopping parent as the system does. */
	static <T extends Activity> T startNext(Activity parent, Class<T> type) {
		Intent intent = shadowOf(parent).getNextStartedActivityForResult().intent;
		if (!type.getName().equals(intent.getComponent().getClassName()))
			throw new AssertionError("started " + intent.getComponent());
		ActivityController<?> parentController = CONTROLLERS.get(parent);
		if (parentController != null)
			parentController.pause();
		ActivityController<T> child = Robolectric.buildActivity(type, intent).setup();
		CONTROLLERS.put(child.get(), child);
		if (parentController != null)
			parentController.stop();
		return child.get();
	}

	/** Hands a finished child's result back to the activity that started it, which comes back to the front unless it finished too. */
	static void returnResult(Activity parent, Activity child) {
		ActivityController<?> childController = CONTROLLERS.get(child);
		childController.pause();
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		ActivityController<?> parentController = CONTROLLERS.get(parent);
		if (parentController != null && !parent.isFinishing())
			parentController.restart().resume();
		childController.stop().destroy();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps StartActivity's zombify button and returns the ImageInputActivity it starts. */
	static ImageInputActivity openImageInput(ActivityController<StartActivity> start) {
		CONTROLLERS.put(start.get(), start);
		tap(start.get().findViewById(R.id.base_bottombar_zombifybtn));
		return startNext(start.get(), ImageInputActivity.class);
	}

	/** Gives the host phone a camera with this id facing this way, mounted as phones mount it. */
	static void addCamera(int id, int facing) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = facing;
		info.orientation = facing == Camera.CameraInfo.CAMERA_FACING_BACK ? 90 : 270;
		ShadowCamera.addCameraInfo(id, info);
	}

	/** The system creates the camera preview's surface, then sizes it. */
	static void surfaceUp(CameraView view) {
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks()))
			callback.surfaceCreated(holder);
		holder.emitSurfaceChanged(PixelFormat.RGBX_8888, view.getWidth(), view.getHeight());
		idleFor(100);
	}

	/** Taps the library button and answers the ACTION_PICK with a content Uri of the host's photo library for photo. */
	static void pickFromLibrary(ImageInputActivity input, File photo) {
		Robolectric.setupContentProvider(PhotoLibrary.class, PhotoLibrary.AUTHORITY);
		tap(input.findViewById(R.id.imageinput_library_thumbnail));
		ShadowActivity.IntentForResult pick = shadowOf(input).getNextStartedActivityForResult();
		if (!Intent.ACTION_PICK.equals(pick.intent.getAction()))
			throw new AssertionError("started " + pick.intent);
		Uri uri = new Uri.Builder().scheme("content").authority(PhotoLibrary.AUTHORITY).path(photo.getAbsolutePath()).build();
		shadowOf(input).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
	}

	/** Starts the AdjustFacePosActivity the input screen asked for and waits until its face detection is shown. */
	static AdjustFacePosActivity openAdjust(ImageInputActivity input) {
		AdjustFacePosActivity adjust = startNext(input, AdjustFacePosActivity.class);
		waitUntil(() -> adjust.findViewById(R.id.adjustfacepos_go).isEnabled());
		return adjust;
	}

	/** Presses Go, lets the gate close, starts ResultActivity and waits until its synthesis made the GL view. */
	static ResultActivity pressGo(AdjustFacePosActivity adjust) {
		tap(adjust.findViewById(R.id.adjustfacepos_go));
		waitUntil(() -> shadowOf(adjust).peekNextStartedActivityForResult() != null);
		ResultActivity result = startNext(adjust, ResultActivity.class);
		waitUntil(() -> glView(result) != null);
		return result;
	}

	/** The GL view an activity shows, or null. */
	static GL2JNIView glView(Activity activity) {
		List<GL2JNIView> views = findAll(activity, GL2JNIView.class);
		return views.isEmpty() ? null : views.get(0);
	}

	/** Runs the GL thread's part for view: surface created and sized, then n frames drawn. */
	static void drawFrames(GL2JNIView view, int n) {
		view.mRenderer.onSurfaceCreated(null, null);
		view.mRenderer.onSurfaceChanged(null, Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1));
		for (int i = 0; i < n; i++)
			view.mRenderer.onDrawFrame(null);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** From StartActivity, makes a zombie from the library photo test face.jpg; returns ResultActivity with its gate open. */
	static ResultActivity makeZombie(ActivityController<StartActivity> start) {
		return (ResultActivity) makeZombieScreens(start)[3];
	}

	/** As makeZombie; returns the screens from StartActivity up to ResultActivity. */
	static Activity[] makeZombieScreens(ActivityController<StartActivity> start) {
		ImageInputActivity input = openImageInput(start);
		pickFromLibrary(input, testFile("face.jpg"));
		AdjustFacePosActivity adjust = openAdjust(input);
		ResultActivity result = pressGo(adjust);
		showFace(result);
		return new Activity[] { start.get(), input, adjust, result };
	}

	/** Taps Next on the zombie, which takes the snapshot, and shows the share screen it starts. */
	static ShareActivity openShare(ResultActivity result) {
		tap(ReflectionHelpers.getField(result, "mNextBtn"));
		return startNext(result, ShareActivity.class);
	}

	/** Draws ResultActivity's GL view as the GL thread would and waits until its gate has opened onto the face. */
	static void showFace(ResultActivity result) {
		drawFrames(glView(result), 1);
		waitUntil(() -> result.mProgressView.mRootView.getVisibility() != View.VISIBLE);
	}

	/** A file of src/test/resources. */
	static File testFile(String name) {
		return new File(AppTestSupport.class.getClassLoader().getResource(name).getFile());
	}

	static <T extends View> List<T> findAll(Activity activity, Class<T> type) {
		return findAll(activity.getWindow().getDecorView(), type);
	}

	/** The count the brain gauge in the activity's top bar shows. */
	static String brains(Activity activity) {
		return ((TextView) activity.findViewById(R.id.braingauge_countText)).getText().toString();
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

	private static final Map<Activity, ActivityController<?>> CONTROLLERS = new WeakHashMap<>();

	/** The host's photo library: answers MediaStore.Images.Media.DATA with the file path the Uri names. */
	public static class PhotoLibrary extends ContentProvider {
		static final String AUTHORITY = "media.test";

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] { android.provider.MediaStore.Images.Media.DATA });
			cursor.addRow(new Object[] { uri.getPath() });
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return "image/jpeg";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	interface Condition {
		boolean holds() throws Exception;
	}
}
