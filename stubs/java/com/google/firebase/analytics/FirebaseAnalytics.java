// Stand-in for Firebase Analytics, a service that cannot be had here: it keeps the user
// properties it is given and sends nothing anywhere.
package com.google.firebase.analytics;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class FirebaseAnalytics {

	private static FirebaseAnalytics sInstance;

	private final Map<String, String> userProperties = new HashMap<String, String>();

	public static synchronized FirebaseAnalytics getInstance(Context context) {
		if (sInstance == null) sInstance = new FirebaseAnalytics();
		return sInstance;
	}

	public void setUserProperty(String name, String value) {
		userProperties.put(name, value);
	}
}
