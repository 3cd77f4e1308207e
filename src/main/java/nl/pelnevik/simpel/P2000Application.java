/*
 * Sets up AnalyticsTrackers when the process starts, then enables automatic activity tracking and
 * exception reporting on the APP tracker.
 */
package nl.pelnevik.simpel;

import android.app.Application;

import com.google.android.gms.analytics.Tracker;

public class P2000Application extends Application {
    /**
     * Starts up the analytics
     */
    @Override
    public void onCreate(){
        super.onCreate();
        AnalyticsTrackers.initialize(this);
        Tracker t = AnalyticsTrackers.getInstance().get(AnalyticsTrackers.Target.APP);
        t.enableAutoActivityTracking(true);
        t.enableExceptionReporting(true);
    }
}
