// Stand-in for Facebook Login: signs in the local user at once, with the permissions asked for, without a dialog.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * A login grants the asked permissions on top of those already granted and makes a new current
 * token for the local user; the result comes back, on the main thread, to the fragment that asked
 * (its onActivityResult), as after a login screen, and from there through its CallbackManager to
 * the registered callback.
 */
public class LoginManager {
	private static final int REQUEST_CODE_LOGIN = 0x10c1;
	private static LoginManager sInstance = null;

	public static synchronized LoginManager getInstance() {
		if (sInstance == null) {
			sInstance = new LoginManager();
		}
		return sInstance;
	}

	public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
		callbackManager.registerHandler(REQUEST_CODE_LOGIN, new CallbackManager.ResultHandler() {
			@Override
			public void onActivityResult(int resultCode, Intent data) {
				callback.onSuccess(new LoginResult());
			}
		});
	}

	public void logInWithReadPermissions(Fragment fragment, Collection<String> permissions) {
		logIn(fragment, permissions);
	}

	public void logInWithPublishPermissions(Fragment fragment, Collection<String> permissions) {
		logIn(fragment, permissions);
	}

	private void logIn(final Fragment fragment, Collection<String> permissions) {
		Set<String> granted = new HashSet<String>(permissions);
		AccessToken current = AccessToken.getCurrentAccessToken();
		if (current != null) {
			granted.addAll(current.getPermissions());
		}
		AccessToken.setCurrentAccessToken(new AccessToken(UUID.randomUUID().toString(), granted));
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				fragment.onActivityResult(REQUEST_CODE_LOGIN, Activity.RESULT_OK, null);
			}
		});
	}
}
