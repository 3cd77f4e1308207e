// Stand-in for Google Analytics' Tracker: it keeps its settings and sends nothing anywhere.
package com.google.android.gms.analytics;

public class Tracker {

	private final String trackingId;
	private boolean autoActivityTracking;
	private boolean exceptionReporting;

	Tracker(String trackingId) {
		this.trackingId = trackingId;
	}

	public void enableAutoActivityTracking(boolean enabled) {
		autoActivityTracking = enabled;
	}

	public void enableExceptionReporting(boolean enabled) {
		exceptionReporting = enabled;
	}
}
