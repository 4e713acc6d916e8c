/*
 * Encodes and decodes a custom parameter carrying a single requestedData enumeration value after
 * vendorIdentifier and parameterSubtype. There are two ways to get an instance: the no-argument
 * constructor presets 161 and 50 and leaves requestedData for the setter, while the LLRPBitList
 * and Custom constructors take every field from decoded bits. Encoding and decoding visit the same
 * three fields in the same order, so a layout change must touch both methods.
 */
package org.llrp.ltk.generated.custom.parameters;

import org.apache.log4j.Logger;
import org.llrp.ltk.generated.custom.enumerations.MotoGeneralRequestCapabilitiesRequestedData;
import org.llrp.ltk.generated.parameters.Custom;
import org.llrp.ltk.types.LLRPBitList;
import org.llrp.ltk.types.UnsignedInteger;

/**
 * Custom parameter with subtype 50. Its body is vendorIdentifier, parameterSubtype, then
 * requestedData, with nothing after it.
 */
public class MotoGeneralRequestCapabilities extends Custom {
	private static final Logger logger = Logger.getLogger(MotoGeneralRequestCapabilities.class);
	/**
	 * Only the no-argument constructor writes this. Decoding leaves parameterSubtype as whatever
	 * the input carries.
	 */
	public static final int PARAMETER_SUBTYPE = 50;
	// Parameter: RequestedData type: MotoGeneralRequestCapabilitiesRequestedData
	protected MotoGeneralRequestCapabilitiesRequestedData requestedData;

	/**
	 * Sets vendorIdentifier to 161 and parameterSubtype to PARAMETER_SUBTYPE. requestedData stays
	 * null until set.
	 */
	public MotoGeneralRequestCapabilities() {
		super();
		vendorIdentifier = new UnsignedInteger(161);
		parameterSubtype = new UnsignedInteger(PARAMETER_SUBTYPE);
	}

	public MotoGeneralRequestCapabilities(LLRPBitList binary) {
		super();
		this.decodeBinary(binary);
	}

	/**
	 * Reads c back through its own encodeBinary() output, so the fields here are the ones that
	 * encoding produces rather than shared references.
	 */
	public MotoGeneralRequestCapabilities(Custom c) {
		super();
		this.decodeBinary(c.encodeBinary());
	}

	/**
	 * Fixed at 0 and independent of any instance.
	 */
	public static Integer length() {
		int length = 0;
		return length;
	}

	@Override
	public LLRPBitList encodeBinarySpecific() {
		// Collects the fields in wire order: vendorIdentifier, parameterSubtype, then
		// requestedData.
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
	 * MotoGeneralRequestCapabilitiesRequestedData.length() bits. vendorIdentifier and
	 * parameterSubtype are not checked against
	 * 161 or 50.
	 */
	@Override
	protected void decodeBinarySpecific(LLRPBitList cs) {
		// bitCount tracks the bits consumed so far, and each slice starts there.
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

		fieldLength = MotoGeneralRequestCapabilitiesRequestedData.length();
		fieldStartIndex = 0 + bitCount;
		this.requestedData = new MotoGeneralRequestCapabilitiesRequestedData(cs
				.subList(Integer.valueOf(fieldStartIndex), Integer
						.valueOf(fieldLength)));
		bitCount = bitCount + MotoGeneralRequestCapabilitiesRequestedData.length();
	}

	/**
	 * Keeps the given reference, without validating it, for the next encodeBinarySpecific() call.
	 */
	public void setRequestedData(
			MotoGeneralRequestCapabilitiesRequestedData requestedData) {
		this.requestedData = requestedData;
	}

	public MotoGeneralRequestCapabilitiesRequestedData getRequestedData() {
		return this.requestedData;
	}

	@Override
	public String getName() {
		final String PARAM = "MotoGeneralRequestCapabilities";
		return PARAM;
	}
}
