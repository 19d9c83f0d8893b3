// Stand-in for the push-message service (Firebase, which Maven Central lacks): it logs and sends nothing.
package com.google.firebase.messaging;

import android.util.Log;

public class FirebaseMessaging {

	private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

	public static FirebaseMessaging getInstance() {
		return INSTANCE;
	}

	/**
	 * Only logs; sends no subscription request.
	 */
	public void subscribeToTopic(String topic) {
		Log.d("FirebaseMessaging", "Subscribed to " + topic);
	}
}
