/*
 * Tests of P2000Filter. getJson leaves out what needs no restriction. saveFilter and readFilter
 * round-trip a filter. readFilter settles its three stored copies by majority and uses the default
 * filter when none agree.
 */
package nl.pelnevik.api.api;

import static org.junit.Assert.assertEquals;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import nl.pelnevik.api.util.preferences;

@RunWith(RobolectricTestRunner.class)
public class P2000FilterTest {

	private final preferences prefs = new preferences(RuntimeEnvironment.getApplication());

	@Test
	public void getJsonLeavesOutWhatIsAllChosen() {
		P2000Filter all = new P2000Filter();
		// The default filter has everything chosen and adds no fields.
		assertEquals("", all.getJson());

		P2000Filter some = new P2000Filter();
		some.bits.setAmbulance(false);
		some.bits.setKNRM(false);
		some.bits.setHeli(false);
		some.bits.setLageSpoed(false);
		some.bits.setGeenSpoed(false);
		some.bits.setPolitiePers(false);
		some.bits.setGrip(false);
		// Turning off these seven choices yields two fields, each followed by ", ".
		assertEquals("\"DII\":\"1,3\", \"PRL\":\"0,1\", ", some.getJson());

		P2000Filter none = new P2000Filter(1);
		// This filter also adds no fields.
		assertEquals("", none.getJson());
	}

	@Test
	public void readFilterGivesBackWhatSaveFilterStored() {
		P2000Filter filter = new P2000Filter();
		filter.bits.setPolitie(false);
		filter.bits.setGrip(false);
		p2000Api api = new p2000Api(RuntimeEnvironment.getApplication(), null);
		api.create();
		api.saveFilter(filter);

		P2000Filter read = P2000Filter.readFilter(prefs);
		// Both the packed int and the JSON must survive the round trip.
		assertEquals(filter.toInt(), read.toInt());
		assertEquals(filter.getJson(), read.getJson());
	}

	@Test
	public void readFilterTakesTheMajorityAndFallsBackOnCorruptCopies() {
		// With nothing stored, readFilter gives the default filter.
		assertEquals(new P2000Filter().toInt(), P2000Filter.readFilter(prefs).toInt());

		prefs.setInt("FILTER_ALFA", 99);
		prefs.setInt("FILTER_BETA", 7);
		prefs.setInt("FILTER_GAMMA", 7);
		// Two of the three copies agree on 7, so the odd 99 is outvoted.
		assertEquals(7, P2000Filter.readFilter(prefs).toInt());

		prefs.setInt("FILTER_ALFA", 5);
		prefs.setInt("FILTER_BETA", 6);
		prefs.setInt("FILTER_GAMMA", 7);
		// Three different copies give no majority, so the default filter is used.
		assertEquals(new P2000Filter().toInt(), P2000Filter.readFilter(prefs).toInt());
	}
}
