// Stand-in for the IntyBitty library, which no package registry serves: a small working
// replacement with only what P2000Filter calls. Written from its callers.
package nl.marcsollie.intybitty;

import java.io.Serializable;

/**
 * An int used as a row of bits, bit 0 the lowest.
 */
public class IntyBitty implements Serializable {

	private int value;

	public IntyBitty(int integer) {
		value = integer;
	}

	/**
	 * Bit i is set when bits[i] is true; entries at or past size are ignored.
	 */
	public IntyBitty(boolean[] bits, int size) {
		for (int i = 0; i < bits.length && i < size && i < 32; i++) {
			setBit(i, bits[i]);
		}
	}

	public boolean getBit(int index) {
		return ((value >>> index) & 1) == 1;
	}

	public void setBit(int index, boolean on) {
		if (on) value |= (1 << index);
		else value &= ~(1 << index);
	}

	public int getInt() {
		return value;
	}
}
