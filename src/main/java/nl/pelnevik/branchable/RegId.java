package nl.pelnevik.branchable;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

import nl.pelnevik.simpel.MainActivity;

/**
 * Asks the push service for a registration id off the UI thread and hands it to the listener on
 * the activity's UI thread, together with whether it matches the stored one.
 */
public class RegId {

	public static class Returnable {
		private final String id;
		private final String storedId;

		Returnable(String _id, String _storedId) {
			id = _id;
			storedId = _storedId;
		}

		public String getId() {
			return id;
		}

		/**
		 * @return true when the id is the one that was stored
		 */
		public boolean equals() {
			return id.equals(storedId);
		}
	}

	public static void getRegId(final IEventListener _listener, final Context _context, final String _storedId, final Activity _activity) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					final String id = GoogleCloudMessaging.getInstance(_context).register(MainActivity.senderID);
					_activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							_listener.onEvent(new Returnable(id, _storedId));
						}
					});
				} catch (IOException e) {
					Log.e("REGID", "Registration failed: " + e.getMessage());
				}
			}
		}).start();
	}
}
