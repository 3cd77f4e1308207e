/*
 * Runs a periodic poll. A broadcast from the app's activity, the receiver's own alarm or boot
 * completion starts a request. The request takes the device's last known location or a stored
 * manual one and sends it, with the radius and the last received SPI, through udpClient, then
 * schedules the next alarm. Settings that arrive as intent extras are written to preferences, and
 * the alarm and boot paths read them back from there. goAsync keeps the broadcast open until
 * udpClient calls onUdpResponse or onUdpError on this same instance. Those callbacks store the new
 * SPI, pass the data to a bound activity or a notification, or report failures as ON_ERROR and
 * NACKr broadcasts.
 */
package nl.pelnevik.api.receiver;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.NotificationCompat;

import nl.pelnevik.api.util.defaultSettings;
import nl.pelnevik.api.util.logging;
import nl.pelnevik.api.util.preferences;
import nl.pelnevik.simpel.MainActivity;
import nl.pelnevik.simpel.R;
import nl.pelnevik.simpel.dialogen.LocatieDialoog;

/**
 * An instance handles one broadcast and the udpClient callbacks that follow it, and its fields
 * carry the settings read in onReceive over to those callbacks.
 */
public class coreActionReceiver extends BroadcastReceiver implements udpClient.udpEvents {

	private static boolean LOGGING = true;
	private static String TAG = "COREACTIONRECEIVER";
	/**
	 * The delay in milliseconds until the next alarm; it stays 0 until onReceive reads POLLTIME
	 * from the intent or from preferences.
	 */
	private long REFRESH = 0;
	private Context myContext = null;
	private preferences myPreferences = null;
	private udpClient myUdpClient = null;
	private notification myNotification = null;
	private logging myLog = null;
	private int myRadius = defaultSettings.radius;
	private boolean mySoundEnabled = true;
	private boolean myNotificationsEnabled = true;
	/**
	 * Decides whether onReceive clears the notification and whether getBestLocation may open the
	 * dialog; onUdpResponse and errorBroadcast read the stored ACTIVITY_BOUND preference instead.
	 */
	private boolean myActivitybound = false;
	/**
	 * Counts retries after onUdpError and is only ever increased, so once it reaches 3, every
	 * later error on this instance ends the broadcast at once.
	 */
	private int retried = 0;
	/**
	 * Set by the first doPollRequest and cleared by finishBroadcast; while it is non-null, the
	 * system treats the broadcast as still running.
	 */
	private PendingResult myPendingResult = null;

