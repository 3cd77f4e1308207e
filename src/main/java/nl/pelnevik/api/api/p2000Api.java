/*
 * Connects an Android activity to a background poll receiver and a TCP client. Lifecycle calls,
 * refreshes and setting changes go to coreActionReceiver as broadcasts, either as boolean command
 * extras or as new values. Replies return through internalListener. A poll response that reports
 * newer messages than the store has shown becomes a JSON request to tcpClient. Messages from the
 * client or from messageStore reach the apiEvents callbacks. create() must run before resume(),
 * pause() and the setters, which use the objects it builds; resume() and pause() pair up around
 * the wake lock and the receiver registration.
 */
package nl.pelnevik.api.api;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.widget.Toast;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

import nl.pelnevik.api.receiver.coreActionReceiver;
import nl.pelnevik.api.util.Crasher;
import nl.pelnevik.api.util.defaultSettings;
import nl.pelnevik.api.util.logging;
import nl.pelnevik.api.util.preferences;
import nl.pelnevik.simpel.MainActivity;
import nl.pelnevik.simpel.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class p2000Api {

    private static String TAG = "P2000API";
    private boolean LOGGING = true;

    private Context myContext = null;
    private apiEvents raiseEvent = null;

    private internalListener myInternalListener = null;

    private logging myLogging = null;

    /**
     * Whether notifications are on, kept under "STATE" and sent to the receiver as GO_ON or
     * GO_OFF.
     */
    private boolean myState = true;
    private preferences myPreferences = null;

    private PowerManager.WakeLock myWakeLock = null;

    private messageStore myMessageStore = null;

    private int myRadius = defaultSettings.radius;

    private boolean mySoundEnabled = true;

    /**
     * Starts true, so the first TCP batch plays no sound. refresh() and update() set it again, and
     * each delivery clears it.
     */
    private boolean myManualRefresh = true;

    private long myPollTime = defaultSettings.defaultPollTime;

    private P2000Filter myFilter = null;


    tcpClient myTcpClient = null;

    // Handed to the tcpClient that the constructor builds, once the context is known.
    private tcpClient.tcpEvents myTcpEvents = new tcpClient.tcpEvents()
    {
        // Sound plays only for a batch that no manual refresh asked for, and only while sound is
        // enabled. Example: after refresh() this batch gets false, the flag is cleared, and the
        // next background batch gets true if sound is on.
        @Override
        public void onMessages(TreeMap<Long, p2000Message> _messageSet )
        {
            myLogging.log("ONMESSAGES " + _messageSet.size());

            // The batch is stored before listeners hear of it, so the store already holds it when
            // they react.
            myMessageStore.addAll(_messageSet);

            boolean playSound = false;

            if (!myManualRefresh && mySoundEnabled)
                playSound = true;

            myManualRefresh = false;
            raiseEvent.onMessages(_messageSet, playSound);
        }

        @Override
        public void onError(int _errorCode, String _extraMessage) {
            raiseEvent.onError(_errorCode, _extraMessage);
        }

        @Override
        public void onNACK() {
            raiseEvent.onNACK();
        }
    };

    public interface apiEvents
    {
        void onError(int _errorCode, String _extraMessage);

        public void onMessages(TreeMap<Long, p2000Message> _messageSet, boolean _playSound );

        void onNACK();
    }

    /**
     * Only the TCP client is built here; every other collaborator waits for create().
     */
    public p2000Api(Context _myContext, apiEvents _raiseEvent )
    {
        myContext = _myContext;
        raiseEvent = _raiseEvent;
        myTcpClient = new tcpClient(myContext, myTcpEvents);
    }

    /**
     * Each collaborator is built only while its field is null, so repeated calls keep the existing
     * objects. The four settings are read again from preferences on every call.
     */
    public void create()
    {
        if (myWakeLock == null)
            myWakeLock = ((PowerManager) myContext.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "nl.pelnevik.wakelock");

        if (myPreferences == null)
            myPreferences = new preferences(myContext);

        if (myLogging == null)
            myLogging = new logging(LOGGING, false, myContext, TAG);

        if (myMessageStore == null) {
            // A store load with no messages is reported as onNACK. Loaded messages never trigger a
            // sound.
            myMessageStore = new messageStore(myContext, new messageStore.messageStoreEvents() {
                @Override
                public void onMessages(TreeMap<Long, p2000Message> _messageSet) {
                    if (!_messageSet.isEmpty())
                    {
                        myLogging.log("Put in messages");
                        raiseEvent.onMessages(_messageSet, false);
                    }
                    else
                        raiseEvent.onNACK();

                    myManualRefresh = false;
                }
            });
        }

        if (myInternalListener == null)
        {
            myLogging.log("Create internal listener ");
            // Built here so that resume() has a receiver to register.
            myInternalListener = new internalListener();
        }

        if (myFilter == null) {
            loadFilter();
        }

        mySoundEnabled = myPreferences.getBoolean("SOUNDENABLED", true);
        myState = myPreferences.getBoolean("STATE", true);
        myRadius = myPreferences.getInt("RADIUS", defaultSettings.radius);
        myPollTime = myPreferences.getLong("POLLTIME", defaultSettings.defaultPollTime);
    }

    /**
     * Reads the filter from preferences and writes it straight back through saveFilter. The object
     * that is returned is the one kept in myFilter.
     */
    private P2000Filter loadFilter() {

        myFilter = P2000Filter.readFilter(myPreferences);

        saveFilter(myFilter);

        return myFilter;
    }

    /**
     * When restored, the store loads its messages and the receiver is only told the activity is
     * bound. Otherwise the receiver also gets REQUEST_NOW and the store's last shown key under
     * SPITOUSE. That extra is why the intent is built by hand here and not through
     * sendIntentToReceiver.
     */
    public void resume(boolean _isRestored)
    {
        myWakeLock.acquire();

        IntentFilter filter = new IntentFilter();
        filter.addAction("nl.pelnevik.api.POLLRESPONSE");
        filter.addAction("nl.pelnevik.api.NACKr");
        filter.addAction("nl.pelnevik.api.ON_ERROR");

        // These are exactly the three actions internalListener handles.
        myContext.registerReceiver(myInternalListener, filter);

        NotificationManager mNotificationManager = (NotificationManager) myContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes any notification with this tag and id 0, since the user is now looking at the
        // app.
        mNotificationManager.cancel("p2000apinotifications", 0);

        if (_isRestored)
        {
            myMessageStore.loadAll();

            String[] commands = {"ACTIVITY_BOUND"};
            sendIntentToReceiver(commands);
        }
        else
        {
            myMessageStore.getAll();

            String[] commands = {"ACTIVITY_BOUND", "REQUEST_NOW"};

            Intent pollIntent = new Intent(myContext, coreActionReceiver.class);
            pollIntent.setAction("nl.pelnevik.api.START_FROM_ACTIVITY");
            pollIntent.putExtra("SPITOUSE", myMessageStore.getlastShowedSpi());

            for (int i = 0; i < commands.length; i++)
                pollIntent.putExtra(commands[i], true);

            myContext.sendBroadcast(pollIntent);
        }

        if (myFilter == null) {
            loadFilter();
        }
    }

    public void pause()
    {
        try
        {
            // An IllegalArgumentException, as when the receiver was never registered, is only
            // logged. The receiver is still told the activity is unbound and the wake lock is
            // still released.
            myContext.unregisterReceiver(myInternalListener);
        }
        catch (java.lang.IllegalArgumentException e)
        {
            myLogging.log("IllegalArgumentException" + e.getMessage());
        }
        String[] commands = {"ACTIVITY_UN_BOUND"};
        sendIntentToReceiver(commands);

        myWakeLock.release();
    }

    public long getPollTime()
    {
        return myPollTime;
    }

    /**
     * Stores the new value, then broadcasts it under "POLLTIME" so the receiver can take it up.
     * setSoundEnabled and setRadius follow the same pattern with their own keys.
     */
    public void setPollTime(long _myPollTime)
    {
        myPollTime = _myPollTime;
        myPreferences.setLong("POLLTIME", myPollTime);

        Intent pollIntent = new Intent(myContext, coreActionReceiver.class);
        pollIntent.setAction("nl.pelnevik.api.START_FROM_ACTIVITY");
        pollIntent.putExtra("POLLTIME", myPollTime);

        myLogging.log("change polltime =  " + myPollTime);

        myContext.sendBroadcast(pollIntent);
    }

    public boolean getSoundEnabled()
    {
        return mySoundEnabled;
    }

    public void setSoundEnabled(boolean _mySoundEnabled)
    {
        mySoundEnabled = _mySoundEnabled;
        myPreferences.setBoolean("SOUNDENABLED",mySoundEnabled);

        Intent pollIntent = new Intent(myContext, coreActionReceiver.class);
        pollIntent.setAction("nl.pelnevik.api.START_FROM_ACTIVITY");
        pollIntent.putExtra("SOUNDENABLED", mySoundEnabled);

        myLogging.log("change sound enabled =  " + mySoundEnabled);

        myContext.sendBroadcast(pollIntent);
    }

    /**
     * Marks the location as manual and stores both coordinates. Both geocoding paths in
     * setLocation call it, the web path from a background thread.
     */
    private void setCoordinates(double _latitude, double _longitude)
    {
        myPreferences.setBoolean("MANUAL_LOCATION", true);
        myPreferences.setDouble("MANUAL_LATITUDE", _latitude);
        myPreferences.setDouble("MANUAL_LONGITUDE", _longitude);
    }

    public boolean isManualLocation()
    {
        // With no value stored, manual location counts as on.
        return myPreferences.getBoolean("MANUAL_LOCATION", true);
    }

    public String getManualLocation()
    {
        return myPreferences.getString("MANUAL_ADRES", "");
    }

    /**
     * An empty address shows a toast and returns false. With a platform geocoder the address text
     * is saved, one match is looked up synchronously, and true is returned only when coordinates
     * were stored. Without one, a web lookup runs in the background and true is returned before it
     * finishes.
     */
    public boolean setLocation(String _address, DialogInterface dialog)
    {
        boolean successfullySet = false;

        if (_address.isEmpty())
        {
            Toast toast = Toast.makeText(myContext, "Dat is geen geldige locatie!",Toast.LENGTH_LONG);
            toast.show();
        }
        else if (Geocoder.isPresent())
        {
            myLogging.log("GeoCoder Present.");

            myPreferences.setString("MANUAL_ADRES", _address);
            Geocoder geocoder = new Geocoder(myContext, Locale.getDefault());

            try
            {
                List<Address> adresses = geocoder.getFromLocationName(_address, 1);

                // Did we find an address?
                if (adresses != null && !adresses.isEmpty()) {
                    Address currentAddress = adresses.get(0);

                    setCoordinates(currentAddress.getLatitude(), currentAddress.getLongitude());

                    successfullySet = true;
                } else {
                    // The toast is posted through the activity's static reference, so it runs on
                    // the UI thread whichever thread called setLocation.
                    MainActivity.myActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast toast = Toast.makeText(myContext, "Dat is geen geldige locatie!", Toast.LENGTH_LONG);
                            toast.show();
                        }
                    });
                    myLogging.log("Invalid loc.");
                }
            }

            catch (IOException e)
            {
                myLogging.log("IOException");

                // successfullySet stays false, so the caller sees the failure.
                new Crasher(e);

                myLogging.log("Fallback, return false loc.");
            }
        }
        else
        {
            myLogging.log("No geocoder.");

            // The address is encoded, so characters such as '&' or '#' stay part of it.
            String url = "http://maps.googleapis.com/maps/api/geocode/json?address=" + Uri.encode(_address) + "&sensor=true";

            // Keeps the HTTP call off the calling thread. The returned string is not used once the
            // task ends.
            new AsyncTask<String, String, String>() {

                @Override
                protected String doInBackground(String... params) {
                    String url = params[0];

                    String string = Reporter.http(url);

                    // Parse JSON
                    try {
                        // Uses the first result's geometry.location. A body that is not JSON, or
                        // an empty "results" array, ends in the JSONException branch.
                        JSONObject jsonObject = new JSONObject(string);
                        JSONArray jsonArray = jsonObject.getJSONArray("results");
                        JSONObject result = jsonArray.getJSONObject(0);
                        JSONObject geometry = result.getJSONObject("geometry");
                        JSONObject loc = geometry.getJSONObject("location");

                        setCoordinates(loc.getDouble("lat"), loc.getDouble("lng"));

                    } catch (JSONException e) {

                        MainActivity.myActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast toast = Toast.makeText(myContext, "Kan geen verbinding maken met internet" +
                                        " om de coordinaten te verkrijgen van deze locatie?", Toast.LENGTH_LONG);
                                toast.show();
                            }
                        });
                    }

                    return string;
                }
            }.execute(url);

            // True here only means the lookup was started; its outcome arrives later through
            // setCoordinates or a toast.
            successfullySet = true;
        }

        return successfullySet;
    }

    public void setNotification(Uri uri)
    {
        myPreferences.setString("NOTIFICATION_URI", uri.toString());
    }

    public void setNotification(String uri)
    {
        myPreferences.setString("NOTIFICATION_URI", uri);
    }

    public Uri getNotification()
    {
        // With no saved choice, the sound is the app's bundled raw resource p2000, given as an
        // android.resource URI.
        String uri = myPreferences.getString("NOTIFICATION_URI","android.resource://" + myContext.getPackageName() + "/" + R.raw.p2000);
        return Uri.parse(uri);
    }

    public void useLocationProvider()
    {
        myLogging.log("Set useLocationProvider");
        myPreferences.setBoolean("MANUAL_LOCATION", false);
    }

    public void setLED(int red, int green , int blue)
    {
        // Packs an opaque ARGB int from components in 0..255. Example: (255, 128, 0) gives
        // 0xffff8000. Larger values spill into the neighbouring channel.
        int colour = 0xff000000 | (red << 16) | (green << 8) | blue;
        myPreferences.setInt("led_colour", colour);
    }

    public void disableLED()
    {
        // -1 is the stored marker that getLED also returns when nothing was saved.
        myPreferences.setInt("led_colour", -1);
    }

    public int getLED()
    {
       return myPreferences.getInt("led_colour", -1);
    }

    public P2000Filter getFilter() {
        return myFilter;
    }

    /**
     * A null argument keeps the current filter and saves it again. The same int code goes under
     * all three keys, and the result is always true.
     */
    public boolean saveFilter(P2000Filter _filter) {

        if (_filter != null)
            myFilter = _filter;

        int code = myFilter.toInt();

        myLogging.log("FILTER:" + code);

        myPreferences.setInt("FILTER_ALFA", code);
        myPreferences.setInt("FILTER_BETA", code);
        myPreferences.setInt("FILTER_GAMMA", code);

        return true;
    }

    public int getRadius()
    {
        return myRadius;
    }

    public void setRadius(int _radius)
    {
        myRadius = _radius;
        myPreferences.setInt("RADIUS",myRadius);

        Intent pollIntent = new Intent(myContext, coreActionReceiver.class);
        pollIntent.setAction("nl.pelnevik.api.START_FROM_ACTIVITY");
        pollIntent.putExtra("RADIUS", _radius);

        myLogging.log("change radius " + _radius);

        myContext.sendBroadcast(pollIntent);
    }

    public boolean getNotificationsEnabled()
    {
        return myState;
    }

    /**
     * Turning on asks for an immediate poll as well; turning off sends only GO_OFF. The state is
     * saved after the broadcast.
     */
    public void setNotificationsEnabled(boolean _myState)
    {
        myState = _myState;

        if (myState)
        {
            String[] commands = {"GO_ON", "REQUEST_NOW"};
            sendIntentToReceiver(commands);
        }
        else
        {
            String[] commands = {"GO_OFF"};
            sendIntentToReceiver(commands);
        }

        myPreferences.setBoolean("STATE", myState);
    }

    /**
     * Empties the store first and adds REFRESH to the usual bound-and-poll commands. The manual
     * flag keeps the reply silent.
     */
    public void refresh()
    {
        myManualRefresh = true;
        myMessageStore.clear();

        String[] commands = {"ACTIVITY_BOUND", "REQUEST_NOW", "REFRESH"};
        sendIntentToReceiver(commands);
    }

    /**
     * Unlike refresh(), the store is kept and its last shown key goes along as SPITOUSE.
     */
    public void update()
    {
        myManualRefresh = true;

        String[] commands = {"ACTIVITY_BOUND", "REQUEST_NOW"};

        Intent pollIntent = new Intent(myContext, coreActionReceiver.class);
        pollIntent.setAction("nl.pelnevik.api.START_FROM_ACTIVITY");
        pollIntent.putExtra("SPITOUSE", myMessageStore.getlastShowedSpi());

        for (int i = 0; i < commands.length; i++)
            pollIntent.putExtra(commands[i], true);

        myContext.sendBroadcast(pollIntent);
    }

    /**
     * A request goes out only when the receiver reports a newer key than the last one shown, or
     * when nothing has been shown yet (0). Example: last shown 500 and received 700 sends a
     * request with SPI 500; received 500 calls onNACK.
     */
    private void handleResponse(double _LAT, double _LON, long _lastReceivedSpi)
    {
        long SPI = myMessageStore.getlastShowedSpi();

        if ( (_lastReceivedSpi > SPI) || SPI == 0)
        {
            myLogging.log("SPI " + SPI);
            myLogging.log("LAT " + _LAT);
            myLogging.log("LON " + _LON);

            // COM is fixed at 12. The filter's getJson() text sits between the SPI and LON pairs,
            // so it must supply complete key-value pairs ending in a comma for the result to be
            // valid JSON.
            String JSONString = "{\"COM\": " + 12 + ",\"RAD\":"
                    + myRadius + ",\"SPI\":" + SPI + "," + myFilter.getJson() + "\"LON\":"
                    + _LON + ",\"LAT\":" + _LAT + "}";

            myLogging.log(JSONString);

            myTcpClient.tcpRequest(JSONString);
        }
        else
        {
            myLogging.log("Do nothing : " + _lastReceivedSpi + " !> " + SPI);
            raiseEvent.onNACK();
        }
    }

    /**
     * Each command becomes a boolean extra set to true on one explicit broadcast to
     * coreActionReceiver.
     */
    public void sendIntentToReceiver(String[] commands)
    {
        Intent pollIntent = new Intent(myContext, coreActionReceiver.class);
        pollIntent.setAction("nl.pelnevik.api.START_FROM_ACTIVITY");

        for (int i = 0; i < commands.length; i++)
        {
            pollIntent.putExtra(commands[i], true);
        }

        myContext.sendBroadcast(pollIntent);
    }

    /**
     * Sends the three registered actions to their handlers; any other action is only logged.
     */
    private class internalListener extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context _myContext, Intent _myIntent) {
            String action = _myIntent.getAction();

            myLogging.log("received intent " + action);

            if (action.equals("nl.pelnevik.api.NACKr"))
            {
                raiseEvent.onNACK();
            }
            else if (action.equals("nl.pelnevik.api.POLLRESPONSE"))
            {
                // Missing extras fall back to 0. An SPI of 0 can never exceed the last shown key,
                // so such a response sends no request unless nothing has been shown yet.
                handleResponse(_myIntent.getDoubleExtra("LAT", 0),_myIntent.getDoubleExtra("LON", 0),_myIntent.getLongExtra("SPI", 0));
            }
            else if (action.equals("nl.pelnevik.api.ON_ERROR"))
            {
                // A missing error code is reported as 100.
                int errorCode = _myIntent.getIntExtra("ERRORCODE", 100);
                String extraMessage = _myIntent.getStringExtra("EXTRAMESSAGE");

                raiseEvent.onError(errorCode, extraMessage);
            }
        }
    }
}
