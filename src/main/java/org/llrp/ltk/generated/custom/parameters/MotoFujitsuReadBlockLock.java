package org.llrp.ltk.generated.custom.parameters;

import org.apache.log4j.Logger;
import org.llrp.ltk.generated.parameters.Custom;
import org.llrp.ltk.types.BitList;
import org.llrp.ltk.types.LLRPBitList;
import org.llrp.ltk.types.UnsignedByte;
import org.llrp.ltk.types.UnsignedInteger;
import org.llrp.ltk.types.UnsignedShort;

/**
 * Custom parameter with subtype 471. Its body is vendorIdentifier, parameterSubtype, opSpecId,
 * blockGroupPointer, then 32
 * reserved bits. decodeBinarySpecific() reads these back in the same order, so both lists must
 * change together.
 */
public class MotoFujitsuReadBlockLock extends Custom {
	private static final Logger logger = Logger.getLogger(MotoFujitsuReadBlockLock.class);
	public static final int PARAMETER_SUBTYPE = 471;
	// Parameter: OpSpecID type: UnsignedShort
	protected UnsignedShort opSpecId;
	// Parameter: BlockGroupPointer type: UnsignedByte
	protected UnsignedByte blockGroupPointer;
	/**
	 * All 32 bits are written on encode. decodeBinarySpecific() only steps past them and never
	 * reads them into this
	 * field.
	 */
	private BitList reserved = new BitList(32);

	/**
	 * Sets vendorIdentifier to 161 and parameterSubtype to PARAMETER_SUBTYPE. opSpecId and
	 * blockGroupPointer stay null until
	 * their setters are called.
	 */
	public MotoFujitsuReadBlockLock() {
		super();
		vendorIdentifier = new UnsignedInteger(161);
		parameterSubtype = new UnsignedInteger(PARAMETER_SUBTYPE);
	}

	/**
	 * Fields come from the bits as they are, so vendorIdentifier and parameterSubtype hold
	 * whatever the input carries.
	 */
	public MotoFujitsuReadBlockLock(LLRPBitList binary) {
		super();
		this.decodeBinary(binary);
	}

	public MotoFujitsuReadBlockLock(Custom c) {
		super();
		this.decodeBinary(c.encodeBinary());
	}

	/**
	 * Always 0, whatever fields are set.
	 */
	public static Integer length() {
		int length = 0;
		return length;
	}

	/**
	 * Every field must be set first. A null one is logged, then its encodeBinary call throws a
	 * NullPointerException.
	 */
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

		if (opSpecId == null) {
			logger.warn(" opSpecID not set");
		}
		result.append(opSpecId.encodeBinary());

		if (blockGroupPointer == null) {
			logger.warn(" blockGroupPointer not set");
		}
		result.append(blockGroupPointer.encodeBinary());

		result.append(this.reserved.encodeBinary());
		return result;
	}

	/**
	 * Offsets accumulate: parameterSubtype starts one UnsignedInteger length in, opSpecId after two,
	 * blockGroupPointer after two plus one UnsignedShort length. The decoded vendorIdentifier and
	 * parameterSubtype are not
	 * compared with 161 or 471.
	 */
	@Override
	protected void decodeBinarySpecific(LLRPBitList cs) {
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

		fieldLength = UnsignedShort.length();
		fieldStartIndex = 0 + bitCount;
		opSpecId = new UnsignedShort(cs.subList(Integer
				.valueOf(fieldStartIndex), Integer.valueOf(fieldLength)));
		bitCount = bitCount + UnsignedShort.length();

		fieldLength = UnsignedByte.length();
		fieldStartIndex = 0 + bitCount;
		this.blockGroupPointer = new UnsignedByte(cs.subList(Integer
				.valueOf(fieldStartIndex), Integer.valueOf(fieldLength)));
		bitCount = bitCount + UnsignedByte.length();

		fieldStartIndex = 0 + bitCount;
		fieldLength = reserved.length();
		bitCount = bitCount + fieldLength;
	}

	public void setOpSpecID(UnsignedShort opSpecID) {
		this.opSpecId = opSpecID;
	}

	public void setBlockGroupPointer(UnsignedByte blockGroupPointer) {
		this.blockGroupPointer = blockGroupPointer;
	}

	public UnsignedShort getOpSpecID() {
		return this.opSpecId;
	}

	public UnsignedByte getBlockGroupPointer() {
		return this.blockGroupPointer;
	}

	@Override
	public String getName() {
		final String PARAM = "MotoFujitsuReadBlockLock";
		return PARAM;
	}
}
