// Stand-in for the outside LLRP toolkit types used by 007_parameters: a 16-bit count, then that many 16-bit values.
package org.weldalia.ltk.types;

public class UnsignedShortArray_HEX {
	private final int[] values;

	public UnsignedShortArray_HEX(int... values) {
		this.values = values;
	}

	public UnsignedShortArray_HEX(LLRPBitList bits) {
		values = new int[(int) bits.subList(0, 16).toLong()];
		for (int i = 0; i < values.length; i++) {
			values[i] = (int) bits.subList(16 + 16 * i, 16).toLong();
		}
	}

	public int[] toIntArray() {
		return values;
	}

	public LLRPBitList encodeBinary() {
		LLRPBitList result = new LLRPBitList(values.length, 16);
		for (int value : values) {
			result.append(new LLRPBitList(value, 16));
		}
		return result;
	}
}
