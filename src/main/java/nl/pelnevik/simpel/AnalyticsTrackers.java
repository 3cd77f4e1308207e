/*
 * Keeps one lazily built analytics Tracker per Target in a process-wide singleton. initialize must
 * run before getInstance, which otherwise throws IllegalStateException, and repeated calls to
 * initialize keep the first instance. get builds a tracker named after the target the first time
 * it is asked and returns that same tracker afterwards.
 */
package nl.pelnevik.simpel;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.Map;

/**
 * One analytics Tracker per target, made on first use. initialize() must run first, as
 * P2000Application does.
 */
public final class AnalyticsTrackers {

	public enum Target {
		APP
	}

	private static AnalyticsTrackers sInstance;

	private final Context mContext;
	private final Map<Target, Tracker> mTrackers = new HashMap<Target, Tracker>();

	private AnalyticsTrackers(Context context) {
		// Only the application context is kept, so the singleton holds no reference to whatever
		// context was passed in.
		mContext = context.getApplicationContext();
	}

	public static synchronized void initialize(Context context) {
		if (sInstance == null) sInstance = new AnalyticsTrackers(context);
	}

	public static synchronized AnalyticsTrackers getInstance() {
		if (sInstance == null) throw new IllegalStateException("Call initialize() before getInstance()");
		return sInstance;
	}

	public synchronized Tracker get(Target target) {
		if (!mTrackers.containsKey(target)) {
			mTrackers.put(target, GoogleAnalytics.getInstance(mContext).newTracker(target.name()));
		}
		return mTrackers.get(target);
	}
}
