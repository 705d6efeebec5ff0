/*
 * Login results arrive through the CallbackManager built in onCreate, which only sees them because
 * onActivityResult forwards every activity result to it. Graph reads and the photo upload run
 * asynchronously through the SDK. Every answer, login included, goes through post(), which queues
 * it on the Handler made in onAttach and calls mListener only if the fragment is still attached
 * then. The listener set in onAttach and cleared in onDetach is the only state the paths share.
 */
package com.renravex.ZombieBooth2;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.io.File;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Headless fragment for the host's Facebook session through the Facebook SDK: login, publish
 * permission, album reads and photo posts, each answered through the host's
 * FBAccessFramgmentEventListener on the UI thread. Once created it reports the session state by
 * itself, logging in first when no session is open. Also hands images to Facebook Messenger.
 */
public class FacebookAccessFragment extends Fragment {
	/**
	 * Facebook Messenger's package name, used to aim the share intent at that app alone.
	 */
	private static final String TAG = "FacebookAccessFragment";
	private static final String MESSENGER_PACKAGE = "com.facebook.orca";
	private static final String PERMISSION_READ_PHOTOS = "user_photos";
	private static final String PERMISSION_PUBLISH = "publish_actions";

	public interface FBAccessFramgmentEventListener extends FacebookEventListenerInterface {
		public void onSessionStateChanged(boolean isOpen);
		public void completeGetFBAlbumPhoto(String albumId, JSONObject jroot);
	}

	private FBAccessFramgmentEventListener mListener = null;
	private Handler mHandler = null;
	private CallbackManager mCallbackManager = null;

	public FacebookAccessFragment() {
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mHandler = new Handler();
		// A host that does not implement the listener leaves mListener null, and post then drops
		// every answer without a sign.
		if (activity instanceof FBAccessFramgmentEventListener) {
			mListener = (FBAccessFramgmentEventListener) activity;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mCallbackManager = CallbackManager.Factory.create();
		LoginManager.getInstance().registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
			@Override
			public void onSuccess(LoginResult result) {
				reportSessionState(true);
			}

			@Override
			public void onCancel() {
				reportSessionState(false);
			}

			@Override
			public void onError(FacebookException error) {
				Log.e(TAG, "login error:" + error);
				reportSessionState(false);
			}
		});
		// Any current token counts as an open session; its permissions are not checked here.
		if (isSessionOpend()) {
			reportSessionState(true);
		} else {
			// The answer comes later through the callback registered above.
			doLogin();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		mCallbackManager.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mListener = null;
	}

	public boolean isSessionOpend() {
		return AccessToken.getCurrentAccessToken() != null;
	}

