/*
 * Holds compile-time version constants, and logs the version string and build number once, when
 * the class is first initialized.
 */
package nl.pelnevik;

import android.util.Log;

public class Version {

	public static final boolean DEBUG = false;
	public static final int VERSION_MESSAGESTORE = 5;
	public static final int VERSION_PREFS = 4;

	public static String getVersion() {
		return "v1.3.1c";
	}

	public static int getBuild() {
		return 103010064;
	}

	static {
		String version = getVersion();
		int versioncode = getBuild();

		String str = "Version:" + version + " Build:" + versioncode;
		Log.d("P2KVersion", str);
	}

}
