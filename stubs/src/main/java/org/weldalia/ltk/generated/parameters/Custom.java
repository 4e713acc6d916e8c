// Stand-in for the outside LLRP toolkit types used by 007_parameters: the base of an LLRP custom parameter.
package org.weldalia.ltk.generated.parameters;

import org.weldalia.ltk.types.LLRPBitList;
import org.weldalia.ltk.types.UnsignedInteger;

/**
 * A TLV: 6 reserved bits, type 1023 in 10 bits, a 16-bit length in bytes that counts the 4-byte
 * header, then the body of encodeBinarySpecific(), which holds d and e itself.
 */
public abstract class Custom {
	private static final int TYPE = 1023;
	/** Vendor identifier. */
	protected UnsignedInteger d;
	/** Parameter subtype. */
	protected UnsignedInteger e;

	public LLRPBitList encodeBinary() {
		LLRPBitList body = encodeBinarySpecific();
		LLRPBitList result = new LLRPBitList(TYPE, 16);
		result.append(new LLRPBitList(4 + body.length() / 8, 16));
		result.append(body);
		return result;
	}

	/** Refuses another type or a length that is not the bit count; hands the body to a(). */
	public void decodeBinary(LLRPBitList binary) {
		if (binary.subList(6, 10).toLong() != TYPE || binary.subList(16, 16).toLong() * 8 != binary.length()) {
			throw new IllegalArgumentException("not a custom parameter of " + binary.length() + " bits");
		}
		a(binary.subList(32, binary.length() - 32));
	}

	public abstract LLRPBitList encodeBinarySpecific();

	/** Decodes the body, d and e included. */
	protected abstract void a(LLRPBitList body);

	public abstract String getName();
}
