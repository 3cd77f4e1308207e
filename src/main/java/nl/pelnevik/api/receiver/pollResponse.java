/*
 * Decodes a poll reply in which each byte holds its value plus 32. Byte 0 is a version, byte 1 a
 * count, bytes 2 to 7 are yy, mm, dd, hh, mi and ss, and bytes 8 to 14 are DII, REI, PLI, GLI,
 * CLI, OLI and GBI. From byte 15 on comes an address split at '|'. Later stages run only while
 * validated is 0, so callers read the fields only when getValidated returns 0.
 */
package nl.pelnevik.api.receiver;

import nl.pelnevik.api.util.defaultSettings;

public class pollResponse {

	/**
	 * 0 means valid, 1 a version mismatch, 2 an SPI out of range, 4 a short reply, a negative
	 * field or a bad address, and 5 a bad count.
	 */
	private byte validated = 0;
	private Long SPI;
	private int CNT;
	private int PLI;
	private int GLI;
	private int CLI;
	private int OLI;
	private int GBI;
	private int DII;
	private int REI;
	private String STR;
	private String CTY;
	private String HNT;

	public pollResponse(byte[] response) {
		// After this check or the version check, SPI stays null, so getSPI, which unboxes it, must
		// not be called.
		if (response.length < 15) validated = 4;
		else if ((response[0]-32) != defaultSettings.versionByte) validated = 1;
		else {
			DII = response[8] - 32;
			REI = response[9] - 32;
			// SPI packs two decimal digits per field, in the order yy mm dd hh mi ss DII REI; for
			// example, yy 7, mm 1, dd 2, hh 3, mi 4, ss 5, DII 6 and REI 8 give 701020304050608.
			SPI = (long) REI;
			SPI += DII * 100L;
		}
		if (validated == 0) {
			int yy = response[2] - 32;
			int mm = response[3] - 32;
			int dd = response[4] - 32;
			int hh = response[5] - 32;
			int mi = response[6] - 32;
			int ss = response[7] - 32;
			SPI = SPI + (ss * 10000L);
			SPI = SPI + (mi * 1000000L);
			SPI = SPI + (hh * 100000000L);
			SPI = SPI + (dd * 10000000000L);
			SPI = SPI + (mm * 1000000000000L);
			SPI = SPI + (yy * 100000000000000L);
			// The bounds allow yy from 6 to 99, all that the two-digit year holds.
			if (SPI < 600000000000000L || SPI > 9999999999999999L)
				validated = 2;
			// A count outside 0 to 50 overwrites code 2 with 5.
			CNT = response[1] - 32;
			if (CNT < 0 || CNT > 50)
				validated = 5;
		}

		if (validated == 0) {
			PLI = response[10] - 32;
			GLI = response[11] - 32;
			CLI = response[12] - 32;
			OLI = response[13] - 32;
			GBI = response[14] - 32;
			if (PLI < 0 || GBI < 0 || DII < 0)
				validated = 4;
		}

		if (validated == 0) {
			String[] addresArray = splitAddress(response, 15, (response.length - 15));
			if (addresArray.length < 3 || addresArray[2] == null) {
				validated = 4;
			} else {
				STR = addresArray[0];
				CTY = addresArray[1];
				HNT = addresArray[2];
				// A hint spelled as the text null is stored as empty.
				if (HNT.equals("null"))
					HNT = "";
			}
		}
	}

	/**
	 * Splits at '|' into at most three parts, and later delimiters stay in the third part, so
	 * a|B|c|d gives a, B and c|d. With fewer than two delimiters the third entry stays null, which
	 * the constructor rejects. Each byte becomes one char by a plain cast.
	 */
	static String[] splitAddress(byte[] byteArray, int startPos, int len) {
		char Delim = '|';
		String[] output = new String[3]; // 3 items STR,CTY,HNT
		StringBuilder blder = new StringBuilder();
		char character;
		int count = 0;

		for (int iter = startPos; iter < (startPos + len); iter++) {
			character = (char) byteArray[iter];
			if (character != Delim || count >= output.length - 1)
				blder.append(character);
			else {
				output[count] = blder.toString();
				count++;
				blder.setLength(0);
			}
		}
		output[count] = blder.toString();
		return output;
	}

	public byte getValidated() {
		return validated;
	}

	public long getSPI() {
		return SPI;
	}

	public String getCTY() {
		return CTY;
	}

	public String getSTR() {
		return STR;
	}

	public String getHNT() {
		return HNT;
	}

	public int getCNT() {
		return CNT;
	}

	public int getREI() {
		return REI;
	}

	public int getDII() {
		return DII;
	}

	public int getGBI() {
		return GBI;
	}

	public int getPLI() {
		return PLI;
	}

	public int getGLI() {
		return GLI;
	}

	public int getCLI() {
		return CLI;
	}

	public int getOLI() {
		return OLI;
	}

}
