/*
 * Checks how pollResponse reads a poll reply. `packet` builds a reply byte by byte in that layout,
 * and the tests read back the validation code, SPI, count and the three address parts.
 */
package nl.pelnevik.api.receiver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class PollResponseTest {

	/** version, CNT, yy mm dd hh mi ss DII REI PLI GLI CLI OLI GBI, each + 32, then the address. */
	static byte[] packet(int version, int count, int year, String address) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Fifteen values: version, count, then the 13 header fields. Each is written plus 32, so a
		// version of 1 goes out as byte 33.
		int[] values = {version, count, year, 12, 17, 10, 30, 45, 1, 9, 1, 0, 0, 0, 10};
		for (int value : values) out.write(value + 32);
		for (char c : address.toCharArray()) out.write(c);
		return out.toByteArray();
	}

	@Test
	public void validationCodes() {
		pollResponse ok = new pollResponse(packet(1, 2, 26, "Oudegracht|Utrecht|112"));
		assertEquals(0, ok.getValidated());
		// The SPI joins the first eight header values as two-digit groups (26 12 17 10 30 45 01
		// 09), which gives 2612171030450109.
		assertEquals(2612171030450109L, ok.getSPI());
		assertEquals(2, ok.getCNT());

		// Bytes 33 33 58 decode as version 1, count 1 and a single header field with no address.
		// The tests expect 4 here and for a two-part address, 1 for version 2, 2 for year 5, and 5
		// for a count of 51.
		assertEquals(4, new pollResponse(new byte[] {33, 33, 58}).getValidated());
		assertEquals(1, new pollResponse(packet(2, 1, 26, "a|b|c")).getValidated());
		assertEquals(2, new pollResponse(packet(1, 1, 5, "a|b|c")).getValidated());
		assertEquals(5, new pollResponse(packet(1, 51, 26, "a|b|c")).getValidated());
		assertEquals(4, new pollResponse(packet(1, 1, 26, "Oudegracht|Utrecht")).getValidated());
	}

	@Test
	public void addressSplit() {
		pollResponse noNumber = new pollResponse(packet(1, 1, 26, "Slotlaan|Zeist|null"));
		assertEquals("Slotlaan", noNumber.getSTR());
		assertEquals("Zeist", noNumber.getCTY());
		// The literal text null as house number comes back empty.
		assertEquals("", noNumber.getHNT());

		byte[] bytes = "A|B|C|D".getBytes();
		// Only the first two bars split, so a fourth part stays joined to the third.
		assertArrayEquals(new String[] {"A", "B", "C|D"}, pollResponse.splitAddress(bytes, 0, bytes.length));
	}
}
