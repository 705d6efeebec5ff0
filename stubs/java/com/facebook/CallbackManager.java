// Stand-in for the Facebook SDK's callback manager: passes a result that comes back to the host for an SDK request code on to the SDK's handler.
package com.facebook;

import android.content.Intent;

import java.util.HashMap;

public class CallbackManager {

	public static class Factory {
		public static CallbackManager create() {
			return new CallbackManager();
		}
	}

	/** What the SDK does with the result of one of its requests. */
	public interface ResultHandler {
		void onActivityResult(int resultCode, Intent data);
	}

	private final HashMap<Integer, ResultHandler> mHandlers = new HashMap<Integer, ResultHandler>();

	public void registerHandler(int requestCode, ResultHandler handler) {
		mHandlers.put(requestCode, handler);
	}

	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		ResultHandler handler = mHandlers.get(requestCode);
		if (handler == null) {
			return false;
		}
		handler.onActivityResult(resultCode, data);
		return true;
	}
}
