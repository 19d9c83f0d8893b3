package com.obnenix.general.fcm;

import android.content.Context;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.obnenix.general.R;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

	/** Registers this install for the push messages of the cup. */
	public static void ensureInstall(Context context) {
		// The returned task is not awaited, so this returns before the subscription completes.
		FirebaseMessaging.getInstance().subscribeToTopic(context.getString(R.string.cup_id));
	}
}
