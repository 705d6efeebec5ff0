package com.renravex.ZombieBooth2;

import android.app.Activity;
import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.MotionEvent;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * OpenGL ES 2 view in which the native engine draws the current face. The renderer loads the face
 * on its first frame and after each reload request, then steps the animation once per frame while
 * drawing is enabled.
 */
public class GL2JNIView extends GLSurfaceView {
	private static final String TAG = "GL2JNIView";

	public Renderer mRenderer;
	private Activity mParent;

	public GL2JNIView(Context context, Activity parent, int faceSrc, String faceDataName, boolean afterSynth) {
		super(context);
		mParent = parent;
		setEGLContextClientVersion(2);
		mRenderer = new Renderer(faceSrc, faceDataName, afterSynth);
		setRenderer(mRenderer);
	}

	public void setParent(Activity parent) {
		mParent = parent;
	}

	public void setReloadRequest() {
		mRenderer.loadRequested = true;
	}

	public void setDrawEnable(boolean enable) {
		mRenderer.drawEnabled = enable;
	}

	/**
	 * The item on/off set is applied on the GL thread; the engine reports the end through
	 * JNIRes.updateFxItemsDone(). The request is handed on from the UI thread's queue, so the
	 * caller has queued its button before the end can arrive.
	 */
	public void requestUpdateWithFxItems() {
		post(new Runnable() {
			@Override
			public void run() {
				queueEvent(new Runnable() {
					@Override
					public void run() {
						JNILib.updateDrawWithFxItemList(1);
					}
				});
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		JNILib.setTouchState(event.getAction(), event.getX(), event.getY());
		if (mParent instanceof ResultActivity) {
			((ResultActivity) mParent).onTouchEventInGL2JNIView(event);
		}
		return true;
	}

	public static class Renderer implements GLSurfaceView.Renderer {
		public interface GlRendererCallbackListener {
			void callbackAlphaTransitionFinished(String tag);
		}

		public volatile boolean afterSynthesized;
		volatile boolean loadRequested = true;
		volatile boolean drawEnabled = true;
		private final String mSavedDataPath;
		private int mWidth;
		private int mHeight;

		Renderer(int faceSrc, String faceDataName, boolean afterSynth) {
			afterSynthesized = afterSynth;
			if (faceSrc == ResultActivity.FACE_SRC_SAVED && faceDataName != null) {
				mSavedDataPath = FileCommon.sdcardAppDataDir + "/" + faceDataName;
			} else {
				mSavedDataPath = null;
			}
		}

		@Override
		public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		}

		@Override
		public void onSurfaceChanged(GL10 gl, int width, int height) {
			Log.d(TAG, "onSurfaceChanged " + width + "x" + height);
			mWidth = width;
			mHeight = height;
			JNILib.init(width, height);
		}

		@Override
		public void onDrawFrame(GL10 gl) {
			if (loadRequested) {
				loadRequested = false;
				// null path: the engine keeps the face it holds now
				if (afterSynthesized) {
					JNILib.initWithSynthesizedData(mWidth, mHeight, 0);
				} else {
					JNILib.initWithSavedData(mWidth, mHeight, mSavedDataPath);
				}
			}
			if (drawEnabled) {
				JNILib.step();
			}
		}
	}
}