	public void doLogin() {
		Log.d(TAG, "doLogin");
		// Asks only for reading photos; posting needs connectFBForPublish.
		LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList(PERMISSION_READ_PHOTOS));
	}

	public void connectFBForPublish() {
		Log.d(TAG, "connectFBForPublish");
		AccessToken token = AccessToken.getCurrentAccessToken();
		// With publishing already granted the host is told at once. Otherwise a new login asks for
		// it, and the answer again comes through the callback registered in onCreate.
		if (token != null && token.getPermissions().contains(PERMISSION_PUBLISH)) {
			reportSessionState(true);
		} else {
			LoginManager.getInstance().logInWithPublishPermissions(this, Arrays.asList(PERMISSION_PUBLISH));
		}
	}

	public void readAlbum() {
		Log.d(TAG, "readAlbum");
		requestGraph("me/albums", "id,name,count,cover_photo", new GraphRequest.Callback() {
			@Override
			public void onCompleted(final GraphResponse response) {
				post(new Runnable() {
					@Override
					public void run() {
						// The response's JSON is passed on as it is, null included; the listener
						// method is declared on the parent interface.
						mListener.completeReadFBAlbum(response.getJSONObject());
					}
				});
			}
		});
	}

	/**
	 * With a photo id, that photo alone; with null, all photos of the album. Either way the host
	 * gets a "data" list of photos with their "images".
	 */
	public void getFBAlbumPhoto(final String albumId, final String photoId) {
		Log.d(TAG, "getFBAlbumPhoto album:" + albumId + " photo:" + photoId);
		// With photoId "123" the path is "123"; with null and album "9" it is "9/photos". Only the
		// "images" field is requested.
		requestGraph(photoId == null ? albumId + "/photos" : photoId, "images", new GraphRequest.Callback() {
			@Override
			public void onCompleted(GraphResponse response) {
				JSONObject jroot = response.getJSONObject();
				if (photoId != null && jroot != null) {
					try {
						// A single photo object becomes {"data":[photo]}, the same shape an album
						// listing has. If wrapping fails, the host gets null.
						jroot = new JSONObject().put("data", new JSONArray().put(jroot));
					} catch (Exception e) {
						jroot = null;
					}
				}
				// A final copy is needed because jroot is reassigned above and the Runnable must
				// capture it.
				final JSONObject result = jroot;
				post(new Runnable() {
					@Override
					public void run() {
						mListener.completeGetFBAlbumPhoto(albumId, result);
					}
				});
			}
		});
	}

	public void postImage(Bitmap bmp, String caption) {
		Log.d(TAG, "postImage");
		GraphRequest.newUploadPhotoRequest(AccessToken.getCurrentAccessToken(), "me/photos", bmp, caption, null,
				new GraphRequest.Callback() {
					@Override
					public void onCompleted(GraphResponse response) {
						// Success means only that the response carried a JSON body.
						final boolean success = response.getJSONObject() != null;
						post(new Runnable() {
							@Override
							public void run() {
								mListener.completePostingImageToFB(success);
							}
						});
					}
				}).executeAsync();
	}

	public void shareImageWithFBMessenger(String imageFilePath) {
		Log.d(TAG, "shareImageWithFBMessenger path:" + imageFilePath);
		if (imageFilePath == null) {
			return;
		}
		Intent intent = new Intent(Intent.ACTION_SEND);
		// Aimed at Messenger alone; if Messenger is not installed, startActivity throws and the
		// host hears nothing.
		intent.setPackage(MESSENGER_PACKAGE);
		intent.setType("image/jpeg");
		intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imageFilePath)));
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Log.e(TAG, "Messenger is not installed");
		}
	}

	/**
	 * Ends a Messenger reply: hands the image back as the activity's result and finishes it.
	 */
	public static void finishShareToMessenger(Activity activity, String filePath) {
		// Static, so a screen started for a Messenger reply can end it without this fragment.
		Intent data = new Intent();
		data.setDataAndType(Uri.fromFile(new File(filePath)), "image/jpeg");
		activity.setResult(Activity.RESULT_OK, data);
		activity.finish();
	}

	private void requestGraph(String graphPath, String fields, GraphRequest.Callback callback) {
		GraphRequest request = GraphRequest.newGraphPathRequest(AccessToken.getCurrentAccessToken(), graphPath, callback);
		Bundle parameters = new Bundle();
		// The Graph API returns only the comma-separated fields named here.
		parameters.putString("fields", fields);
		request.setParameters(parameters);
		request.executeAsync();
	}

	private void reportSessionState(final boolean isOpen) {
		post(new Runnable() {
			@Override
			public void run() {
				mListener.onSessionStateChanged(isOpen);
			}
		});
	}

	// Callbacks are posted so they come after the caller returns, and dropped once detached.
	private void post(final Runnable callback) {
		// The handler is null only before onAttach; anything posted before then is lost.
		if (mHandler == null) {
			return;
		}
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// The check runs when the task runs, not when it is posted, so a detach in between
				// drops the answer.
				if (mListener != null) {
					callback.run();
				}
			}
		});
	}
}