	/**
	 * Has two paths. START_FROM_ACTIVITY takes its settings from extras, saves those present, and
	 * polls only when REQUEST_NOW is present. Every other action takes its settings from
	 * preferences and then polls or cancels according to the action.
	 */
	@Override
	public void onReceive(Context _myContext, Intent _myIntent) {
		myContext = _myContext;
		// Created once per instance, so the UDP callbacks reuse the same objects.
		if (myPreferences == null)  myPreferences 	= new preferences(myContext);
		if (myLog == null) myLog = new logging(LOGGING, false, myContext, TAG);
		
		// -9 matches no case in the second switch, so an action not listed there reaches the
		// default branch and is only logged.
		int myAction = -9;
		String action = _myIntent.getAction();
		myLog.log("ACTION: " + action);
		if (action.equals("nl.pelnevik.api.START_FROM_ACTIVITY")) {
			myActivitybound = isActivityBound(_myIntent);
			REFRESH = readPollTime(_myIntent);
			// When this resolves to off, the pending alarm is cancelled at once.
			myNotificationsEnabled = isNotificationsEnabled(_myIntent);
			myRadius = readRadius(_myIntent);
			mySoundEnabled = readSoundEnabled(_myIntent);
			if (_myIntent.hasExtra("REQUEST_NOW")) {
				long SPIToUse = 0;
				if (myActivitybound) {
					// clear() also resets the PENDINGAMOUNT tally, so the next notification counts
					// only from this poll.
					if (myNotification == null) myNotification = new notification(myContext);
					myNotification.clear();
				}
				// A REFRESH extra also resets the stored LASTRECEIVEDSPI to 0 and leaves SPIToUse
				// at 0. Otherwise the caller picks the SPI to send in SPITOUSE; without it the
				// stored LASTRECEIVEDSPI is used, as the alarm and boot polls do.
				if (!isRefresh(_myIntent)) SPIToUse = _myIntent.getLongExtra("SPITOUSE", myPreferences.getLong("LASTRECEIVEDSPI", 0));
				
				myLog.log("----------- REQUESTNOW:     true using "+SPIToUse);
				// Polls now, and the same call moves the alarm REFRESH ms ahead.
				requestLocationUpdate(true,SPIToUse);
			} else {
				myLog.log("----------- REQUESTNOW:     false ");
			}
		} else {
			
		// Alarm, boot and shutdown intents carry no settings, so every value comes from what the
		// activity path stored, with the same defaults.
		mySoundEnabled = myPreferences.getBoolean("SOUNDENABLED",true);
		
		myRadius = myPreferences.getInt("RADIUS", defaultSettings.radius);
		REFRESH = myPreferences.getLong("POLLTIME",defaultSettings.defaultPollTime);
		myNotificationsEnabled = myPreferences.getBoolean("STATE",true);
		myActivitybound = myPreferences.getBoolean("ACTIVITY_BOUND",true);

		// With both STATE and ACTIVITY_BOUND off, nothing is polled and no new alarm is set here,
		// so alarm-driven polling stops.
		if (action == null || !(myNotificationsEnabled || myActivitybound) ) {
			myLog.log("LEAVE !!!");
		} else {			
			switch (action) {
			// This is the alarm's own action from getPendingIntent(). Like boot, it resumes from
			// the last stored SPI.
			case "nl.pelnevik.api.START_FROM_SELF":
				myAction = 0; // START_FROM_SELF
				break;
			case Intent.ACTION_BOOT_COMPLETED:
				myAction = 1; // Intent.ACTION_BOOT_COMPLETED
				break;
			case Intent.ACTION_SHUTDOWN:
				myAction = 2; // Intent.ACTION_SHUTDOWN:
				break;
			default:
				break;
			}
			switch (myAction) {
			case 0: // START_FROM_SELF
				requestLocationUpdate(true,myPreferences.getLong("LASTRECEIVEDSPI", 0));
				break;
			// Boot needs a new request because alarms set through AlarmManager do not survive a
			// reboot.
			case 1: //  Intent.ACTION_BOOT_COMPLETED
				requestLocationUpdate(true,myPreferences.getLong("LASTRECEIVEDSPI", 0));
				break;
			case 2: //  Intent.ACTION_SHUTDOWN:
				// Only the alarm is cancelled; no stored setting changes, so the next boot resumes
				// polling.
				cancelPendingUpdate();
				break;
			default:
				myLog.log("Received unexpected action " + action);
				break;
			}
		}
		}
	}
	
	/**
	 * Only the presence of ACTIVITY_BOUND or ACTIVITY_UN_BOUND counts, not their values, and
	 * ACTIVITY_BOUND wins if both are present. A present extra is saved for later alarm polls;
	 * with neither, the stored value (default true) is returned.
	 */
	private boolean isActivityBound(Intent _myIntent) {
		boolean myBool = false;
		boolean isSet = false;
		if (_myIntent.hasExtra("ACTIVITY_BOUND")) {
			myBool = true;
			isSet = true;
		} else {
			if (_myIntent.hasExtra("ACTIVITY_UN_BOUND")) {
				myBool = false;
				isSet = true;
			} else {
				myBool = myPreferences.getBoolean("ACTIVITY_BOUND",true);
			}
		}
		if (isSet) myPreferences.setBoolean("ACTIVITY_BOUND",myBool);
		return myBool;
	}

	/**
	 * Called only inside the REQUEST_NOW branch, so a REFRESH extra without REQUEST_NOW leaves the
	 * stored SPI as it is.
	 */
	private boolean isRefresh(Intent _myIntent) {
		boolean myBool = false;
		if (_myIntent.hasExtra("REFRESH")) {
			myPreferences.setLong("LASTRECEIVEDSPI", 0);
			myBool = true;
		}
		return myBool;
	}

	/**
	 * readSoundEnabled, readPollTime and readRadius share one rule: an extra present in the intent
	 * wins and is saved; otherwise the saved value, or the default, is returned.
	 */
	private boolean readSoundEnabled(Intent myIntent) {
		boolean myBool = true;
		if (myIntent.hasExtra("SOUNDENABLED")) {
			myBool = myIntent.getBooleanExtra("SOUNDENABLED", true);
			myPreferences.setBoolean("SOUNDENABLED",myBool);
			myLog.log("Change soundEnabled  to " + myBool);
		} else {
			myBool = myPreferences.getBoolean("SOUNDENABLED",true);
		}
		return myBool;
	}

