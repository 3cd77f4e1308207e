// Stand-in for the push registration of Google Cloud Messaging, a service that cannot be had
// here: it contacts nothing and hands out an id made from this app and the sender.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;

public class GoogleCloudMessaging {

	private final String packageName;

	private GoogleCloudMessaging(String packageName) {
		this.packageName = packageName;
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context.getPackageName());
	}

	public String register(String... senderIds) throws IOException {
		return "local-" + Integer.toHexString((packageName + ":" + String.join(",", senderIds)).hashCode());
	}
}
