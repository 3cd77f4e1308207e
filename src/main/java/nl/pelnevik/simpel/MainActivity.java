/*
 * Shows the messages that p2000Api delivers in an expandable list, with swipe-to-refresh and a
 * side drawer of settings dialogs. It also runs a one-step-per-launch setup and upgrade dialog
 * sequence. State is shared through static fields (API, the message list, its adapter, preferences
 * and the swipe layout), so static helpers such as clearList and checkCompatible can reach it.
 * Data flows from the API's onMessages callback into addMessages, which prepends to messagesList
 * and redraws the adapter. The lifecycle is fixed: onCreate builds the views and calls
 * API.create(), onResume calls API.resume and onPause calls API.pause.
 */
package nl.pelnevik.simpel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import nl.pelnevik.Version;
import nl.pelnevik.api.api.p2000Api;
import nl.pelnevik.api.api.p2000Message;
import nl.pelnevik.api.util.defaultSettings;
import nl.pelnevik.api.util.logging;
import nl.pelnevik.api.util.preferences;
import nl.pelnevik.branchable.IEventListener;
import nl.pelnevik.branchable.RegId;
import nl.pelnevik.simpel.dialogen.ChangeDialoog;
import nl.pelnevik.simpel.dialogen.FilterDialoog;
import nl.pelnevik.simpel.dialogen.FilterPrioDialoog;
import nl.pelnevik.simpel.dialogen.HelpDialoog;
import nl.pelnevik.simpel.dialogen.LocatieDialoog;
import nl.pelnevik.simpel.dialogen.RadiusDialoog;
import nl.pelnevik.simpel.dialogen.RefreshDialoog;
import nl.pelnevik.simpel.dialogen.ThemaDialoog;
import nl.pelnevik.simpel.dialogen.UpdateDialoog;
import nl.pelnevik.simpel.settings.NotificationSettings;

/**
 * Implements OnItemClickListener itself so that the drawer list can hand every tap to onItemClick.
 */
public class MainActivity extends ActionBarActivity implements AdapterView.OnItemClickListener {

	/**
	 * Set once in onCreate; the refresh thread, the drawer handlers and addMessages all reach the
	 * API through this field.
	 */
	public static p2000Api API = null;
    public static Activity myActivity = null;

	private static boolean LOGGING = true;
	private static String TAG = "P2000-SIMPEL";
	private static logging myLogging = null;

	public static String senderID = "YOUR_GCM_SENDER_ID";

	/**
	 * Static so that clearList can build a new adapter without an instance; clearList needs this
	 * and myList to be set, so it must not run before onCreate.
	 */
	private static Context myContext = null;
	private static ExpandableListView myList = null;
	private static expandListAdapter myListAdapter = null;
	/**
	 * Static, so its contents outlive a recreated activity in the same process; addMessages keeps
	 * the newest entry first and never lets it grow past defaultSettings.maxSize.
	 */
	private static ArrayList<p2000Message> messagesList = new ArrayList<p2000Message>();
	private static Toolbar myToolbar = null;
	public static SwipeRefreshLayout mySwipeLayout = null;
	public static preferences myPreferences = null;
    public static String regid = null;
    public static FragmentManager manager = null;

	/**
	 * Only onRestoreInstanceState sets this, and nothing resets it, so every later resume of a
	 * restored instance keeps the list as well.
	 */
	private boolean isRestored = false;

	/**
	 * Read from the "theme" preference in onCreate, falling back to 1, and also sent to Firebase
	 * Analytics as a user property.
	 */
	public static int theme = 1;

    private ListView dListView;
    private ArrayAdapter drawerAdapter;
    private String[] navigationDrawerItems;
    private LinearLayout drawertje;
    private DrawerLayout drawerLayout;
	private ActionBarDrawerToggle actionBarDrawerToggle;

    private FirebaseAnalytics mFirebaseAnalytics;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
        myActivity = this;
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

