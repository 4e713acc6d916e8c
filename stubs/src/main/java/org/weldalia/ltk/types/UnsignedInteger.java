// Stand-in for the outside LLRP toolkit types used by 007_parameters: an unsigned 32-bit number.
package org.weldalia.ltk.types;

public class UnsignedInteger extends UnsignedNumber {
	public UnsignedInteger(int value) {
		super(value, 32);
	}

	public UnsignedInteger(LLRPBitList bits) {
		super(bits.toLong(), 32);
	}

	public static int length() {
		return 32;
	}
}
