// Stand-in for the outside LLRP toolkit types used by 007_parameters: one bit.
package org.weldalia.ltk.types;

public class Bit extends UnsignedNumber {
	public Bit(int value) {
		super(value, 1);
	}

	public Bit(LLRPBitList bits) {
		super(bits.toLong(), 1);
	}

	public static int length() {
		return 1;
	}
}
