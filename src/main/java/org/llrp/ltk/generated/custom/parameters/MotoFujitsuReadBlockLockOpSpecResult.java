/*
 * Encodes and decodes a custom parameter that carries a result value, an OpSpec ID and a
 * variable-length array of 16-bit block lock values. An object is either built empty, with
 * vendorIdentifier 161 and subtype 472 preset and the payload filled through the setters, or
 * filled entirely by decoding a bit list or another Custom's encoded bits. Decoding walks a
 * running bit offset field by field, and the array's width is read from the count at its own
 * start.
 */
package org.llrp.ltk.generated.custom.parameters;

import org.apache.log4j.Logger;
import org.llrp.ltk.generated.custom.enumerations.MotoFujitsuOpSpecResultType;
import org.llrp.ltk.generated.parameters.Custom;
import org.llrp.ltk.types.LLRPBitList;
import org.llrp.ltk.types.UnsignedInteger;
import org.llrp.ltk.types.UnsignedShort;
import org.llrp.ltk.types.UnsignedShortArray_HEX;

/**
 * Custom parameter with subtype 472. Its body is vendorIdentifier, parameterSubtype, result,
 * opSpecId, then blockLockStatus,
 * with no reserved bits. decodeBinarySpecific() reads the fields back in this order.
 */
public class MotoFujitsuReadBlockLockOpSpecResult extends Custom {
	/**
	 * Used only to warn about fields that are still null when encoding.
	 */
	private static final Logger logger = Logger.getLogger(MotoFujitsuReadBlockLockOpSpecResult.class);
	/**
	 * Only the no-argument constructor writes this into parameterSubtype. Decoded objects keep
	 * whatever subtype their input bits hold.
	 */
	public static final int PARAMETER_SUBTYPE = 472;
	// Parameter: Result type: MotoFujitsuOpSpecResultType
	protected MotoFujitsuOpSpecResultType result;
	// Parameter: OpSpecID type: UnsignedShort
	protected UnsignedShort opSpecId;
	// Parameter: BlockLockStatus type: UnsignedShortArray_HEX
	protected UnsignedShortArray_HEX blockLockStatus;

	/**
	 * Sets vendorIdentifier to 161 and parameterSubtype to PARAMETER_SUBTYPE. The three payload
	 * fields stay null until set.
	 */
	public MotoFujitsuReadBlockLockOpSpecResult() {
		super();
		vendorIdentifier = new UnsignedInteger(161);
		parameterSubtype = new UnsignedInteger(PARAMETER_SUBTYPE);
	}

	public MotoFujitsuReadBlockLockOpSpecResult(LLRPBitList binary) {
		super();
		this.decodeBinary(binary);
	}

	/**
	 * Goes through c's encoded bits and decodeBinary rather than copying c's fields, so this
	 * object takes the fields that c's encoding carries.
	 */
	public MotoFujitsuReadBlockLockOpSpecResult(Custom c) {
		super();
		this.decodeBinary(c.encodeBinary());
	}

	/**
	 * Returns 0 whatever an instance holds. The array makes the real body width vary from one
	 * object to the next.
	 */
	public static Integer length() {
		int length = 0;
		return length;
	}

	@Override
	public LLRPBitList encodeBinarySpecific() {
		// This local shadows the result field, which is why the field is always written as
		// this.result below.
		LLRPBitList result = new LLRPBitList();

		if (vendorIdentifier == null) {
			logger.warn(" vendorIdentifier not set");
		}
		result.append(vendorIdentifier.encodeBinary());

		if (parameterSubtype == null) {
			logger.warn(" parameterSubtype not set");
		}
		result.append(parameterSubtype.encodeBinary());

		if (this.result == null) {
			logger.warn(" result not set");
		}
		// The result value goes between parameterSubtype and opSpecId, the same place
		// decodeBinarySpecific() reads it from.
		result.append(this.result.encodeBinary());

		if (opSpecId == null) {
			logger.warn(" opSpecID not set");
		}
		result.append(this.opSpecId.encodeBinary());

		if (blockLockStatus == null) {
			logger.warn(" blockLockStatus not set");
		}
		result.append(this.blockLockStatus.encodeBinary());
		return result;
	}

	/**
	 * vendorIdentifier and parameterSubtype are taken from the input unchecked. result starts
	 * after two UnsignedInteger lengths,
	 * and opSpecId follows one MotoFujitsuOpSpecResultType length later.
	 */
	@Override
	protected void decodeBinarySpecific(LLRPBitList cs) {
		// bitCount is the running offset into cs. Each step slices at bitCount and then adds that
		// slice's width.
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

		fieldLength = MotoFujitsuOpSpecResultType.length();
		fieldStartIndex = 0 + bitCount;
		this.result = new MotoFujitsuOpSpecResultType(cs
				.subList(Integer.valueOf(fieldStartIndex), Integer
						.valueOf(fieldLength)));
		bitCount = bitCount + MotoFujitsuOpSpecResultType.length();

		fieldLength = UnsignedShort.length();
		fieldStartIndex = 0 + bitCount;
		this.opSpecId = new UnsignedShort(cs.subList(Integer
				.valueOf(fieldStartIndex), Integer.valueOf(fieldLength)));
		bitCount = bitCount + UnsignedShort.length();

		// The width is the 16-bit count in front plus that many 16-bit values.
		fieldLength = UnsignedShort.length() * (1 + new UnsignedShort(cs.subList(
				Integer.valueOf(bitCount), Integer.valueOf(UnsignedShort.length()))).toInteger());
		// The slice starts at the count itself, so UnsignedShortArray_HEX gets the count prefix
		// and its values together. With a count of 3 the slice spans 1 + 3 = 4 UnsignedShort
		// lengths.
		fieldStartIndex = 0 + bitCount;
		this.blockLockStatus = new UnsignedShortArray_HEX(cs.subList(
				Integer.valueOf(fieldStartIndex), Integer
						.valueOf(fieldLength)));
		// bitCount now points just past the last array value, which is the end of the body this
		// method reads.
		bitCount = bitCount + fieldLength;
	}

	/**
	 * Each setter stores the reference as given, without validating or re-encoding it.
	 */
	public void setResult(MotoFujitsuOpSpecResultType result) {
		this.result = result;
	}

	public void setOpSpecID(UnsignedShort opSpecID) {
		this.opSpecId = opSpecID;
	}

	public void setBlockLockStatus(
			UnsignedShortArray_HEX blockLockStatus) {
		this.blockLockStatus = blockLockStatus;
	}

	/**
	 * Each getter returns the current field, which is null on a no-argument instance until its
	 * setter is called.
	 */
	public MotoFujitsuOpSpecResultType getResult() {
		return this.result;
	}

	public UnsignedShort getOpSpecID() {
		return this.opSpecId;
	}

	public UnsignedShortArray_HEX getBlockLockStatus() {
		return this.blockLockStatus;
	}

	@Override
	public String getName() {
		final String PARAM = "MotoFujitsuReadBlockLockOpSpecResult";
		return PARAM;
	}
}
