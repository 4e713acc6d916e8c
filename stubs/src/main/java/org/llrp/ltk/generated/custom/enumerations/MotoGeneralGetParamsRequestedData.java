// Stand-in for a generated LLRP custom enumeration that the custom parameters use: 8 bits wide; its named values are not known here.
package org.llrp.ltk.generated.custom.enumerations;

import org.llrp.ltk.types.LLRPBitList;
import org.llrp.ltk.types.UnsignedByte;

public class MotoGeneralGetParamsRequestedData extends UnsignedByte {
	public MotoGeneralGetParamsRequestedData(int value) {
		super(value);
	}

	public MotoGeneralGetParamsRequestedData(LLRPBitList bits) {
		super(bits);
	}
}
