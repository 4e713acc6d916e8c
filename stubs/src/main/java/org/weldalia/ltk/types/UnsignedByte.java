// Stand-in for the outside LLRP toolkit types used by 007_parameters: an unsigned 8-bit number.
package org.weldalia.ltk.types;

public class UnsignedByte {
	private final int value;

	public UnsignedByte(int value) {
		this.value = value;
	}

	public UnsignedByte(LLRPBitList bits) {
		value = (int) bits.toLong();
	}

	public static int length() {
		return 8;
	}

	public int toInteger() {
		return value;
	}

	public LLRPBitList encodeBinary() {
		return new LLRPBitList(value, 8);
	}
}