	private long readPollTime(Intent myIntent) {
		// For example, an intent with POLLTIME 60000 stores 60000, and the later alarm polls are
		// then 60000 ms apart.
		long myPollTime = defaultSettings.defaultPollTime; 
		if (myIntent.hasExtra("POLLTIME")) {
			myPollTime = myIntent.getLongExtra("POLLTIME", myPollTime);
			myPreferences.setLong("POLLTIME",myPollTime);
			myLog.log("Change pollTime to " + myPollTime);
		} else {
			myPollTime = myPreferences.getLong("POLLTIME",myPollTime);
		}
		return  myPollTime;
	}

	private int readRadius(Intent myIntent) {
		int myRadius = defaultSettings.radius; // default if none is set
		if (myIntent.hasExtra("RADIUS")) {
			myRadius = myIntent.getIntExtra("RADIUS", myRadius);
			myPreferences.setInt("RADIUS", myRadius);
			myLog.log("Change radius to " + myRadius);
		} else {
			myRadius = myPreferences.getInt("RADIUS", myRadius);
		}
		return  myRadius;
	}

	/**
	 * Uses the same presence-only scheme as isActivityBound, with GO_ON and GO_OFF saved as STATE.
	 * When the result is off, the pending alarm is cancelled even if this intent set nothing.
	 */
	private boolean isNotificationsEnabled(Intent _myIntent) {
		boolean myBool = false;
		boolean isSet = false;
		if (_myIntent.hasExtra("GO_ON")) {
			myBool = true;
			isSet = true;
		} else {
			if (_myIntent.hasExtra("GO_OFF")) {
				myBool = false;
				isSet = true;
			} else {
				myBool = myPreferences.getBoolean("STATE",true);
			}
		}
		if (isSet) myPreferences.setBoolean("STATE",myBool);
		if (!myBool) cancelPendingUpdate();
		return myBool;
	}

	private void doPollRequest(Location _myLocation, long _SPITOUSE) {
		// The client gets this receiver as its callback target.
		if (myUdpClient == null) myUdpClient = new udpClient(this);
		// The result arrives later through onUdpResponse or onUdpError on this instance, so the
		// broadcast is kept open until then.
		if (myPendingResult == null) myPendingResult = goAsync();
		myUdpClient.udpRequest(40, myRadius,_SPITOUSE, _myLocation, defaultSettings.versionByte, "RADIX SET: Future use", myPreferences);
	}

	/**
	 * Asks for the best enabled provider at coarse accuracy and low power and returns that
	 * provider's last known fix, which can be null; no new fix is requested.
	 */
	private Location getBestLocation() {
		Criteria myCriteria = new Criteria();
		myCriteria .setAccuracy(Criteria.ACCURACY_COARSE);
		myCriteria.setPowerRequirement(Criteria.POWER_LOW);
		LocationManager myLocationManager = (LocationManager) myContext.getSystemService(Context.LOCATION_SERVICE);
		String locationproviderString = myLocationManager.getBestProvider(myCriteria, true);
		Location currentLocation = null;
		try {
			// With no enabled provider, getBestProvider returns null, and getLastKnownLocation
			// rejects a null provider with IllegalArgumentException.
			currentLocation = myLocationManager.getLastKnownLocation(locationproviderString);
		} catch (IllegalArgumentException e) {
			sendNotification("PelneVik Locatie", "Kan geen GPS locatie krijgen. \nStel handmatig in.");
			// This Location has zero latitude and longitude, and requestLocationUpdate still polls
			// with it.
			currentLocation = new Location("NO_LOCATION");
			// Only a bound activity can show the dialog; otherwise the notification opens it.
			if (myActivitybound && MainActivity.manager != null) new LocatieDialoog(false, "Volgende").show(MainActivity.manager, "locatieDialog");
		}
		return currentLocation;
	}

    /**
     * Posted untagged with id 0, so it does not replace the tagged notification from the
     * notification class, but it does replace an earlier one of its own kind. The tap opens
     * MainActivity with the location extra.
     */
    private void sendNotification(String _title, String _text) {

        Intent intent = new Intent(myContext, MainActivity.class);
        intent.putExtra("location", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(myContext, 0, intent, PendingIntent.FLAG_ONE_SHOT);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(myContext)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(_title)
                .setContentText(_text)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) myContext.getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(0 , notificationBuilder.build());
    }
	
