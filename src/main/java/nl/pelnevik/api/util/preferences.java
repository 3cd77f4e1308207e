package nl.pelnevik.api.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * One SharedPreferences file for the whole app, so the activity, the API and the receivers read
 * and write the same values.
 */
public class preferences {

	public static final String FILENAME = "nl.pelnevik.p2000";

	private SharedPreferences mySharedPreferences;

	public preferences(Context _myContext) {
		mySharedPreferences = _myContext.getSharedPreferences(FILENAME, Context.MODE_PRIVATE);
	}

	public int getInt(String _key, int _default) {
		return mySharedPreferences.getInt(_key, _default);
	}

	public void setInt(String _key, int _value) {
		mySharedPreferences.edit().putInt(_key, _value).apply();
	}

	public long getLong(String _key, long _default) {
		return mySharedPreferences.getLong(_key, _default);
	}

	public void setLong(String _key, long _value) {
		mySharedPreferences.edit().putLong(_key, _value).apply();
	}

	public boolean getBoolean(String _key, boolean _default) {
		return mySharedPreferences.getBoolean(_key, _default);
	}

	public void setBoolean(String _key, boolean _value) {
		mySharedPreferences.edit().putBoolean(_key, _value).apply();
	}

	/**
	 * Doubles are kept as the bits of a long, so no precision is lost.
	 */
	public double getDouble(String _key, double _default) {
		if (!mySharedPreferences.contains(_key)) return _default;
		return Double.longBitsToDouble(mySharedPreferences.getLong(_key, 0));
	}

	public void setDouble(String _key, double _value) {
		mySharedPreferences.edit().putLong(_key, Double.doubleToRawLongBits(_value)).apply();
	}

	public String getString(String _key, String _default) {
		return mySharedPreferences.getString(_key, _default);
	}

	public void setString(String _key, String _value) {
		mySharedPreferences.edit().putString(_key, _value).apply();
	}
}