		myToolbar = (Toolbar)findViewById(R.id.MainToolbar);
		if(myToolbar != null){
			setSupportActionBar(myToolbar);
		}

		myContext = this;
		myToolbar.setTitleTextColor(Color.WHITE);

		myPreferences = new preferences(this);

		manager = getSupportFragmentManager();

		theme = myPreferences.getInt("theme", 1);

        mFirebaseAnalytics.setUserProperty("theme", "" + theme);

        this.drawertje = (LinearLayout) findViewById(R.id.drawertje);
        // ArrayAdapter wraps this same array, so replacing an element in place and then calling
        // notifyDataSetChanged changes the label that is shown.
        this.navigationDrawerItems = getResources().getStringArray(R.array.drawer_items);
        this.drawerLayout =(DrawerLayout) findViewById(R.id.drawer_layout);
        this.dListView = (ListView)findViewById(R.id.left_drawer);
        this.drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
        this.drawerAdapter = new ArrayAdapter(this, R.layout.drawer_list_item, navigationDrawerItems);

        this.dListView.setAdapter(drawerAdapter);
        this.dListView.setOnItemClickListener(this);

        // Ties the drawer to the toolbar's home button; onPostCreate and onConfigurationChanged
        // forward to this toggle so its icon stays in step with the drawer.
        this.actionBarDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout, myToolbar, R.string.app_name, R.string.app_name);
        this.drawerLayout.setDrawerListener(actionBarDrawerToggle);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		API = new p2000Api(this, new p2000Api.apiEvents(){
			@Override
			public void onMessages(TreeMap<Long, p2000Message> messageSet, boolean playSound){
				myLogging.log("API ONMESSAGES");
				addMessages(messageSet);
				if(playSound){
					MainActivity.this.playSound();
				}
			}

			@Override
			public void onError(int errorCode, String errorMessage){
                mySwipeLayout.setRefreshing(false);
				if (errorCode < 10){
					myLogging.log("User error " + errorMessage);
				}else if(errorCode >= 10 && errorCode < 20){
					myLogging.log("Location provider error " + errorMessage);
				}else if(errorCode >= 20 && errorCode < 30){
					myLogging.log("UDP Client error  " + errorMessage);
				}else if(errorCode >= 30 && errorCode < 40){
					myLogging.log("Server error " + errorMessage);
				}else if(errorCode >= 40 && errorCode < 50){
					myLogging.log("Parser error " + errorMessage);
				}else if(errorCode >= 50 && errorCode < 60){
					myLogging.log("ERROR!!!! (uncaught)" + errorMessage);
				}else if(errorCode >= 60 && errorCode < 70){
                    myLogging.log("TCP Client error " + errorMessage);
                }else{
                    myLogging.log("ERROR!!!! (uncaught)" + errorMessage);
                }
			}

			@Override
			public void onNACK(){
				myLogging.log("No data 4u");
                mySwipeLayout.setRefreshing(false);
			}
		});

        // Check for updates. A recreated activity gets its open dialog back from the system, so
        // it is not shown a second time.
        if(savedInstanceState == null && checkCompatible(manager)){
        }

        // The API callbacks above log through myLogging, so it is created before API.create() is
        // called below.
        myLogging = new logging(LOGGING, false, myContext, TAG);
		myLogging.log("ONCREATE");

		myList = (ExpandableListView)findViewById(R.id.myList);

        // A null indicator hides the default expand and collapse arrow on the groups.
        myList.setGroupIndicator(null);

		// The adapter wraps the static messagesList itself, so changes made by addMessages show
		// once notifyDataSetChanged is called.
		myListAdapter = new expandListAdapter(myContext, messagesList);
		myList.setAdapter(myListAdapter);

		API.create();

		mySwipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
		mySwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener(){
			@Override
			public void onRefresh(){
				// API.update() runs on a new thread so the pull gesture does not block the UI
				// thread; the result arrives through onMessages, onError or onNACK, and each of
				// these ends the spinner.
				new Thread(new Runnable() {
					@Override
					public void run() {
						API.update();
					}
                }).start();
			}
		});

        // Below API 14 the last two drawer items act as toggles. When a feature is off, its label
        // is switched to the "on" text, so the label names what a tap will do.
        if(Build.VERSION.SDK_INT < 14){
            if(!API.getNotificationsEnabled()){
                this.navigationDrawerItems[navigationDrawerItems.length - 2] = getString(R.string.notification_text_on);
            }
            if(!API.getSoundEnabled()){
                this.navigationDrawerItems[navigationDrawerItems.length - 1] = getString(R.string.sound_on);
            }
        }

        this.drawerAdapter.notifyDataSetChanged();

		mySwipeLayout.setColorSchemeResources(R.color.bran,
				R.color.poli,
				R.color.knrm,
				R.color.heli);

		// Records the current message store version under LASTMSVERSION.
		myPreferences.setInt("LASTMSVERSION", Version.VERSION_MESSAGESTORE);

        // The cached id, or the literal "NULLP2K" when none is stored, is passed to
        // RegId.getRegId. The listener stores the returned id only when returnable.equals() is
        // false.
        regid = myPreferences.getString("regid", "NULLP2K");

        RegId.getRegId(new IEventListener() {
            @Override
            public void onEvent(Object object) {
                RegId.Returnable returnable = (RegId.Returnable)object;
                if(!returnable.equals()){
                    myPreferences.setString("regid", returnable.getId());
                }
            }
        }, this, regid, this);

        // A launch intent with a "location" extra opens the location dialog straight away. On
        // recreation the dialog is already restored by the fragment manager, so it is skipped.
        if(savedInstanceState == null && getIntent().getExtras() != null){
            if(getIntent().getExtras().containsKey("location")){
                LocatieDialoog locatieDialoog = new LocatieDialoog(false, "Oke", true);

                locatieDialoog.show(manager, "locatieDialog");
            }
        }
	}

    /**Version checker (dirty)
     * @param manager The fragmentManager that is handling the fragments
     * @return true when no setup dialog had to be shown
     */
    public static boolean checkCompatible(FragmentManager manager){
        // A missing VERSION reads as 0, which is below the first threshold, so a fresh install
        // always enters the setup switch.
        final int lastVersion = myPreferences.getInt("VERSION", 0);
        if(lastVersion < 102000043){
            // Steps -2, -1, 0, 1, 2 and 3 each show one dialog and return false without writing
            // VERSION, so every call reshows the dialog for the current step until
            // VERSION_PREFS_COURSE changes. Any other value, for example 4, matches no case and
            // falls through to write VERSION and return true.
            switch (myPreferences.getInt("VERSION_PREFS_COURSE", -2)){
                case -2:
                    UpdateDialoog updateDialoog = new UpdateDialoog(false, "Ik ga akkoord", "Ik ga niet akkoord");
                    updateDialoog.show(manager, "updateDialog");
                    return false;
                case -1:
                    ChangeDialoog changeDialoog = new ChangeDialoog(false, "Volgende");
                    changeDialoog.show(manager, "changeDialog");
                    return false;
                case 0:
                    LocatieDialoog locatieDialoog = new LocatieDialoog(false, "Volgende");
                    locatieDialoog.show(manager, "locatieDialog");
                    return false;
                case 1:
                    RadiusDialoog radiusDialoog = new RadiusDialoog(false, "Volgende");
                    radiusDialoog.show(manager, "radiusDialog");
                    return false;
                case 2:
                    RefreshDialoog refreshDialoog = new RefreshDialoog(false, "Volgende");
                    refreshDialoog.show(manager, "verversDialog");
                    return false;
                case 3:
                    ThemaDialoog dialoog = new ThemaDialoog(false, "Start de app!");
                    dialoog.show(manager, "themaDialog");
                    return false;
            }
        }else if(lastVersion > 0 && lastVersion < 103000058){

            // For a stored version between the two thresholds, for example 103000000, the change
            // dialog is shown, but VERSION is still overwritten below, so it appears only once.
            ChangeDialoog changeDialoog = new ChangeDialoog(false, "Oké");
            changeDialoog.show(manager, "changeDialog");

        }
        // Storing the current build means the next launch with the same build skips both branches
        // and returns true at once.
        myPreferences.setInt("VERSION", Version.getBuild());
        return true;
    }

	private void playSound(){
        AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        audioManager.setMode(AudioManager.MODE_NORMAL);

		final MediaPlayer mp = new MediaPlayer();
		// The tone comes from the API; it plays on the notification stream set just below.
		Uri ringtoneUri = API.getNotification();

		try{
			mp.setDataSource(getApplicationContext(), ringtoneUri);
			mp.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
			// The player is released once the tone has played, or at once if it fails.
			mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer _mp) {
					_mp.release();
				}
			});
			// prepare() is the blocking variant, so the tone is fully loaded before start() is
			// called.
			mp.prepare();
			mp.start();
		} catch(Exception e){
			mp.release();
		}
	}

	/**Called to append the new messages to the lists
	 * @input tree that contains the new Items*/
	private void addMessages(TreeMap<Long, p2000Message> messageSet){
		p2000Message currentMessage = null;
		// TreeMap iterates keys in ascending order, and each entry is inserted at index 0, so the
		// largest key ends up first. For keys 5 then 7, the list becomes [7, 5, older...].
		for(Map.Entry<Long,p2000Message> entry : messageSet.entrySet()){
			try{
				currentMessage = entry.getValue();
				messagesList.add(0, currentMessage);

				int currentSize = messagesList.size();
				// One removal per insert keeps the size at most maxSize. For example, with maxSize
				// 3 and [c,b,a], adding d gives [d,c,b,a] and then drops a.
				if(currentSize > defaultSettings.maxSize){
					messagesList.remove(currentSize - 1);
				}
			}catch(ClassCastException e){
				// Unusable data: start over with a full refresh
				mySwipeLayout.setRefreshing(true);
				clearList();
				API.refresh();
				return;
			}
		}
        // The adapter is notified once per batch, after the loop; the early return above skips
        // this because clearList has already installed a fresh adapter.
        myListAdapter.notifyDataSetChanged();
		mySwipeLayout.setRefreshing(false);
	}

	@Override
	protected void onSaveInstanceState(Bundle saveMe){
		super.onSaveInstanceState(saveMe);
		myLogging.log("onSaveInstanceState");
	}

	@Override
	protected void onRestoreInstanceState(Bundle restoreMe){
		super.onRestoreInstanceState(restoreMe);
		// This flag is read by onResume, which runs after this method.
		isRestored = true;
		myLogging.log("onRestoreInstanceState");
	}

	@Override
	protected void onResume(){
		super.onResume();
		myLogging.log("ONRESUME");
		// A resume that is no restore reloads every stored message into the list.
		if(!isRestored) clearList();
		API.resume(isRestored);
	}

	@Override
	protected void onPause(){
		super.onPause();
		myLogging.log("ONPAUSE");
		// Paired with API.resume in onResume, so the API is paused whenever the activity is not in
		// the foreground.
		API.pause();
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		// Only the help item is handled here; any other item goes to the superclass.
		if(item.getItemId() == R.id.action_help){
			new HelpDialoog().show(getSupportFragmentManager(), "helpDialog");
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * A placeholder fragment containing a simple view.
	 */
	public static class PlaceholderFragment extends Fragment{

		/**
		 * The fragment manager needs this public no-argument constructor to recreate the fragment
		 * after a configuration change.
		 */
		public PlaceholderFragment(){
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
			View rootView = inflater.inflate(R.layout.fragment_main, container, false);
			return rootView;
		}
	}

	/**
	 * Empties the shared list and installs a new adapter over it instead of just notifying the old
	 * one. Callers are the drawer refresh, the ClassCastException fallback in addMessages and
	 * onResume.
	 */
	public static void clearList(){
		messagesList.clear();
		myListAdapter = new expandListAdapter(myContext, messagesList);
		myList.setAdapter(myListAdapter);
	}

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Marks the tapped row as checked and closes the drawer before any action, so dialogs open
        // over a closed drawer.
        dListView.setItemChecked(position, true);
        drawerLayout.closeDrawers();

        if(position == 0){
            Intent i = new Intent(MainActivity.this, NotificationSettings.class);
            startActivity(i);
        }
        // With n drawer items, below API 14 position n-2 toggles notifications and n-1 toggles
        // sound. Both return early so they never reach the fixed positions below.
        if(Build.VERSION.SDK_INT < 14){
            if(position == navigationDrawerItems.length - 2){
                // Flips the current state and sets the label to the opposite action, so a disabled
                // feature shows the "on" text.
                boolean state = API.getNotificationsEnabled();
                if(state){
                    state = false;
                    this.navigationDrawerItems[navigationDrawerItems.length - 2] = getString(R.string.notification_text_on);
                    this.drawerAdapter.notifyDataSetChanged();
                }else{
                    state = true;
                    this.navigationDrawerItems[navigationDrawerItems.length - 2] = getString(R.string.notification_text_off);
                    this.drawerAdapter.notifyDataSetChanged();
                }
                API.setNotificationsEnabled(state);
                return;
            }else if(position == navigationDrawerItems.length - 1){
                boolean soundEnabled = API.getSoundEnabled();
                if(soundEnabled){
                    this.navigationDrawerItems[navigationDrawerItems.length - 1] = getString(R.string.sound_on);
                    soundEnabled = false;
                }else{
                    this.navigationDrawerItems[navigationDrawerItems.length - 1] = getString(R.string.sound_off);
                    soundEnabled = true;
                }
                API.setSoundEnabled(soundEnabled);
                this.drawerAdapter.notifyDataSetChanged();
                return;
            }
        }

        // Position 1 runs a full reload: it starts the spinner, empties the list and calls
        // API.refresh(), the same sequence addMessages uses on unusable data.
        if(position == 1){
            mySwipeLayout.setRefreshing(true);
            clearList();
            API.refresh();
        } else if(position == 2){
            RadiusDialoog radiusDialoog = new RadiusDialoog(true, "Oke");
            radiusDialoog.show(getSupportFragmentManager(), "radiusDialog");
        } else if(position == 3){
            RefreshDialoog refreshDialoog = new RefreshDialoog(true, "Oke");
            refreshDialoog.show(getSupportFragmentManager(), "verversDialog");
        } else if (position == 4){
            LocatieDialoog locatieDialoog = new LocatieDialoog(true, "Oke");
            locatieDialoog.show(getSupportFragmentManager(), "locatieDialog");
        } else if (position == 5){
            ThemaDialoog dialoog = new ThemaDialoog(true, "Oke");
            dialoog.show(getSupportFragmentManager(), "themaDialog");
        } else if (position == 6){
            FilterDialoog filterDialoog = new FilterDialoog(true, "Oke");
            filterDialoog.show(getSupportFragmentManager(), "filterDialog");
        } else if (position == 7){
            FilterPrioDialoog filterPrioDialoog = new FilterPrioDialoog(true, "Oke");
            filterPrioDialoog.show(getSupportFragmentManager(), "filterPrioDialog");
        } else if (position == 8){
            // ACTION_VIEW on a mailto URI opens the user's mail app with the recipient filled in.
            String url = "mailto:support@mail.example";
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(i);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncing after onCreate and any state restore makes the toggle's icon match whether the
        // drawer is open.
        this.actionBarDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Lets the toggle recompute its icon after a configuration change.
        this.actionBarDrawerToggle.onConfigurationChanged(newConfig);
    }
}
