package org.llrp.ltk.generated.custom.parameters;

import org.apache.log4j.Logger;
import org.llrp.ltk.generated.parameters.Custom;
import org.llrp.ltk.types.Bit;
import org.llrp.ltk.types.BitList;
import org.llrp.ltk.types.LLRPBitList;
import org.llrp.ltk.types.UnsignedInteger;

/**
 * Custom parameter with subtype 1. Its body is vendorIdentifier, parameterSubtype, version,
 * six Bit flags in declared order,
 * then 2 reserved bits. decodeBinarySpecific() decodes the fields in exactly this sequence, so
 * reordering one list
 * without the other shifts every later flag.
 */
public class MotoGeneralCapabilities extends Custom {
	private static final Logger logger = Logger.getLogger(MotoGeneralCapabilities.class);
	public static final int PARAMETER_SUBTYPE = 1;
	// Parameter: Version type: UnsignedInteger
	protected UnsignedInteger version;
	// Parameter: CanGetGeneralParams type: Bit
	protected Bit canGetGeneralParams;
	// Parameter: CanReportPartNumber type: Bit
	protected Bit canReportPartNumber;
	// Parameter: CanReportRadioVersion type: Bit
	protected Bit canReportRadioVersion;
	// Parameter: CanSupportRadioPowerState type: Bit
	protected Bit canSupportRadioPowerState;
	// Parameter: CanSupportRadioTransmitDelay type: Bit
	protected Bit canSupportRadioTransmitDelay;
	// Parameter: CanSupportZebraTrigger type: Bit
	protected Bit canSupportZebraTrigger;
	/**
	 * The two bits are written after the last flag. decodeBinarySpecific() skips them without
	 * storing anything. If
	 * Bit.length() is 1, the six flags plus these two make eight bits.
	 */
	private BitList reserved = new BitList(2);

	/**
	 * Sets vendorIdentifier to 161 and parameterSubtype to PARAMETER_SUBTYPE. version and all six
	 * flags stay null until set.
	 */
	public MotoGeneralCapabilities() {
		super();
		vendorIdentifier = new UnsignedInteger(161);
		parameterSubtype = new UnsignedInteger(PARAMETER_SUBTYPE);
	}

	/**
	 * vendorIdentifier and parameterSubtype come from the input bits, not from the 161 and
	 * PARAMETER_SUBTYPE used by the
	 * no-argument constructor.
	 */
	public MotoGeneralCapabilities(LLRPBitList binary) {
		super();
		this.decodeBinary(binary);
	}

	/**
	 * c is encoded and then decoded with this layout, so c's bits must follow it.
	 */
	public MotoGeneralCapabilities(Custom c) {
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
	 * Every field, including each flag, must be set first. A null one is logged, then its
	 * encodeBinary call throws a NullPointerException. The append order here is the wire order.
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

		if (version == null) {
			logger.warn(" version not set");
		}
		result.append(version.encodeBinary());

		if (canGetGeneralParams == null) {
			logger.warn(" canGetGeneralParams not set");
		}
		result.append(this.canGetGeneralParams.encodeBinary());

		if (canReportPartNumber == null) {
			logger.warn(" canReportPartNumber not set");
		}
		result.append(this.canReportPartNumber.encodeBinary());

		if (canReportRadioVersion == null) {
			logger.warn(" canReportRadioVersion not set");
		}
		result.append(this.canReportRadioVersion.encodeBinary());

		if (canSupportRadioPowerState == null) {
			logger.warn(" canSupportRadioPowerState not set");
		}
		result.append(this.canSupportRadioPowerState.encodeBinary());

		if (canSupportRadioTransmitDelay == null) {
			logger.warn(" canSupportRadioTransmitDelay not set");
		}
		result.append(this.canSupportRadioTransmitDelay.encodeBinary());

		if (canSupportZebraTrigger == null) {
			logger.warn(" canSupportZebraTrigger not set");
		}
		result.append(this.canSupportZebraTrigger.encodeBinary());

		result.append(this.reserved.encodeBinary());
		return result;
	}

