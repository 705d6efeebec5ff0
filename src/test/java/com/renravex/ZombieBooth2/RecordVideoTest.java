/*
 * Records the zombie on the result screen using Robolectric's MediaCodec and MediaExtractor
 * shadows. setUpPhoneMedia registers a pass-through H.264 encoder and an AAC track read from the
 * app's asset, and startRecording taps the video button. Each test then draws GL frames and taps
 * record again to stop. The first test follows the finished mp4 to its gallery copy and the share
 * intent; the second checks that a stop tap after five frames is ignored.
 */
package com.renravex.ZombieBooth2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaFormat;
import android.net.Uri;
import android.view.View;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class RecordVideoTest {

	@Test
	public void recordedZombieIsPreviewedSavedToTheGalleryAndShared() throws IOException {
		ResultActivity result = AppTestSupport.makeZombie(AppTestSupport.launchStart());
		byte[] sound = setUpPhoneMedia(result);
		VideoController video = startRecording(result);

		// Eight frames are past the limit of five, so this tap ends the recording and shows the
		// preview.
		AppTestSupport.drawFrames(AppTestSupport.glView(result), 8);
		AppTestSupport.tap(result.mRecordBtn);

		assertFalse(video.isRecording());
		assertEquals(View.VISIBLE, result.mVideoCont_.getVisibility());
		assertEquals(View.VISIBLE, result.mMyVideo.getVisibility());
		// The preview background must be the controller's last frame bitmap itself, not an equal
		// copy.
		assertSame(video.lastImageBmp, ((BitmapDrawable) result.mMyVideo.getBackground()).getBitmap());
		File mp4 = new File(FileCommon.sdcardAppWorkDir + "/video_encoded.mp4");
		// The encoded file must be larger than the AAC asset's bytes alone.
		assertTrue(mp4.length() > sound.length);

		AppTestSupport.tap(result.mRecordSave);
		// Saving scans exactly one path: a copy in the external video folder, byte-equal to the
		// working mp4 and scanned as video/mp4.
		Set<String> scanned = ShadowMediaScannerConnection.getSavedPaths();
		assertEquals(1, scanned.size());
		File saved = new File(scanned.iterator().next());
		assertEquals(FileCommon.sdcardExtVideoDir, saved.getParent());
		assertTrue(saved.getName().endsWith(".mp4"));
		assertArrayEquals(Files.readAllBytes(mp4.toPath()), Files.readAllBytes(saved.toPath()));
		assertEquals(Collections.singleton("video/mp4"), ShadowMediaScannerConnection.getSavedMimeTypes());

		AppTestSupport.tap(result.mRecordShare);
		// Sharing sends the working file, not the gallery copy, with request code 10.
		ShadowActivity.IntentForResult share = shadowOf(result).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_SEND, share.intent.getAction());
		assertEquals("video/mp4", share.intent.getType());
		assertEquals(Uri.fromFile(mp4), share.intent.getParcelableExtra(Intent.EXTRA_STREAM));
		assertEquals(10, share.requestCode);
	}

	@Test
	public void stopIsIgnoredUntilMoreThanFiveFramesWereRecorded() throws IOException {
		ResultActivity result = AppTestSupport.makeZombie(AppTestSupport.launchStart());
		setUpPhoneMedia(result);
		VideoController video = startRecording(result);

		// At five frames the stop tap is ignored: recording continues and the preview container
		// stays gone. A sixth frame lets the next tap stop it.
		AppTestSupport.drawFrames(AppTestSupport.glView(result), 5);
		AppTestSupport.tap(result.mRecordBtn);
		assertTrue(video.isRecording());
		assertEquals(View.GONE, result.mVideoCont_.getVisibility());

		AppTestSupport.drawFrames(AppTestSupport.glView(result), 1);
		AppTestSupport.tap(result.mRecordBtn);
		assertFalse(video.isRecording());
	}

	/**
	 * What a phone has for the recording: an H.264 encoder whose buffers take a frame, and a media
	 * extractor that reads the AAC asset's track (named here by its offset in the package).
	 */
	private static byte[] setUpPhoneMedia(ResultActivity result) throws IOException {
		ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC,
				new ShadowMediaCodec.CodecConfig(1 << 20, 1 << 20, (in, out) -> out.put(in)));
		try (AssetFileDescriptor afd = result.getAssets().openFd("sounds/fmtsmpl.aac");
				InputStream in = afd.createInputStream()) {
			byte[] sound = new byte[(int) afd.getLength()];
			// The asset is read in one call; the test fails if that read returns fewer bytes than
			// its length.
			assertEquals(sound.length, in.read(sound));
			// The asset lies inside the package, so its file descriptor is named by its start
			// offset. The data source given to addTrack only matches when the app opens the same
			// descriptor at that offset.
			DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
			ShadowMediaExtractor.addTrack(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()),
					MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 1), sound);
			return sound;
		}
	}

	/** Taps the top bar's video button, which opens the record view and starts recording. */
	private static VideoController startRecording(ResultActivity result) {
		// mVideoBtn and mVideoController are private fields, reached by reflection.
		AppTestSupport.tap(ReflectionHelpers.getField(result, "mVideoBtn"));
		VideoController video = ReflectionHelpers.getField(result, "mVideoController");
		assertTrue(video.isRecording());
		return video;
	}
}
