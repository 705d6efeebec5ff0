package com.renravex.ZombieBooth2;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;

import java.io.File;

import org.json.JSONObject;

/**
 * Headless fragment for the host's Facebook session: login, publish permission, album reads and
 * photo posts, each answered through the host's FBAccessFramgmentEventListener on the UI thread.
 * No Facebook access is written yet: the session never opens, posts fail and reads give null.
 */
public class FacebookAccessFragment extends Fragment {
	private static final String TAG = "FacebookAccessFragment";

	public interface FBAccessFramgmentEventListener extends FacebookEventListenerInterface {
		public void onSessionStateChanged(boolean isOpen);
		public void completeGetFBAlbumPhoto(String albumId, JSONObject jroot);
	}

	private FBAccessFramgmentEventListener mListener = null;
	private Handler mHandler = null;

	public FacebookAccessFragment() {
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mHandler = new Handler();
		if (activity instanceof FBAccessFramgmentEventListener) {
			mListener = (FBAccessFramgmentEventListener) activity;
		}
		reportSessionState();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mListener = null;
	}

	public boolean isSessionOpend() {
		return false;
	}

	public void doLogin() {
		Log.d(TAG, "doLogin");
		reportSessionState();
	}

	public void connectFBForPublish() {
		Log.d(TAG, "connectFBForPublish");
		reportSessionState();
	}

	public void readAlbum() {
		Log.d(TAG, "readAlbum");
		post(new Runnable() {
			@Override
			public void run() {
				mListener.completeReadFBAlbum(null);
			}
		});
	}

	public void getFBAlbumPhoto(final String albumId, String photoId) {
		Log.d(TAG, "getFBAlbumPhoto album:" + albumId + " photo:" + photoId);
		post(new Runnable() {
			@Override
			public void run() {
				mListener.completeGetFBAlbumPhoto(albumId, null);
			}
		});
	}

	public void postImage(Bitmap bmp, String caption) {
		Log.d(TAG, "postImage");
		post(new Runnable() {
			@Override
			public void run() {
				mListener.completePostingImageToFB(false);
			}
		});
	}

	public void shareImageWithFBMessenger(String imageFilePath) {
		Log.d(TAG, "shareImageWithFBMessenger: Messenger not available, path:" + imageFilePath);
	}

	/**
	 * Ends a Messenger reply: hands the image back as the activity's result and finishes it.
	 */
	public static void finishShareToMessenger(Activity activity, String filePath) {
		Intent data = new Intent();
		data.setDataAndType(Uri.fromFile(new File(filePath)), "image/jpeg");
		activity.setResult(Activity.RESULT_OK, data);
		activity.finish();
	}

	private void reportSessionState() {
		post(new Runnable() {
			@Override
			public void run() {
				mListener.onSessionStateChanged(isSessionOpend());
			}
		});
	}

	// Callbacks are posted so they come after the caller returns, and dropped once detached.
	private void post(final Runnable callback) {
		if (mHandler == null) {
			return;
		}
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mListener != null) {
					callback.run();
				}
			}
		});
	}
}
