package com.renravex.ZombieBooth2;

import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Records the GL view's animation into FileCommon.sdcardAppWorkDir + "/video_encoded.mp4". While the
 * engine records it sends YUV420 semi-planar frames (putFrameImageForVideo), which an H.264 encoder
 * compresses into the muxer; the last frame ends the stream, and once the engine announces the sound
 * (wavFileCreated) the AAC asset is added as the sound track and the file is closed.
 */
public class VideoController {
	private static final String TAG = "VideoController";
	private static final String VIDEO_MIME = "video/avc";

	public interface VideoGenCallbackListener {
		void callbackVideoGenFinished();
	}

	public int inputFrameSum = 0;
	public boolean vidReady = false;
	public Bitmap lastImageBmp = null;

	private VideoGenCallbackListener mListener;
	private MediaCodec mEncoder;
	private MediaMuxer mMuxer;
	private MediaExtractor mSound;
	private int mVideoTrack;
	private int mSoundTrack;
	private final MediaCodec.BufferInfo mInfo = new MediaCodec.BufferInfo();

	public VideoController() {
	}

	/**
	 * Opens the encoder, the output file and the sound, then starts the engine's recording. Returns
	 * false when one of them cannot be had.
	 */
	public synchronized boolean startRecording(GL2JNIView view, AssetFileDescriptor afd, VideoGenCallbackListener listener) {
		try {
			mSound = new MediaExtractor();
			mSound.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			mSound.selectTrack(0);
			mMuxer = new MediaMuxer(FileCommon.sdcardAppWorkDir + "/video_encoded.mp4",
					MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
			mEncoder = MediaCodec.createEncoderByType(VIDEO_MIME);
		} catch (IOException e) {
			Log.e(TAG, "startRecording", e);
			return false;
		}
		mListener = listener;
		inputFrameSum = 0;
		vidReady = false;
		JNILib.startRecording(0);
		return true;
	}

	public void stopRecording() {
		JNILib.stopRecording();
	}

	public boolean isRecording() {
		return JNILib.isRecording() != 0;
	}

	/**
	 * The engine's sound is ready: adds the AAC samples, closes the file and reports the video.
	 */
	public synchronized void wavFileCreated() {
		if (mMuxer == null) {
			return;
		}
		ByteBuffer buf = ByteBuffer.allocateDirect(64 * 1024);
		MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
		int size;
		while ((size = mSound.readSampleData(buf, 0)) >= 0) {
			info.set(0, size, mSound.getSampleTime(), mSound.getSampleFlags());
			buf.position(0);
			mMuxer.writeSampleData(mSoundTrack, buf, info);
			mSound.advance();
		}
		mSound.release();
		mMuxer.stop();
		mMuxer.release();
		mMuxer = null;
		vidReady = true;
		mListener.callbackVideoGenFinished();
	}

	/**
	 * One frame from the engine: the first configures the encoder for its size; the last (iseos)
	 * ends the stream and becomes lastImageBmp. Frames after it are dropped.
	 */
	public synchronized void putFrameImageForVideo(int imgw, int imgh, int yuvlen, double duration, byte[] input, int iseos) {
		if (mEncoder == null) {
			return;
		}
		if (inputFrameSum == 0) {
			MediaFormat format = MediaFormat.createVideoFormat(VIDEO_MIME, imgw, imgh);
			format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
					MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
			format.setInteger(MediaFormat.KEY_BIT_RATE, 2000000);
			format.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
			format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
			mEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
			mEncoder.start();
		}
		int index = mEncoder.dequeueInputBuffer(-1);
		ByteBuffer in = mEncoder.getInputBuffers()[index];
		in.clear();
		in.put(input, 0, yuvlen);
		mEncoder.queueInputBuffer(index, 0, yuvlen, (long) (duration * 1000000),
				iseos != 0 ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
		inputFrameSum++;
		drainEncoder(iseos != 0);
		if (iseos != 0) {
			mEncoder.stop();
			mEncoder.release();
			mEncoder = null;
			lastImageBmp = toBitmap(input, imgw, imgh, yuvlen);
		}
	}

	/**
	 * Writes the encoded output to the muxer, which starts with both tracks once the encoder tells its
	 * format. Until the end it takes only what is ready.
	 */
	private void drainEncoder(boolean toEnd) {
		while (true) {
			int index = mEncoder.dequeueOutputBuffer(mInfo, toEnd ? 10000 : 0);
			if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
				mVideoTrack = mMuxer.addTrack(mEncoder.getOutputFormat());
				mSoundTrack = mMuxer.addTrack(mSound.getTrackFormat(0));
				mMuxer.start();
			} else if (index >= 0) {
				if ((mInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && mInfo.size > 0) {
					mMuxer.writeSampleData(mVideoTrack, mEncoder.getOutputBuffers()[index], mInfo);
				}
				mEncoder.releaseOutputBuffer(index, false);
				if ((mInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
					return;
				}
			} else if (!toEnd) {
				return;
			}
		}
	}

	private static Bitmap toBitmap(byte[] yuv, int w, int h, int yuvlen) {
		int[] argb = new int[w * h];
		int uvStart = yuvlen - w * h / 2;
		for (int i = 0; i < w * h; i++) {
			int uv = uvStart + i / w / 2 * w + (i % w & ~1);
			float y = 1.164f * ((yuv[i] & 0xff) - 16);
			int u = (yuv[uv] & 0xff) - 128;
			int v = (yuv[uv + 1] & 0xff) - 128;
			argb[i] = Color.rgb(clamp(y + 1.596f * v), clamp(y - 0.392f * u - 0.813f * v), clamp(y + 2.017f * u));
		}
		return Bitmap.createBitmap(argb, w, h, Bitmap.Config.ARGB_8888);
	}

	private static int clamp(float c) {
		return Math.max(0, Math.min(255, (int) c));
	}
}