	/**
	 * Reports error code 10 to a bound activity and shows a toast. It then ends the async
	 * broadcast, because no poll is sent for this attempt.
	 */
	private void noLocationToast() {
			myLog.log("network provider is DISABLED");
			errorBroadcast(10,"network provider is DISABLED" );
			String errorText = "";
			errorText += "Selecteer AUB handmatig uw locatie.\n\n"; 
			errorText += "Dit kan in het menu van de PelneVik app.";
			myLog.logToast("", errorText);
			finishBroadcast();
	}
	
	/**
	 * With _alsoNow false it only reschedules; with true it polls first. Either way the alarm is
	 * set REFRESH ms ahead, even when no location is found, so polling continues.
	 */
	private void requestLocationUpdate(boolean _alsoNow, long _SPIToUse) {
		if (_alsoNow) {
			myLog.log("Request location update NOW");

			Location myLocation = null;
			// MANUAL_LOCATION defaults to true, so until it is stored as false, the stored or
			// default manual coordinates are used and no provider is asked.
			if (!myPreferences.getBoolean("MANUAL_LOCATION", true)) myLocation = getBestLocation();
			else {
				myLocation = new Location("MANUAL");
				myLocation.setLatitude(myPreferences.getDouble("MANUAL_LATITUDE", 52.092876));
				myLocation.setLongitude(myPreferences.getDouble("MANUAL_LONGITUDE", 5.10448));
			}
			
			if (myLocation == null) {
				myLog.log("Cannot retieve a location");
				noLocationToast();
			} else {
				myLog.log("location = " + myLocation.getLatitude() + ", " + myLocation.getLongitude());
				doPollRequest(myLocation, _SPIToUse);
			}
		}
		setNewUpdate(REFRESH);
	}

