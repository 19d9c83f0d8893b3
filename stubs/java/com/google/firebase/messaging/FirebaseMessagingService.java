// Stand-in for the push-message service's base class (Firebase, which Maven Central lacks).
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Lacks onMessageReceived and onNewToken.
 */
public class FirebaseMessagingService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
