package nl.pelnevik.api.util;

import android.util.Log;

/**
 * Logs an exception that was caught and survived.
 */
public class Crasher {

	public Crasher(Exception _exception) {
		Log.e("CRASHER", "Caught: " + _exception, _exception);
	}
}
