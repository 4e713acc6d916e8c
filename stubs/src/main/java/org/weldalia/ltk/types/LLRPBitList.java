// Stand-in for the outside LLRP toolkit types used by 007_parameters: a list of bits, most significant first.
package org.weldalia.ltk.types;

public class LLRPBitList {
	private final StringBuilder bits = new StringBuilder();

	public LLRPBitList() {
	}

	/** The lowest width bits of value. */
	public LLRPBitList(long value, int width) {
		for (int i = width - 1; i >= 0; i--) {
			bits.append(value >>> i & 1);
		}
	}

	public void append(LLRPBitList other) {
		bits.append(other.bits);
	}

	/** length bits from start; throws IndexOutOfBoundsException past the end. */
	public LLRPBitList subList(Integer start, Integer length) {
		LLRPBitList result = new LLRPBitList();
		result.bits.append(bits, start, start + length);
		return result;
	}

	public int length() {
		return bits.length();
	}

	/** The bits read as an unsigned number. */
	public long toLong() {
		return Long.parseLong(bits.toString(), 2);
	}
}
