package nl.pelnevik.api.util;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

/**
 * Writes to the Android log under one tag when enabled. Only logToast needs the context.
 */
public class logging {

	private boolean enabled;
	private Context myContext;
	private String TAG;

	/**
	 * @param _extended reserved; every caller passes false
	 */
	public logging(boolean _enabled, boolean _extended, Context _myContext, String _tag) {
		enabled = _enabled;
		myContext = _myContext;
		TAG = _tag;
	}

	public void log(String _text) {
		if (enabled) Log.d(TAG, _text);
	}

	public void logToast(String _title, String _text) {
		log(_title + " " + _text);
		String text = _title.isEmpty() ? _text : _title + "\n" + _text;
		Toast.makeText(myContext, text, Toast.LENGTH_LONG).show();
	}
}