	/**
	 * Offsets accumulate: version starts after two UnsignedInteger lengths, and
	 * canGetGeneralParams after three. Each later flag starts one Bit.length() further, so
	 * canSupportZebraTrigger starts at three UnsignedInteger lengths plus five Bit lengths.
	 * vendorIdentifier and
	 * parameterSubtype are not checked against 161 or 1.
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

		fieldLength = UnsignedInteger.length();
		fieldStartIndex = 0 + bitCount;
		version = new UnsignedInteger(cs.subList(Integer.valueOf(fieldStartIndex),
				Integer.valueOf(fieldLength)));
		bitCount = bitCount + UnsignedInteger.length();

		fieldLength = Bit.length();
		fieldStartIndex = 0 + bitCount;
		this.canGetGeneralParams = new Bit(cs.subList(Integer
				.valueOf(fieldStartIndex), Integer.valueOf(fieldLength)));
		bitCount = bitCount + Bit.length();

		fieldLength = Bit.length();
		fieldStartIndex = 0 + bitCount;
		this.canReportPartNumber = new Bit(cs.subList(Integer.valueOf(
				fieldStartIndex), Integer.valueOf(fieldLength)));
		bitCount = bitCount + Bit.length();

		fieldLength = Bit.length();
		fieldStartIndex = 0 + bitCount;
		this.canReportRadioVersion = new Bit(cs.subList(Integer.valueOf(
				fieldStartIndex), Integer.valueOf(fieldLength)));
		bitCount = bitCount + Bit.length();

		fieldLength = Bit.length();
		fieldStartIndex = 0 + bitCount;
		this.canSupportRadioPowerState = new Bit(cs.subList(Integer.valueOf(
				fieldStartIndex), Integer.valueOf(fieldLength)));
		bitCount = bitCount + Bit.length();

		fieldLength = Bit.length();
		fieldStartIndex = 0 + bitCount;
		this.canSupportRadioTransmitDelay = new Bit(cs.subList(Integer.valueOf(
				fieldStartIndex), Integer.valueOf(fieldLength)));
		bitCount = bitCount + Bit.length();

		fieldLength = Bit.length();
		fieldStartIndex = 0 + bitCount;
		this.canSupportZebraTrigger = new Bit(cs.subList(Integer.valueOf(
				fieldStartIndex), Integer.valueOf(fieldLength)));
		bitCount = bitCount + Bit.length();

		// The reserved width is only added to bitCount, and the bits themselves are discarded.
		fieldStartIndex = 0 + bitCount;
		fieldLength = reserved.length();
		bitCount = bitCount + fieldLength;
	}

	public void setVersion(UnsignedInteger version) {
		this.version = version;
	}

	public void setCanGetGeneralParams(Bit canGetGeneralParams) {
		this.canGetGeneralParams = canGetGeneralParams;
	}

	public void setCanReportPartNumber(Bit canReportPartNumber) {
		this.canReportPartNumber = canReportPartNumber;
	}

	public void setCanReportRadioVersion(Bit canReportRadioVersion) {
		this.canReportRadioVersion = canReportRadioVersion;
	}

	public void setCanSupportRadioPowerState(Bit canSupportRadioPowerState) {
		this.canSupportRadioPowerState = canSupportRadioPowerState;
	}

	public void setCanSupportRadioTransmitDelay(
			Bit canSupportRadioTransmitDelay) {
		this.canSupportRadioTransmitDelay = canSupportRadioTransmitDelay;
	}

	public void setCanSupportZebraTrigger(Bit canSupportZebraTrigger) {
		this.canSupportZebraTrigger = canSupportZebraTrigger;
	}

	public UnsignedInteger getVersion() {
		return this.version;
	}

	public Bit getCanGetGeneralParams() {
		return this.canGetGeneralParams;
	}

	public Bit getCanReportPartNumber() {
		return this.canReportPartNumber;
	}

	public Bit getCanReportRadioVersion() {
		return this.canReportRadioVersion;
	}

	public Bit getCanSupportRadioPowerState() {
		return this.canSupportRadioPowerState;
	}

	public Bit getCanSupportRadioTransmitDelay() {
		return this.canSupportRadioTransmitDelay;
	}

	public Bit getCanSupportZebraTrigger() {
		return this.canSupportZebraTrigger;
	}

	@Override
	public String getName() {
		final String PARAM = "MotoGeneralCapabilities";
		return PARAM;
	}
}
