/*
 * Robolectric test of a first start of MainActivity. It waits until a push registration id is
 * stored under regid, then checks the toolbar title, the nine drawer entries, the APP analytics
 * tracker, and that the updateDialog fragment shows the agreement dialog.
 */
package nl.pelnevik.simpel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import nl.pelnevik.TestServer;
import nl.pelnevik.api.util.preferences;
import nl.pelnevik.simpel.dialogen.UpdateDialoog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void startShowsToolbarDrawerAndAgreement() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		final preferences prefs = new preferences(activity);
		// NULLP2K is only the default when regid is unset. The local- prefix is what the
		// GoogleCloudMessaging under stubs hands out, so a match means registration has finished
		// and stored its id.
		TestServer.idleUntil(() -> prefs.getString("regid", "NULLP2K").startsWith("local-"));

		Toolbar toolbar = (Toolbar) activity.findViewById(R.id.MainToolbar);
		assertEquals("P2000 Simpel", toolbar.getTitle().toString());
		ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
		assertEquals(9, drawer.getAdapter().getCount());
		// Index 8 is the last of the nine drawer entries.
		assertEquals("Mail ons", drawer.getAdapter().getItem(8));
		assertNotNull(AnalyticsTrackers.getInstance().get(AnalyticsTrackers.Target.APP));

		assertTrue(activity.getSupportFragmentManager().findFragmentByTag("updateDialog") instanceof UpdateDialoog);
		AlertDialog agreement = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(agreement.isShowing());
		assertEquals("Ik ga akkoord", agreement.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
	}
}
