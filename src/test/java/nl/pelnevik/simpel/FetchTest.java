/*
 * Robolectric tests of the message list fetched from a TestServer. On start the ExpandableListView
 * fills with messages near the user, newest first, each with a map row and capcodes as children,
 * and a pull-to-refresh adds only messages newer than those shown. Each test builds its own server
 * into the field `server`, which stopServer stops after the test. Waits go through
 * TestServer.idleUntil on a condition rather than a fixed sleep.
 */
package nl.pelnevik.simpel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import nl.pelnevik.TestServer;
import nl.pelnevik.api.api.p2000Message;

@RunWith(RobolectricTestRunner.class)
public class FetchTest {

	/**
	 * Each test must assign this, since stopServer dereferences it after every test.
	 */
	private TestServer server;

	@After
	public void stopServer() throws Exception {
		server.stop();
	}

	private static ExpandableListAdapter list(MainActivity activity) {
		return ((ExpandableListView) activity.findViewById(R.id.myList)).getExpandableListAdapter();
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/**
	 * Runs a pull-to-refresh without a touch gesture. It turns the spinner on as the gesture
	 * would, then reads SwipeRefreshLayout's private mListener by reflection and calls its
	 * onRefresh. It depends on that field name: if the support library renames it,
	 * getDeclaredField throws NoSuchFieldException.
	 */
	private static void pullDown(MainActivity activity) throws Exception {
		SwipeRefreshLayout swipe = (SwipeRefreshLayout) activity.findViewById(R.id.swipe_container);
		swipe.setRefreshing(true);
		Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
		listener.setAccessible(true);
		((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
	}

	@Test
	public void messagesNearTheUserArriveNewestFirst() throws Exception {
		// Four places on the server but three rows expected. The rows shown are Zeist, Nieuwegein
		// and Utrecht, so GRONINGEN is the one the list leaves out.
		server = new TestServer(TestServer.UTRECHT, TestServer.NIEUWEGEIN, TestServer.ZEIST, TestServer.GRONINGEN);
		final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		TestServer.idleUntil(() -> list(activity).getGroupCount() == 3);

		ExpandableListAdapter adapter = list(activity);
		View newest = adapter.getGroupView(0, false, null, null);
		assertEquals("Donderdag 17 December om 10:00:00", text(newest, R.id.tijd));
		assertEquals("LAGE SPOED, Aanrijding in Zeist", text(newest, R.id.wat));
		assertEquals("Slotlaan 4, Zeist", text(newest, R.id.adres));
		assertEquals("Prio 2 Aanrijding Slotlaan Zeist", text(newest, R.id.melding));
		assertEquals("Oudegracht 112, Utrecht", text(adapter.getGroupView(2, false, null, null), R.id.adres));
		assertEquals("Dorpsstraat, Nieuwegein", text(adapter.getGroupView(1, false, null, null), R.id.adres));

		// Opened: the map row first, then the capcodes.
		assertEquals(3, adapter.getChildrenCount(2));
		assertEquals("0923199", text(adapter.getChildView(2, 2, true, null, null), R.id.capCode));
		assertEquals("0921001", text(adapter.getChildView(0, 1, true, null, null), R.id.capCode));
		// Clicking the map row starts an activity with a geo: query of the shown address,
		// URL-encoded: each space becomes %20 and the comma %2C.
		adapter.getChildView(2, 0, false, null, null).performClick();
		Intent map = shadowOf(activity).getNextStartedActivity();
		assertEquals("geo:?q=Oudegracht%20112%2C%20Utrecht", map.getData().toString());
	}

	@Test
	public void pullingDownFetchesOnlyWhatIsNewer() throws Exception {
		server = new TestServer(TestServer.UTRECHT, TestServer.ZEIST);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		final MainActivity activity = controller.get();
		TestServer.idleUntil(() -> list(activity).getGroupCount() == 2);

		// Paused and resumed: the stored messages come back once.
		controller.pause().resume();
		TestServer.idleUntil(() -> list(activity).getGroupCount() == 2);
		// The extra 500 ms gives a repeated load time to arrive. The count must still be 2, so
		// resuming does not append the stored messages a second time.
		TestServer.idleFor(500);
		assertEquals(2, list(activity).getGroupCount());

		server.add(TestServer.NEWER);
		pullDown(activity);
		TestServer.idleUntil(() -> list(activity).getGroupCount() == 3);
		// Read as two-digit groups, this SPI is 26 12 17 12 00 00 01 09, so NEWER is 12:00:00 and
		// is now group 0.
		assertEquals(2612171200000109L, ((p2000Message) list(activity).getGroup(0)).getSPI());

		final SwipeRefreshLayout swipe = (SwipeRefreshLayout) activity.findViewById(R.id.swipe_container);
		// The first refresh must finish before pulling again. The second pull finds nothing newer,
		// and the count stays 3.
		TestServer.idleUntil(() -> !swipe.isRefreshing());
		pullDown(activity);
		TestServer.idleUntil(() -> !swipe.isRefreshing());
		assertEquals(3, list(activity).getGroupCount());

		// With the server down the spinner stops too.
		server.stop();
		pullDown(activity);
		// pullDown itself set the spinner on. The wait after it checks that the failed fetch turns
		// the spinner off and keeps the three rows.
		assertTrue(swipe.isRefreshing());
		TestServer.idleUntil(() -> !swipe.isRefreshing());
		assertEquals(3, list(activity).getGroupCount());
	}
}
