// Stand-in for the outside LLRP toolkit types used by 007_parameters: the common part of the fixed-width unsigned numbers.
package org.weldalia.ltk.types;

abstract class UnsignedNumber {
	private final long value;
	private final int width;

	UnsignedNumber(long value, int width) {
		this.value = value & ((1L << width) - 1);
		this.width = width;
	}

	public int toInteger() {
		return (int) value;
	}

	public long toLong() {
		return value;
	}

	public LLRPBitList encodeBinary() {
		return new LLRPBitList(value, width);
	}
}
