/*
 * Shows a poll response as a notification. The response's PLI, DII, GBI and city are turned into
 * Dutch text through arrays inherited from the implemented appSettings interfaces. The message
 * count of the response is added to a running total kept in the PENDINGAMOUNT preference. Every
 * notification uses the same tag and id, so each one replaces the one before, and clear() resets
 * the total and removes the notification.
 */
package nl.pelnevik.api.receiver;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import nl.pelnevik.api.util.defaultSettings;
import nl.pelnevik.api.util.preferences;
import nl.pelnevik.simpel.MainActivity;
import nl.pelnevik.simpel.R;
import nl.pelnevik.simpel.appSettings;

public class notification implements appSettings.lists, appSettings.classifications {

	private Context myContext;
	private NotificationManager myNotificationManager;
	private preferences myPreferences;
		
	public notification(Context _myContext) {
		myContext = _myContext;
		myPreferences = new preferences(_myContext);
		myNotificationManager = (NotificationManager) myContext.getSystemService(Context.NOTIFICATION_SERVICE);
	}
	
	public void clear() {
		myPreferences.setInt("PENDINGAMOUNT", 0);
		myNotificationManager.cancel("p2000apinotifications", 0);
	}

	public void showNotification(pollResponse pollResp, boolean _soundEnabled) {
		
		int pli = pollResp.getPLI();
		int dii = pollResp.getDII();
		int gbi = pollResp.getGBI();
		// An index outside its array, a negative count or a missing city drops the notification
		// without any message and leaves the total unchanged.
		if (pli < 0 || pli >= PLI.length || pli >= PLI_end.length
				|| dii < 0 || dii >= discis.length
				|| (gbi > 0 && gbi >= GBI.length)
				|| pollResp.getCNT() < 0 || pollResp.getCTY() == null) return;

		int pending = myPreferences.getInt("PENDINGAMOUNT",0);
		int current = pollResp.getCNT();
		int cnt =  current;
		
		// For example, 3 pending and 2 new give 5, which is capped at defaultSettings.maxSize and
		// stored for the next call.
		cnt += pending;
		if (cnt > defaultSettings.maxSize) cnt = defaultSettings.maxSize;
		String smallText = "PelneVik - ";
		NotificationCompat.Builder notBuilder = new NotificationCompat.Builder(myContext);
		if (cnt > 1) {
			smallText += cnt + " nieuwe meldingen!";
			notBuilder.setNumber(cnt);
		} else {
			smallText += "1 nieuwe melding" + PLI_end[pollResp.getPLI()];
			notBuilder.setNumber(cnt);
		}
		myPreferences.setInt("PENDINGAMOUNT", cnt);
		
		String bigtext = PLI[pollResp.getPLI()] + ": " + discis[pollResp.getDII()] + " rukt uit";
		// Only the first letter is made upper case, so DORP becomes Dorp; an empty city leaves the
		// array empty.
		char[] c=pollResp.getCTY().toLowerCase().toCharArray();
		if (c.length > 0) c[0]=Character.toUpperCase(c[0]);
		if (pollResp.getGBI() > 0) bigtext += " wegens \"" + GBI[pollResp.getGBI()] + "\"";
		bigtext += " in " + new String(c) + ".";
		
		String text = "Klik hier om ";
		char end = '!';
		// A cnt of 1 ends with the PLI_end character. Counts of 2 to 12 read "alle N de meldingen"
		// and larger counts read "alle N meldingen", both ending in an exclamation mark.
		if (cnt == 1) {
			text += "de melding";
			end = PLI_end[pollResp.getPLI()];
		} else {
			if (cnt > 1 && cnt < 13) {
				text += "alle " + cnt + " de meldingen";
			} else {
				text += "alle " + cnt + " meldingen"; 
			}
		}
		text += " te bekijken" + end;
		
		notBuilder.setContentTitle(smallText);
		notBuilder.setContentText(text);
		notBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(bigtext));

		Intent myIntent = new Intent(myContext, MainActivity.class);
		myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent pi = PendingIntent.getActivity(myContext, 0, myIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		notBuilder.setContentIntent(pi);  
		notBuilder.setCategory(NotificationCompat.CATEGORY_ALARM);
        // The default of -1, which disableLED stores too, leaves the lights unset.
        int led = myPreferences.getInt("led_colour", -1);
        if (led != -1) notBuilder.setLights(led, 300, 300);

		notBuilder.setSmallIcon(R.drawable.ic_notif);
		Bitmap bm = BitmapFactory.decodeResource(myContext.getResources(), R.drawable.ic_notif);
		notBuilder.setLargeIcon(bm);
		notBuilder.setOnlyAlertOnce(false);
		
		// Sound and vibration exclude each other. The sound is the stored NOTIFICATION_URI or, if
		// none is stored, the p2000 raw resource.
		if (_soundEnabled) {
			Uri uri = Uri.parse(myPreferences.getString("NOTIFICATION_URI", "android.resource://" + myContext.getPackageName() + "/" + R.raw.p2000));
			notBuilder.setSound(uri);
		} else {
			// Gives one 300 ms buzz and 200 ms pause for each message in this response only, after
			// a zero delay. For example, current 2 gives {0, 300, 200, 300, 200}, and current 0
			// gives {0}, with no buzz.
			long[] pattern = new long[current * 2 + 1];
			int j = 1;
			pattern[0] = 0L;
			for (int i = 1; i <= current; i++) {
				pattern[j++] = 300L;
				pattern[j++] = 200L ;
			}
			notBuilder.setVibrate(pattern);
		}
		
		notBuilder.setAutoCancel(true);
		// This is the same tag and id that clear() cancels.
		myNotificationManager.notify("p2000apinotifications", 0, notBuilder.build());
	}


}
