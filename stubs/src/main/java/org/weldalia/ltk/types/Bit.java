// Stand-in for the outside LLRP toolkit types used by 007_parameters: one bit.
package org.weldalia.ltk.types;

public class Bit {
	private final int value;

	public Bit(int value) {
		this.value = value;
	}

	public Bit(LLRPBitList bits) {
		value = (int) bits.toLong();
	}

	public static int length() {
		return 1;
	}

	public int toInteger() {
		return value;
	}

	public LLRPBitList encodeBinary() {
		return new LLRPBitList(value, 1);
	}
}
