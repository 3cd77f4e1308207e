/*
 * Robolectric tests of the settings dialogs MainActivity opens by drawer position through
 * onItemClick, of the first-run course of dialogs, and of NotificationSettings. Each choice is
 * checked through the values stored in preferences. Geocoder is replaced by the KnownPlaces
 * shadow, so one name resolves, one gives null and any other gives nothing. Most tests start
 * through afterCourse, which skips the course. shown and press idle the main looper so fragment
 * transactions and click handlers have run before anything is asserted.
 */
package nl.pelnevik.simpel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.location.Address;
import android.location.Geocoder;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import nl.pelnevik.TestServer;
import nl.pelnevik.api.api.P2000Filter;
import nl.pelnevik.api.api.p2000Message;
import nl.pelnevik.api.util.preferences;
import nl.pelnevik.simpel.dialogen.HelpDialoog;
import nl.pelnevik.simpel.dialogen.RadiusDialoog;
import nl.pelnevik.simpel.settings.NotificationSettings;

/**
 * The Config line installs KnownPlaces for every test in this class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SettingsTest.KnownPlaces.class)
public class SettingsTest {

	/** A Geocoder that knows one place; Robolectric's own answers only the asynchronous call. */
	@Implements(Geocoder.class)
	public static class KnownPlaces {
		/**
		 * Makes Geocoder.isPresent true, so code that checks it goes on to getFromLocationName.
		 */
		@Implementation
		protected static boolean isPresent() {
			return true;
		}

		/**
		 * Replaces the synchronous lookup; max and the four bounding values are ignored. "Zonder
		 * dienst" gives null, "Domplein, Utrecht" gives one Address at 52.0907, 5.1214, and any
		 * other name gives an empty list.
		 */
		@Implementation
		protected List<Address> getFromLocationName(String name, int max, double a, double b, double c, double d) {
			List<Address> found = new ArrayList<>();
			if (name.equals("Zonder dienst")) return null;
			if (name.equals("Domplein, Utrecht")) {
				Address address = new Address(Locale.getDefault());
				address.setLatitude(52.0907);
				address.setLongitude(5.1214);
				found.add(address);
			}
			return found;
		}
	}

	/**
	 * Tests seed values here before an activity starts and read back what dialogs stored. The
	 * assertions rely on this reading the same store as the activities.
	 */
	private final preferences prefs = new preferences(RuntimeEnvironment.getApplication());

	/**
	 * Idles first so a pending fragment transaction has run. Fails with the tag as the message
	 * when no fragment has that tag or its dialog is not showing.
	 */
	private static AlertDialog shown(MainActivity activity, String tag) {
		shadowOf(Looper.getMainLooper()).idle();
		DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
		assertNotNull(tag, fragment);
		assertTrue(fragment.getDialog().isShowing());
		return (AlertDialog) fragment.getDialog();
	}

	/**
	 * Clicks, then idles, so what the click posts (the next course dialog, a toast, a reload) has
	 * run before the caller asserts.
	 */
	private static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private MainActivity afterCourse() {
		// A VERSION of 103010064 marks the course as done. firstRunCourseFromAgreementToTheme
		// shows the course storing this value at its end, and a later start then showing no
		// fragments.
		prefs.setInt("VERSION", 103010064);
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** A course step: shown, not cancellable, then confirmed. */
	private static AlertDialog step(MainActivity activity, String tag) {
		AlertDialog dialog = shown(activity, tag);
		// Course dialogs must not be cancellable, so back or an outside touch cannot dismiss a
		// step.
		assertFalse(tag, ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).isCancelable());
		return dialog;
	}

	@Test
	public void firstRunCourseFromAgreementToTheme() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The order under test is updateDialog, changeDialog, locatieDialog, radiusDialog,
		// verversDialog, themaDialog, each shown only after the one before is confirmed.
		press(step(activity, "updateDialog"), AlertDialog.BUTTON_POSITIVE);
		press(step(activity, "changeDialog"), AlertDialog.BUTTON_POSITIVE);

		// Confirming with the address field untouched is refused: a toast, the location dialog
		// again, and VERSION_PREFS_COURSE still 0.
		press(step(activity, "locatieDialog"), AlertDialog.BUTTON_POSITIVE);
		assertEquals("Dat is geen geldige locatie!", ShadowToast.getTextOfLatestToast());
		assertEquals(0, prefs.getInt("VERSION_PREFS_COURSE", -2));
		AlertDialog location = step(activity, "locatieDialog");
		((EditText) location.findViewById(R.id.customAdres)).setText("Domplein, Utrecht");
		press(location, AlertDialog.BUTTON_POSITIVE);
		assertEquals(52.0907, prefs.getDouble("MANUAL_LATITUDE", 0), 1e-9);

		// VERSION_PREFS_COURSE is 0 while the location step is open, 2 once radius is confirmed,
		// and 5 at the end, when VERSION is also written.
		press(step(activity, "radiusDialog"), AlertDialog.BUTTON_POSITIVE);
		assertEquals(2, prefs.getInt("VERSION_PREFS_COURSE", -2));
		press(step(activity, "verversDialog"), AlertDialog.BUTTON_POSITIVE);
		press(step(activity, "themaDialog"), AlertDialog.BUTTON_POSITIVE);
		assertEquals(5, prefs.getInt("VERSION_PREFS_COURSE", -2));
		assertEquals(103010064, prefs.getInt("VERSION", 0));

		MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// The support FragmentManager's getFragments may be null when nothing was ever added, so
		// both null and empty count as no dialog.
		assertTrue(again.getSupportFragmentManager().getFragments() == null
				|| again.getSupportFragmentManager().getFragments().isEmpty());
	}

	@Test
	public void dialogsKeepTheirButtonsWhenRecreated() {
		prefs.setInt("VERSION", 103010064);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		// Positions 6 and 7 open filterDialog and filterPrioDialog. After recreate, the restored
		// fragments must rebuild their dialogs with both button labels.
		controller.get().onItemClick(null, null, 6, 6);
		controller.get().onItemClick(null, null, 7, 7);
		shadowOf(Looper.getMainLooper()).idle();
		controller.recreate();
		for (String tag : new String[] {"filterDialog", "filterPrioDialog"}) {
			AlertDialog dialog = shown(controller.get(), tag);
			assertEquals("Oke", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
			assertEquals("Annuleren", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		}

		prefs.setInt("VERSION", 0);
		// VERSION 0 with the course at step 1 makes a new start resume at radiusDialog, whose
		// positive button reads Volgende inside the course. recreate must keep that label and must
		// not add a second RadiusDialoog.
		prefs.setInt("VERSION_PREFS_COURSE", 1);
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		step(controller.get(), "radiusDialog");
		controller.recreate();
		assertEquals("Volgende", step(controller.get(), "radiusDialog").getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		assertEquals(1, controller.get().getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof RadiusDialoog).count());
	}

	@Test
	public void decliningTheAgreementClosesTheApp() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		press(shown(activity, "updateDialog"), AlertDialog.BUTTON_NEGATIVE);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void radiusShowsAndStoresTheChosenKilometres() {
		MainActivity activity = afterCourse();
		activity.onItemClick(null, null, 2, 2);
		AlertDialog dialog = shown(activity, "radiusDialog");
		TextView text = (TextView) dialog.findViewById(R.id.radiusString);
		// The default radius shown is 15 km, and progress 9 shows 10 km, so the value is progress
		// plus one.
		assertEquals("Straal is momenteel 15 Kilometer.", text.getText().toString());
		((SeekBar) dialog.findViewById(R.id.seekBar1)).setProgress(9);
		assertEquals("Straal wordt 10 Kilometer.", text.getText().toString());
		press(dialog, AlertDialog.BUTTON_POSITIVE);
		assertEquals(10, prefs.getInt("RADIUS", 0));

		activity.onItemClick(null, null, 2, 2);
		dialog = shown(activity, "radiusDialog");
		((SeekBar) dialog.findViewById(R.id.seekBar1)).setProgress(40);
		// Cancel discards the moved bar: RADIUS stays 10, not the 41 that progress 40 would give
		// by the same plus-one rule.
		press(dialog, AlertDialog.BUTTON_NEGATIVE);
		assertEquals(10, prefs.getInt("RADIUS", 0));
	}

	@Test
	public void refreshTimeIsStoredInMilliseconds() {
		MainActivity activity = afterCourse();
		activity.onItemClick(null, null, 3, 3);
		AlertDialog dialog = shown(activity, "verversDialog");
		((SeekBar) dialog.findViewById(R.id.seekBar1)).setProgress(90);
		assertEquals("Ververstijd wordt 2 minuten en 0 seconden.", ((TextView) dialog.findViewById(R.id.refreshString)).getText().toString());
		press(dialog, AlertDialog.BUTTON_POSITIVE);
		assertEquals(120000L, prefs.getLong("POLLTIME", 0));
	}

	@Test
	public void locationIsGeocodedOrAskedAgain() {
		MainActivity activity = afterCourse();
		activity.onItemClick(null, null, 4, 4);
		AlertDialog dialog = shown(activity, "locatieDialog");
		((EditText) dialog.findViewById(R.id.customAdres)).setText("Nergenshuizen");
		press(dialog, AlertDialog.BUTTON_POSITIVE);
		assertEquals("Dat is geen geldige locatie!", ShadowToast.getTextOfLatestToast());
		assertFalse(prefs.getDouble("MANUAL_LATITUDE", 0) != 0);

		// A Geocoder without a service answers null.
		int toasts = ShadowToast.shownToastCount();
		// After a refused address the dialog is still showing, so the same tag is looked up again.
		dialog = shown(activity, "locatieDialog");
		((EditText) dialog.findViewById(R.id.customAdres)).setText("Zonder dienst");
		press(dialog, AlertDialog.BUTTON_POSITIVE);
		assertEquals(toasts + 1, ShadowToast.shownToastCount());

		dialog = shown(activity, "locatieDialog");
		((EditText) dialog.findViewById(R.id.customAdres)).setText("Domplein, Utrecht");
		press(dialog, AlertDialog.BUTTON_POSITIVE);
		assertEquals(5.1214, prefs.getDouble("MANUAL_LONGITUDE", 0), 1e-9);
		assertEquals("Domplein, Utrecht", prefs.getString("MANUAL_ADRES", ""));
	}

	@Test
	public void theDevicesOwnLocationIsUsedWhenItHasOne() throws Exception {
		// At first, with the manual location, only the Utrecht message is listed. After switching
		// to the device's own location, only the Groningen one is.
		TestServer server = new TestServer(TestServer.UTRECHT, TestServer.GRONINGEN);
		try {
			Location groningen = new Location(LocationManager.GPS_PROVIDER);
			groningen.setLatitude(53.2194);
			groningen.setLongitude(6.5665);
			LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
			// Sets a last known GPS fix before the activity starts, so the location dialog can
			// enable the option for the device's own location.
			shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, groningen);
			final MainActivity activity = afterCourse();
			final ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.myList);
			TestServer.idleUntil(() -> list.getExpandableListAdapter().getGroupCount() == 1);
			assertEquals("Utrecht", ((p2000Message) list.getExpandableListAdapter().getGroup(0)).getCTY());

			activity.onItemClick(null, null, 4, 4);
			AlertDialog dialog = shown(activity, "locatieDialog");
			assertTrue(dialog.findViewById(R.id.radioProvider).isEnabled());
			dialog.findViewById(R.id.radioProvider).performClick();
			press(dialog, AlertDialog.BUTTON_POSITIVE);
			// Choosing the provider stores MANUAL_LOCATION as false and reloads the list around
			// the GPS fix.
			assertFalse(prefs.getBoolean("MANUAL_LOCATION", true));
			TestServer.idleUntil(() -> list.getExpandableListAdapter().getGroupCount() == 1
					&& ((p2000Message) list.getExpandableListAdapter().getGroup(0)).getCTY().equals("Groningen"));
		} finally {
			server.stop();
		}
	}

	@Test
	public void themeIsStoredAndUsed() {
		MainActivity activity = afterCourse();
		activity.onItemClick(null, null, 5, 5);
		AlertDialog dialog = shown(activity, "themaDialog");
		// Clicking the third card checks radioContrast, which the next line proves.
		dialog.findViewById(R.id.cardView3).performClick();
		assertTrue(((RadioButton) dialog.findViewById(R.id.radioContrast)).isChecked());
		press(dialog, AlertDialog.BUTTON_POSITIVE);
		assertEquals(2, prefs.getInt("theme", 1));
		assertEquals(2, MainActivity.theme);
		// MainActivity.theme is static and outlives this test, so it is set back to 1 for the
		// tests that follow.
		MainActivity.theme = 1;
	}

	@Test
	public void filtersReloadTheListWithWhatIsChosen() throws Exception {
		TestServer server = new TestServer(TestServer.UTRECHT, TestServer.NIEUWEGEIN);
		try {
			final MainActivity activity = afterCourse();
			final ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.myList);
			TestServer.idleUntil(() -> list.getExpandableListAdapter().getGroupCount() == 2);

			activity.onItemClick(null, null, 6, 6);
			AlertDialog dialog = shown(activity, "filterDialog");
			((CheckBox) dialog.findViewById(R.id.brandweer)).performClick();
			press(dialog, AlertDialog.BUTTON_POSITIVE);
			assertFalse(new P2000Filter(prefs.getInt("FILTER_ALFA", 0)).bits.getBrandweer());
			TestServer.idleUntil(() -> list.getExpandableListAdapter().getGroupCount() == 1);

			activity.onItemClick(null, null, 7, 7);
			dialog = shown(activity, "filterPrioDialog");
			dialog.findViewById(R.id.gripInfo).performClick();
			// The GRIP info link starts an activity on appSettings.WIKIPEDIA_GRIP, and the dialog
			// stays open for the next click.
			assertEquals(Uri.parse(appSettings.WIKIPEDIA_GRIP), shadowOf(activity).getNextStartedActivity().getData());
			((CheckBox) dialog.findViewById(R.id.hogeSpoed)).performClick();
			press(dialog, AlertDialog.BUTTON_POSITIVE);
			assertFalse(new P2000Filter(prefs.getInt("FILTER_GAMMA", 0)).bits.getHogeSpoed());
			// With hogeSpoed off no message is left. Waiting for the spinner to stop too lets the
			// reload finish before the filter is reset below.
			TestServer.idleUntil(() -> list.getExpandableListAdapter().getGroupCount() == 0 && !MainActivity.mySwipeLayout.isRefreshing());

			// Drawer 1: empty the list and fetch everything again.
			MainActivity.API.saveFilter(new P2000Filter());
			activity.onItemClick(null, null, 1, 1);
			// Checked without idling: the click itself has already emptied the list before the
			// fetch runs.
			assertEquals(0, list.getExpandableListAdapter().getGroupCount());
			TestServer.idleUntil(() -> list.getExpandableListAdapter().getGroupCount() == 2);
		} finally {
			server.stop();
		}
	}

	@Test
	public void drawerOpensMailAndNotificationSettings() {
		MainActivity activity = afterCourse();
		// Position 8 starts a mailto intent, and position 0 starts NotificationSettings.
		activity.onItemClick(null, null, 8, 8);
		assertEquals("mailto:support@mail.example", shadowOf(activity).getNextStartedActivity().getDataString());
		activity.onItemClick(null, null, 0, 0);
		assertEquals(NotificationSettings.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void notificationSettingsStoreAndShowTheirValues() {
		afterCourse();
		// afterCourse is called only to set VERSION; its activity is not used.
		NotificationSettings settings = Robolectric.buildActivity(NotificationSettings.class).setup().get();
		((CheckBox) settings.findViewById(R.id.notificaties)).performClick();
		((CheckBox) settings.findViewById(R.id.geluid)).performClick();
		((RadioButton) settings.findViewById(R.id.ledRood)).performClick();
		settings.findViewById(R.id.toon).performClick();
		Intent picker = shadowOf(settings).getNextStartedActivityForResult().intent;
		assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
		Uri tone = Uri.parse("content://media/internal/audio/media/7");
		// receiveResult delivers the ringtone picker's result as if the user had chosen this tone.
		shadowOf(settings).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));

		assertFalse(prefs.getBoolean("STATE", true));
		assertFalse(prefs.getBoolean("SOUNDENABLED", true));
		// Red is stored as the opaque ARGB value 0xffff0000.
		assertEquals(0xffff0000, prefs.getInt("led_colour", -1));
		assertEquals(tone.toString(), prefs.getString("NOTIFICATION_URI", ""));

		// A new NotificationSettings must read the stored values back into its checkboxes, radio
		// button and tone label.
		NotificationSettings again = Robolectric.buildActivity(NotificationSettings.class).setup().get();
		assertFalse(((CheckBox) again.findViewById(R.id.notificaties)).isChecked());
		assertFalse(((CheckBox) again.findViewById(R.id.geluid)).isChecked());
		assertTrue(((RadioButton) again.findViewById(R.id.ledRood)).isChecked());
		assertEquals("Toon: " + tone, ((TextView) again.findViewById(R.id.toon)).getText().toString());
	}

	@Test
	public void helpItemOpensHelpDialoog() {
		MainActivity activity = afterCourse();
		// clickMenuItem calls the options-item handler directly, and the idle lets the help
		// fragment commit.
		shadowOf(activity).clickMenuItem(R.id.action_help);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.getSupportFragmentManager().findFragmentByTag("helpDialog") instanceof HelpDialoog);
	}
}
