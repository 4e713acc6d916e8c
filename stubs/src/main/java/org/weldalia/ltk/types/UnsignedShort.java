// Stand-in for the outside LLRP toolkit types used by 007_parameters: an unsigned 16-bit number.
package org.weldalia.ltk.types;

public class UnsignedShort extends UnsignedNumber {
	public UnsignedShort(int value) {
		super(value, 16);
	}

	public UnsignedShort(LLRPBitList bits) {
		super(bits.toLong(), 16);
	}

	public static int length() {
		return 16;
	}
}
