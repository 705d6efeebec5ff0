// Stand-in for the Facebook SDK's access token: the local user's sign-in and the permissions granted to the app.
package com.facebook;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class AccessToken {
	private static AccessToken sCurrentAccessToken = null;

	private final String mToken;
	private final Set<String> mPermissions;

	public AccessToken(String token, Collection<String> permissions) {
		mToken = token;
		mPermissions = Collections.unmodifiableSet(new HashSet<String>(permissions));
	}

	public static synchronized AccessToken getCurrentAccessToken() {
		return sCurrentAccessToken;
	}

	public static synchronized void setCurrentAccessToken(AccessToken accessToken) {
		sCurrentAccessToken = accessToken;
	}

	public String getToken() {
		return mToken;
	}

	public Set<String> getPermissions() {
		return mPermissions;
	}
}
