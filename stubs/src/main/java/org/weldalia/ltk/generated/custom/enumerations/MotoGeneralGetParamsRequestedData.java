// Stand-in for the outside LLRP toolkit types used by 007_parameters: an 8-bit enumeration; its named values are not known here.
package org.weldalia.ltk.generated.custom.enumerations;

import org.weldalia.ltk.types.LLRPBitList;
import org.weldalia.ltk.types.UnsignedByte;

public class MotoGeneralGetParamsRequestedData extends UnsignedByte {
	public MotoGeneralGetParamsRequestedData(int value) {
		super(value);
	}

	public MotoGeneralGetParamsRequestedData(LLRPBitList bits) {
		super(bits);
	}
}
