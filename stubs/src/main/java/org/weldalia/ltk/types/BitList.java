// Stand-in for the outside LLRP toolkit types used by 007_parameters: n reserved bits, written as zeros.
package org.weldalia.ltk.types;

public class BitList {
	private final int length;

	public BitList(int length) {
		this.length = length;
	}

	public int length() {
		return length;
	}

	public LLRPBitList encodeBinary() {
		return new LLRPBitList(0, length);
	}
}
