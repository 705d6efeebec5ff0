package com.renravex.ZombieBooth2;

import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.util.Log;

/**
 * Records the GL view's animation into FileCommon.sdcardAppWorkDir + "/video_encoded.mp4".
 * Recording is not written yet: startRecording reports that it did not start.
 */
public class VideoController {
	private static final String TAG = "VideoController";

	public interface VideoGenCallbackListener {
		void callbackVideoGenFinished();
	}

	public int inputFrameSum = 0;
	public boolean vidReady = false;
	public Bitmap lastImageBmp = null;
	private boolean mRecording = false;

	public VideoController() {
	}

	public boolean startRecording(GL2JNIView view, AssetFileDescriptor afd, VideoGenCallbackListener listener) {
		Log.d(TAG, "startRecording: not available");
		return false;
	}

	public void stopRecording() {
		mRecording = false;
	}

	public boolean isRecording() {
		return mRecording;
	}

	public void wavFileCreated() {
		Log.d(TAG, "wavFileCreated");
	}

	public void putFrameImageForVideo(int imgw, int imgh, int yuvlen, double duration, byte[] input, int iseos) {
		inputFrameSum++;
	}
}
