// Stand-in for the outside LLRP toolkit types used by 007_parameters: an unsigned 8-bit number.
package org.weldalia.ltk.types;

public class UnsignedByte extends UnsignedNumber {
	public UnsignedByte(int value) {
		super(value, 8);
	}

	public UnsignedByte(LLRPBitList bits) {
		super(bits.toLong(), 8);
	}

	public static int length() {
		return 8;
	}
}
