// Stand-in for the outside LLRP toolkit types used by 007_parameters: an unsigned 16-bit number.
package org.weldalia.ltk.types;

public class UnsignedShort {
	private final int value;

	public UnsignedShort(int value) {
		this.value = value;
	}

	public UnsignedShort(LLRPBitList bits) {
		value = (int) bits.toLong();
	}

	public static int length() {
		return 16;
	}

	public int toInteger() {
		return value;
	}

	public LLRPBitList encodeBinary() {
		return new LLRPBitList(value, 16);
	}
}
