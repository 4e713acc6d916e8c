// Stand-in for the outside LLRP toolkit types used by 007_parameters: an unsigned 32-bit number.
package org.weldalia.ltk.types;

public class UnsignedInteger {
	private final long value;

	public UnsignedInteger(int value) {
		this.value = value & 0xFFFFFFFFL;
	}

	public UnsignedInteger(LLRPBitList bits) {
		value = bits.toLong();
	}

	public static int length() {
		return 32;
	}

	public long toLong() {
		return value;
	}

	public LLRPBitList encodeBinary() {
		return new LLRPBitList(value, 32);
	}
}
