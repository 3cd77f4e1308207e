/*
 * Holds static lookup tables of Dutch display text, grouped in two nested interfaces, plus a
 * support phone string and two article URLs. The tables are positional, so reordering entries
 * changes what each index shows.
 */
package nl.pelnevik.simpel;

public class appSettings{
	public interface lists {
		/**
		 * Has 29 entries: index 0 is the unknown-region text, 1 to 25 are region names, and 26 to
		 * 28 hold the last three labels.
		 */
		public static final String[] regios = {"Onbekende regio",
				"Groningen",
				"Friesland",
				"Drenthe",
				"IJsselland",
				"Twente",
				"Noord en Oost Gelderland",
				"Gelderland Midden",
				"Gelderland Zuid",
				"Utrecht",
				"Noord-Holland Noord",
				"Zaanstreek-Waterland",
				"Kennemerland",
				"Amsterdam-Amstelland",
				"Gooi en Vechtstreek",
				"Haaglanden",
				"Hollands Midden",
				"Rotterdam Rijnmond",
				"Zuid-Holland Zuid",
				"Zeeland",
				"Midden- en West-Brabant",
				"Brabant Noord",
				"Brabant Zuid en Oost",
				"Limburg Noord",
				"Limburg Zuid",
				"Flevoland",
				"Niks", "KNRM", "LifeLiner"};
		/**
		 * Has six entries that line up with noGBI, so index 3 is "Politie" here and "Oproep
		 * Politie" there.
		 */
		public static final String[] discis = {"Onbekende dienst",
				"Brandweer",
				"Ambulance",
				"Politie",
				"KNRM",
				"Trauma helicopter"};
	}

	public interface classifications {
		/**
		 * Has the same length as PLI and pairs with it by index; for example, index 1 "HOGE SPOED"
		 * takes '!' and index 0 "Geen spoed" takes '.'.
		 */
		public static final char[] PLI_end = {'.',
                '!',
                '.',
                '.',
                '!'};
		public static final String[] PLI = {"Geen spoed",
                "HOGE SPOED",
                "LAGE SPOED",
                "Geen spoed",
				"Voorwaarde scheppend"};
		public static final String[] GLI = {"GRIP 0",
                "GRIP 1",
                "GRIP 2",
                "GRIP 3"};
		/**
		 * Indices 2 and 3 both hold "ETC".
		 */
		public static final String[] CLI = {"VOR",
                "VOS",
                "ETC",
                "ETC"};
		public static final String[] OLI = {"Opschaling",
                "Afschaling"};
		public static final String[] noGBI = {"Oproep",
				"Oproep brandweer",
				"Oproep ambulance",
				"Oproep Politie",
				"Oproep KNRM",
				"Oproep Trauma helicopter"};
		/**
		 * Has 28 entries, from the unknown event at index 0 to "Test 10" at index 27; Java allows
		 * the trailing comma.
		 */
		public static final String[] GBI = {"Onbekende gebeurtenis",
                "Directe inzet",
                "Voorw. scheppend",
                "Directe inzet ambulance",
				"Brandmelder",
				"Voertuigbrand",
				"Bermbrand",
				"Autobrand",
				"Grote brand",
				"Brand ruigte",
				"Binnenbrand",
				"Containerbrand",
				"Contact MKA",
				"Ongeval letsel",
				"Aanrijding letsel",
				"Ongeval",
				"Aanrijding",
				"Gezondheid",
				"Besteld vervoer",
				"Test 2",
				"Test 3",
				"Test 4",
				"Test 5",
				"Test 6",
				"Test 7",
				"Test 8",
				"Test 9",
				"Test 10",
		};
	}

	/**
	 * Kept as a plain digit string.
	 */
	public final static String SUPPORT_PHONE = "31600000000";
	public final static String WIKIPEDIA_GRIP = "https://nl.wikipedia.org/wiki/Geco%C3%B6rdineerde_Regionale_Incidentbestrijdings_Procedure";
	public final static String WIKIPEDIA_VOS = "https://nl.wikipedia.org/wiki/Vliegtuigongevalscenario";
}
