package org.llrp.ltk.generated.custom.parameters;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.InvocationTargetException;
import org.junit.Test;
import org.llrp.ltk.generated.custom.enumerations.MotoFujitsuOpSpecResultType;
import org.llrp.ltk.generated.custom.enumerations.MotoGeneralGetParamsRequestedData;
import org.llrp.ltk.generated.custom.enumerations.MotoGeneralRequestCapabilitiesRequestedData;
import org.llrp.ltk.generated.parameters.Custom;
import org.llrp.ltk.types.Bit;
import org.llrp.ltk.types.LLRPBitList;
import org.llrp.ltk.types.UnsignedByte;
import org.llrp.ltk.types.UnsignedInteger;
import org.llrp.ltk.types.UnsignedShort;
import org.llrp.ltk.types.UnsignedShortArray_HEX;

public class CustomParametersTest {
	/** Per parameter of built(): subtype, length in bytes, field values as fields() gives them. */
	private static final Object[][] EXPECTED = {{50, 13, "2"}, {51, 13, "3"}, {1, 17, "2147483649 101101"},
			{471, 19, "48879 165"}, {472, 21, "1 48879 1234 ffff"}};

	private static Custom[] built() {
		MotoGeneralRequestCapabilities requestCapabilities = new MotoGeneralRequestCapabilities();
		requestCapabilities.setRequestedData(new MotoGeneralRequestCapabilitiesRequestedData(2));
		MotoGeneralGetParams getParams = new MotoGeneralGetParams();
		getParams.setRequestedData(new MotoGeneralGetParamsRequestedData(3));
		MotoGeneralCapabilities capabilities = new MotoGeneralCapabilities();
		capabilities.setVersion(new UnsignedInteger(0x80000001L));
		capabilities.setCanGetGeneralParams(new Bit(1));
		capabilities.setCanReportPartNumber(new Bit(0));
		capabilities.setCanReportRadioVersion(new Bit(1));
		capabilities.setCanSupportRadioPowerState(new Bit(1));
		capabilities.setCanSupportRadioTransmitDelay(new Bit(0));
		capabilities.setCanSupportZebraTrigger(new Bit(1));
		MotoFujitsuReadBlockLock readBlockLock = new MotoFujitsuReadBlockLock();
		readBlockLock.setOpSpecID(new UnsignedShort(0xBEEF));
		readBlockLock.setBlockGroupPointer(new UnsignedByte(0xA5));
		MotoFujitsuReadBlockLockOpSpecResult result = new MotoFujitsuReadBlockLockOpSpecResult();
		result.setResult(new MotoFujitsuOpSpecResultType(1));
		result.setOpSpecID(new UnsignedShort(0xBEEF));
		result.setBlockLockStatus(new UnsignedShortArray_HEX(new short[] {0x1234, (short) 0xFFFF}));
		return new Custom[] {requestCapabilities, getParams, capabilities, readBlockLock, result};
	}

	private static String fields(Custom p) {
		if (p instanceof MotoGeneralRequestCapabilities c) return "" + c.getRequestedData().toInteger();
		if (p instanceof MotoGeneralGetParams c) return "" + c.getRequestedData().toInteger();
		if (p instanceof MotoGeneralCapabilities c) {
			return c.getVersion().toLong() + " " + c.getCanGetGeneralParams().toInteger()
					+ c.getCanReportPartNumber().toInteger() + c.getCanReportRadioVersion().toInteger()
					+ c.getCanSupportRadioPowerState().toInteger() + c.getCanSupportRadioTransmitDelay().toInteger()
					+ c.getCanSupportZebraTrigger().toInteger();
		}
		if (p instanceof MotoFujitsuReadBlockLock c) {
			return c.getOpSpecID().toInteger() + " " + c.getBlockGroupPointer().toInteger();
		}
		MotoFujitsuReadBlockLockOpSpecResult c = (MotoFujitsuReadBlockLockOpSpecResult) p;
		return c.getResult().toInteger() + " " + c.getOpSpecID().toInteger() + " "
				+ c.getBlockLockStatus();
	}

	/** A new parameter of type's class, made by its constructor that takes from (an LLRPBitList or a Custom). */
	private static Custom decode(Custom type, Object from) throws Throwable {
		try {
			return type.getClass().getConstructor(from instanceof Custom ? Custom.class : LLRPBitList.class)
					.newInstance(from);
		} catch (InvocationTargetException x) {
			throw x.getCause();
		}
	}

	/** The result's blockLockStatus holds two values, so its width must come from its count; each names itself. */
	@Test
	public void eachEncodesToACustomTlvAndDecodesBack() throws Throwable {
		Custom[] built = built();
		for (int i = 0; i < built.length; i++) {
			LLRPBitList bits = built[i].encodeBinary();
			assertEquals(1023, new UnsignedShort(bits.subList(0, 16)).toInteger().intValue());
			assertEquals(EXPECTED[i][1], new UnsignedShort(bits.subList(16, 16)).toInteger());
			assertEquals((int) EXPECTED[i][1] * 8, bits.length());
			assertEquals(161, new UnsignedInteger(bits.subList(32, 32)).intValue());
			assertEquals(EXPECTED[i][0], new UnsignedInteger(bits.subList(64, 32)).toInteger());
			assertEquals(EXPECTED[i][2], fields(decode(built[i], bits)));
			assertEquals(EXPECTED[i][2], fields(decode(built[i], built[i])));
			assertEquals(built[i].getClass().getSimpleName(), built[i].getName());
		}
	}
}
