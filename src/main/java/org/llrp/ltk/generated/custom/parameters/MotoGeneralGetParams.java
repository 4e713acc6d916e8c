/*
 * Encodes and decodes a custom parameter whose only payload is one requestedData enumeration
 * value, placed after vendorIdentifier and parameterSubtype. An object is either built empty, with
 * 161 and 51 preset and requestedData supplied through the setter, or filled entirely by decoding
 * bits. encodeBinarySpecific() appends the three fields in the order decodeBinarySpecific() reads
 * them back, so both must change together.
 */
package org.llrp.ltk.generated.custom.parameters;

import org.apache.log4j.Logger;
import org.llrp.ltk.generated.custom.enumerations.MotoGeneralGetParamsRequestedData;
import org.llrp.ltk.generated.parameters.Custom;
import org.llrp.ltk.types.LLRPBitList;
import org.llrp.ltk.types.UnsignedInteger;

/**
 * Custom parameter with subtype 51. Its body is vendorIdentifier, parameterSubtype, then
 * requestedData, with nothing after it.
 */
public class MotoGeneralGetParams extends Custom {
	private static final Logger logger = Logger.getLogger(MotoGeneralGetParams.class);
	/**
	 * Only the no-argument constructor uses this. A decoded object keeps the subtype from its
	 * bits, even when that subtype is not 51.
	 */
	public static final int PARAMETER_SUBTYPE = 51;
	// Parameter: RequestedData type: MotoGeneralGetParamsRequestedData
	protected MotoGeneralGetParamsRequestedData requestedData;

	/**
	 * Sets vendorIdentifier to 161 and parameterSubtype to PARAMETER_SUBTYPE. requestedData stays
	 * null until set.
	 */
	public MotoGeneralGetParams() {
		super();
		vendorIdentifier = new UnsignedInteger(161);
		parameterSubtype = new UnsignedInteger(PARAMETER_SUBTYPE);
	}

	public MotoGeneralGetParams(LLRPBitList binary) {
		super();
		this.decodeBinary(binary);
	}

	/**
	 * Builds the object from c's encoded bits via decodeBinary, not by copying c's fields.
	 */
	public MotoGeneralGetParams(Custom c) {
		super();
		this.decodeBinary(c.encodeBinary());
	}

	/**
	 * Returns 0 whatever the object holds.
	 */
	public static Integer length() {
		int length = 0;
		return length;
	}

	@Override
	public LLRPBitList encodeBinarySpecific() {
		LLRPBitList result = new LLRPBitList();

		if (vendorIdentifier == null) {
			logger.warn(" vendorIdentifier not set");
		}
		result.append(vendorIdentifier.encodeBinary());

		if (parameterSubtype == null) {
			logger.warn(" parameterSubtype not set");
		}
		result.append(parameterSubtype.encodeBinary());

		if (requestedData == null) {
			logger.warn(" requestedData not set");
		}
		result.append(requestedData.encodeBinary());

		return result;
	}

	/**
	 * requestedData starts after two UnsignedInteger lengths and spans
	 * MotoGeneralGetParamsRequestedData.length() bits. vendorIdentifier and parameterSubtype are
	 * not checked against 161 or 51.
	 */
	@Override
	protected void decodeBinarySpecific(LLRPBitList cs) {
		// Offsets build up from 0. Each field is sliced at bitCount, and then its width is added.
		int bitCount = 0;

		int fieldLength = UnsignedInteger.length();
		int fieldStartIndex = 0 + bitCount;
		vendorIdentifier = new UnsignedInteger(cs.subList(
				Integer.valueOf(fieldStartIndex), Integer
						.valueOf(fieldLength)));
		bitCount = bitCount + UnsignedInteger.length();

		fieldLength = UnsignedInteger.length();
		fieldStartIndex = 0 + bitCount;
		parameterSubtype = new UnsignedInteger(cs.subList(
				Integer.valueOf(fieldStartIndex), Integer
						.valueOf(fieldLength)));
		bitCount = bitCount + UnsignedInteger.length();

		fieldLength = MotoGeneralGetParamsRequestedData.length();
		fieldStartIndex = 0 + bitCount;
		this.requestedData = new MotoGeneralGetParamsRequestedData(cs.subList(
				Integer.valueOf(fieldStartIndex), Integer
						.valueOf(fieldLength)));
		bitCount = bitCount + MotoGeneralGetParamsRequestedData.length();
	}

	/**
	 * Stores the reference as given. encodeBinarySpecific() later appends it after the two header
	 * fields.
	 */
	public void setRequestedData(
			MotoGeneralGetParamsRequestedData requestedData) {
		this.requestedData = requestedData;
	}

	public MotoGeneralGetParamsRequestedData getRequestedData() {
		return this.requestedData;
	}

	@Override
	public String getName() {
		final String PARAM = "MotoGeneralGetParams";
		return PARAM;
	}
}