	/**
	 * getPendingIntent() always builds the same PendingIntent, so at most one alarm is pending.
	 * RTC_WAKEUP wakes the device, and from API 19 set() may be delivered late.
	 */
	private void setNewUpdate(long _delay) {
		AlarmManager myAlarmManager = (AlarmManager) myContext.getSystemService(Context.ALARM_SERVICE);
		PendingIntent pendingIntent = getPendingIntent();
		myAlarmManager.cancel(pendingIntent);
		myLog.log("cancel pending updates");	
		// The time is wall-clock based; for example, a REFRESH of 300000 sets the alarm five
		// minutes from now.
		myAlarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + _delay,pendingIntent);
		myLog.log("request a NEW location update in " + _delay + " Ms");
	}
	
	private void cancelPendingUpdate() {
		myLog.log("CANCEL Pending updates");
		// Cancelling matches an equal PendingIntent. Extras are not part of that match, so only
		// the action and the component have to agree with the one setNewUpdate used.
		PendingIntent locationListenerPendingIntent = getPendingIntent();
		AlarmManager myAlarmManager = (AlarmManager) myContext.getSystemService(Context.ALARM_SERVICE);
		myAlarmManager.cancel(locationListenerPendingIntent);
	}

	/**
	 * Its broadcast comes back to onReceive as START_FROM_SELF. FLAG_UPDATE_CURRENT updates the
	 * extras of an existing PendingIntent instead of creating a new one.
	 */
	private PendingIntent getPendingIntent() {
		Intent activeIntent = new Intent(myContext, coreActionReceiver.class);
		activeIntent.setAction("nl.pelnevik.api.START_FROM_SELF");
		activeIntent.putExtra("POLq", true);
		return PendingIntent.getBroadcast(myContext, 0, activeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * Retries with the stored SPI: when retried is 0, 1 or 2 a new request goes out, and at 3 the
	 * broadcast is finished. A retry reuses the open PendingResult and moves the alarm.
	 */
	@Override
	public void onUdpError(int _errorcode, String _extraMessage) {
		errorBroadcast(_errorcode, _extraMessage + " retried " + retried);
		if (retried < 3) {
			retried++;
		
			requestLocationUpdate(true,myPreferences.getLong("LASTRECEIVEDSPI", 0));
		} else finishBroadcast();
	}

	/**
	 * Finishes at most once per goAsync, because nulling the field turns later calls into no-ops
	 * and lets the next doPollRequest call goAsync again.
	 */
	private void finishBroadcast() {
		if (myPendingResult != null) myPendingResult.finish();
		myPendingResult = null;
	}
	
	/**
	 * Reads ACTIVITY_BOUND with a default of false, unlike onReceive's default of true, so with
	 * nothing stored no error is sent.
	 */
	private void errorBroadcast(int _errorCode, String _extraMessage) {
		if (myPreferences.getBoolean("ACTIVITY_BOUND", false)) {
			myLog.log("send broadcast ON_ERROR");
			Intent myIntent = new Intent();
			myIntent.setAction("nl.pelnevik.api.ON_ERROR");
			myIntent.putExtra("ERRORCODE", _errorCode);
			myIntent.putExtra("EXTRAMESSAGE", _extraMessage);
			myContext.sendBroadcast(myIntent);
		}
	}
	
	/**
	 * Sent whatever the binding state, unlike errorBroadcast.
	 */
	private void sendNACKr() {
		myLog.log("Send negative unknowledge (no data 4U");
		Intent myIntent = new Intent();
		myIntent.setAction("nl.pelnevik.api.NACKr");
		myIntent.putExtra("NACKr", true);
		myContext.sendBroadcast(myIntent);
	}
	
	/**
	 * Every path ends in finishBroadcast. A null or one-byte reply sends NACKr and keeps the alarm
	 * set at request time. A parse error or new data resets the alarm from now without polling.
	 */
	@Override
	public void onUdpResponse(byte[] _response, Location _currentLocation) {
		myLog.log("on UDP response");
		
		if (_response == null) {
			myLog.log("nothing returned (probably timout -> no connection)");
			sendNACKr();
		} else {
			if (_response.length == 1) {
				sendNACKr();
				// The single byte 43 also gets error code 30 and a toast.
				if (_response[0] == 43){
					errorBroadcast(30,"Data versie conflict" );
					String errorText = "";
					errorText += "De versie van de data is in conflict.\n\n";
					errorText += "Vermoedelijk moet de app bijgewerkt worden.\n\n";
					myLog.logToast("Versie conflict.", errorText);

				}
			} else {
				pollResponse currentPollresponse = new pollResponse(_response);
				byte validation = currentPollresponse.getValidated();				
				// Codes 4 and 5 get only the general text.
				if (validation != 0) {
					String txt = "Data validatie error.\n\n";
					txt += "UDP client ontvang een verkeerd data pakketerrorcode =" + validation + "\n\n";
					if (validation == 1) txt += "- Data bevat een verkeerd versie nummer. errorcode =" + validation + "\n";
					if (validation == 2) txt += "- Onmogelijke SPI waarde.\n";
					if (validation == 3) txt += "- Time format conversion error.\n";
					errorBroadcast(30,"UDP data format error" );
					myLog.logToast("Data validatie.", txt);
					requestLocationUpdate(false,myPreferences.getLong("LASTRECEIVEDSPI", 0));
					sendNACKr();
				} else {
					// The stored SPI is the starting point for the next poll from the alarm, boot
					// or a retry.
					myPreferences.setLong("LASTRECEIVEDSPI",currentPollresponse.getSPI());
					myLog.log("THERE IS NEW DATA");

				if (myPreferences.getBoolean("ACTIVITY_BOUND",false)) {
					// if the activity is bound, the data is broadcast to it
					// instead of generating a notification.
					myLog.log("activity is bound, send coords to the API class");
					Intent myIntent = new Intent();
					myIntent.setAction("nl.pelnevik.api.POLLRESPONSE");
					// The coordinates are the ones udpClient passes back with the response.
					myIntent.putExtra("LAT", _currentLocation.getLatitude());
					myIntent.putExtra("LON", _currentLocation.getLongitude());
					myIntent.putExtra("SPI",myPreferences.getLong("LASTRECEIVEDSPI", 0L));
					myContext.sendBroadcast(myIntent);
				} else {
					myLog.log("activity NOT bound, do notification");
					if (myNotification == null) myNotification = new notification(myContext);
					myNotification.showNotification(currentPollresponse,mySoundEnabled);
				}
				requestLocationUpdate(false,myPreferences.getLong("LASTRECEIVEDSPI", 0));
				}
			}
		}
		finishBroadcast();
	}
}
