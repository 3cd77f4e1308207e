/*
 * Robolectric tests of background polling: the alarm-driven coreActionReceiver, the notification
 * it posts, retries of failed UDP polls, and UpdateReceiver after the package is replaced. Most
 * tests start a TestServer, run MainActivity until a first SPI is stored, pause it, then append
 * lines and fire the scheduled alarm by hand. Helpers read the notification posted under tag
 * p2000apinotifications with id 0 and list sent broadcasts by action. The @After method stops any
 * server a test left running.
 */
package nl.pelnevik.api.receiver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBroadcastPendingResult;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import nl.pelnevik.TestServer;
import nl.pelnevik.api.util.defaultSettings;
import nl.pelnevik.api.util.preferences;
import nl.pelnevik.simpel.MainActivity;
import nl.pelnevik.simpel.UpdateReceiver;

@RunWith(RobolectricTestRunner.class)
public class BackgroundPollTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	private final preferences prefs = new preferences(app);
	private TestServer server;

	@After
	public void stopServer() throws Exception {
		if (server != null) server.stop();
	}

	private Notification posted() {
		return shadowOf(notifications).getNotification("p2000apinotifications", 0);
	}

	private static String extra(Notification n, String key) {
		// String.valueOf turns a missing extra into the text "null" instead of failing.
		return String.valueOf(n.extras.getCharSequence(key));
	}

	private List<String> broadcasts(String action) {
		// Includes every broadcast since the test began, so tests compare counts from before and
		// after an action.
		return shadowOf(app).getBroadcastIntents().stream().map(Intent::getAction).filter(action::equals).collect(Collectors.toList());
	}

	@Test
	public void theAlarmPollsInTheBackgroundAndNotifies() throws Exception {
		server = new TestServer(TestServer.UTRECHT);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		// A stored LASTRECEIVEDSPI shows that the activity's first poll has finished.
		TestServer.idleUntil(() -> prefs.getLong("LASTRECEIVEDSPI", 0) > 0);
		// 255, 128, 0 is stored as 0xffff8000, which the notification's ledARGB must show.
		MainActivity.API.setLED(255, 128, 0);
		// After the pause, the alarm's poll posts a notification; the resume at the end clears it.
		controller.pause();
		TestServer.idleFor(200);

		server.add(TestServer.NEWER);
		// Fires the alarm's PendingIntent at once instead of waiting for its time.
		alarms.getNextScheduledAlarm().operation.send();
		TestServer.idleUntil(() -> posted() != null);
		Notification n = posted();
		assertEquals("PelneVik - 1 nieuwe melding!", extra(n, Notification.EXTRA_TITLE));
		assertEquals("Klik hier om de melding te bekijken!", extra(n, Notification.EXTRA_TEXT));
		assertEquals("HOGE SPOED: Brandweer rukt uit wegens \"Brandmelder\" in Utrecht.", extra(n, Notification.EXTRA_BIG_TEXT));
		assertEquals(Uri.parse("android.resource://nl.pelnevik.simpel/2131099649"), n.sound);
		assertEquals(0xffff8000, n.ledARGB);
		// The receiver has scheduled the next alarm.
		assertTrue(alarms.peekNextScheduledAlarm() != null);
		// The alarm's broadcast stayed open for the answer, and was closed after it.
		BroadcastReceiver receiver = shadowOf(app).getReceiversForIntent(new Intent("nl.pelnevik.api.START_FROM_SELF")).get(0);
		assertTrue(shadowOf(receiver).wentAsync());
		assertTrue(((ShadowBroadcastPendingResult) Shadow.extract(shadowOf(receiver).getOriginalPendingResult())).getFuture().isDone());

		// Sound off: one pulse a message; the count adds up.
		MainActivity.API.setSoundEnabled(false);
		server.add("2026-12-17;12:30:00;2;9;1;0;0;0;17;52.0302;5.0920;Dorpsstraat;Nieuwegein;;A1 Nieuwegein;1420001=Ambulance");
		alarms.getNextScheduledAlarm().operation.send();
		// The count adds up: one earlier message plus one new one.
		TestServer.idleUntil(() -> posted().number == 2);
		assertEquals("PelneVik - 2 nieuwe meldingen!", extra(posted(), Notification.EXTRA_TITLE));
		// The pattern starts with 0, then has 300 and 200 for each message new in this poll, so
		// there is one pulse here although number is 2.
		assertArrayEquals(new long[] {0, 300, 200}, posted().vibrate);

		controller.resume();
		TestServer.idleFor(200);
		assertNull(posted());
	}

	@Test
	public void turningNotificationsOnPollsFromTheStoredSpi() throws Exception {
		server = new TestServer(TestServer.UTRECHT, TestServer.NIEUWEGEIN);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		TestServer.idleUntil(() -> prefs.getLong("LASTRECEIVEDSPI", 0) > 0);
		controller.pause();
		TestServer.idleFor(200);

		// NACKs counted before the toggle, so that only a new one ends the wait.
		int nacks = broadcasts("nl.pelnevik.api.NACKr").size();
		MainActivity.API.setNotificationsEnabled(false);
		// Turning notifications back on polls from the stored SPI; nothing is new yet, so a NACK
		// comes and no notification is posted.
		MainActivity.API.setNotificationsEnabled(true);
		TestServer.idleUntil(() -> posted() != null || broadcasts("nl.pelnevik.api.NACKr").size() > nacks);
		assertNull(posted());

		server.add(TestServer.NEWER);
		// Set to true again while already on, it still polls, and this time finds the appended
		// line.
		MainActivity.API.setNotificationsEnabled(true);
		TestServer.idleUntil(() -> posted() != null);
		assertEquals(1, posted().number);
	}

	/** As on a device, asking for the last location of no provider throws. */
	@Implements(LocationManager.class)
	public static class NullProviderThrows extends ShadowLocationManager {
		@Implementation
		protected Location getLastKnownLocation(String provider) {
			// Only a null provider throws; other calls behave as usual.
			if (provider == null) throw new IllegalArgumentException("invalid null provider");
			return super.getLastKnownLocation(provider);
		}
	}

	@Test
	@Config(shadows = NullProviderThrows.class)
	public void withoutAProviderTheAlarmNotifiesWhileTheAppIsClosed() throws Exception {
		server = new TestServer(TestServer.UTRECHT);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
		prefs.setBoolean("MANUAL_LOCATION", false);
		prefs.setBoolean("ACTIVITY_BOUND", false);
		// No location source, no manual location, no bound activity and no manager: the receiver
		// runs as if the app were closed.
		MainActivity.manager = null;
		// An explicit intent, so only coreActionReceiver gets it.
		app.sendBroadcast(new Intent(app, coreActionReceiver.class).setAction("nl.pelnevik.api.START_FROM_SELF"));
		TestServer.idleUntil(() -> !broadcasts("nl.pelnevik.api.NACKr").isEmpty());
		// The untagged notification with id 0 is the location notice, not a message notification.
		assertEquals("PelneVik Locatie", extra(shadowOf(notifications).getNotification(0), Notification.EXTRA_TITLE));
	}

	@Test
	public void notificationCountTextsAndCap() {
		notification notifier = new notification(app);
		// The packet announces three messages, as the expected title shows; this notifier call
		// passes false.
		notifier.showNotification(new pollResponse(PollResponseTest.packet(1, 3, 26, "Oudegracht|Utrecht|1")), false);
		assertEquals("PelneVik - 3 nieuwe meldingen!", extra(posted(), Notification.EXTRA_TITLE));
		assertEquals("Klik hier om alle 3 de meldingen te bekijken!", extra(posted(), Notification.EXTRA_TEXT));
		assertArrayEquals(new long[] {0, 300, 200, 300, 200, 300, 200}, posted().vibrate);
		// No LED colour was chosen in this test, so ledARGB stays 0.
		assertEquals(0, posted().ledARGB);

		// 49 pending plus the 5 that the next packet announces would be 54, which is capped at
		// maxSize, 50.
		prefs.setInt("PENDINGAMOUNT", defaultSettings.maxSize - 1);
		notifier.showNotification(new pollResponse(PollResponseTest.packet(1, 5, 26, "Oudegracht|Utrecht|1")), true);
		assertEquals(defaultSettings.maxSize, posted().number);
		assertEquals("Klik hier om alle 50 meldingen te bekijken!", extra(posted(), Notification.EXTRA_TEXT));
	}

	@Test
	public void shutdownAndGoOffCancelTheAlarm() {
		coreActionReceiver receiver = new coreActionReceiver();
		receiver.onReceive(app, new Intent("nl.pelnevik.api.START_FROM_SELF"));
		// START_FROM_SELF schedules exactly one alarm, and ACTION_SHUTDOWN cancels it.
		assertEquals(1, alarms.getScheduledAlarms().size());
		receiver.onReceive(app, new Intent(Intent.ACTION_SHUTDOWN));
		assertEquals(0, alarms.getScheduledAlarms().size());

		receiver.onReceive(app, new Intent("nl.pelnevik.api.START_FROM_SELF"));
		// A START_FROM_ACTIVITY with GO_OFF set cancels the alarm as well.
		receiver.onReceive(app, new Intent("nl.pelnevik.api.START_FROM_ACTIVITY").putExtra("GO_OFF", true));
		assertEquals(0, alarms.getScheduledAlarms().size());
	}

	@Test
	public void udpErrorsAreRetriedThreeTimes() throws Exception {
		server = new TestServer(TestServer.UTRECHT);
		// The ports stay configured but nothing answers, so every poll fails.
		server.stop();
		server = null;
		new coreActionReceiver().onReceive(app, new Intent("nl.pelnevik.api.START_FROM_ACTIVITY")
				.putExtra("ACTIVITY_BOUND", true).putExtra("REQUEST_NOW", true));
		// Four errors: the first attempt plus three retries.
		TestServer.idleUntil(() -> broadcasts("nl.pelnevik.api.ON_ERROR").size() == 4);
		// The extra wait shows that no fifth attempt follows.
		TestServer.idleFor(500);
		assertEquals(4, broadcasts("nl.pelnevik.api.ON_ERROR").size());
	}

	@Test
	public void versionConflictAndBadPollAnswerShowTheirText() {
		coreActionReceiver receiver = new coreActionReceiver();
		// ACTION_SHUTDOWN first, which cancels the alarm as the test above shows, so only the
		// direct calls below act.
		receiver.onReceive(app, new Intent(Intent.ACTION_SHUTDOWN));
		// A one-byte answer must bring up the version-conflict toast.
		receiver.onUdpResponse(new byte[] {43}, new Location("MANUAL"));
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Versie conflict.\nDe versie van de data is in conflict."));
		// A packet whose SPI the receiver rejects lists that reason in the toast.
		receiver.onUdpResponse(PollResponseTest.packet(1, 1, 5, "a|b|c"), new Location("MANUAL"));
		assertTrue(ShadowToast.getTextOfLatestToast().contains("- Onmogelijke SPI waarde."));
	}

	@Test
	public void updateReceiverActsByStoredVersion() {
		// The update notifications take this stored LED colour.
		prefs.setInt("led_colour", 0xff00ff00);
		// With no VERSION stored, the start notice is posted and polling is not restarted.
		new UpdateReceiver().onReceive(app, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
		Notification setup = shadowOf(notifications).getNotification("p2000updatenotifications", 0);
		assertEquals("Klik hier om de app te starten.", extra(setup, Notification.EXTRA_TEXT));
		assertEquals(0xff00ff00, setup.ledARGB);
		assertTrue(broadcasts("nl.pelnevik.api.START_FROM_SELF").isEmpty());

		// With this stored VERSION, the notice asks for the filters to be set again and
		// START_FROM_SELF is broadcast.
		prefs.setInt("VERSION", 102000047);
		new UpdateReceiver().onReceive(app, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
		Notification reset = shadowOf(notifications).getNotification("p2000updatenotifications", 0);
		assertEquals("U moet uw filters opnieuw instellen.", extra(reset, Notification.EXTRA_TEXT));
		assertEquals(0xff00ff00, reset.ledARGB);
		assertEquals(1, broadcasts("nl.pelnevik.api.START_FROM_SELF").size());

		// Cleared first, so the null check sees only what the next call posts.
		notifications.cancelAll();
		prefs.setInt("VERSION", 103010064);
		// With this stored VERSION, no notice is posted, but polling is still restarted.
		new UpdateReceiver().onReceive(app, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
		assertNull(shadowOf(notifications).getNotification("p2000updatenotifications", 0));
		assertEquals(2, broadcasts("nl.pelnevik.api.START_FROM_SELF").size());
	}
}
