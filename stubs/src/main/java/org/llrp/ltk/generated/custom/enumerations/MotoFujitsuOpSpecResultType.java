// Stand-in for a generated LLRP custom enumeration that the custom parameters use: 8 bits wide; its named values are not known here.
package org.llrp.ltk.generated.custom.enumerations;

import org.llrp.ltk.types.LLRPBitList;
import org.llrp.ltk.types.UnsignedByte;

public class MotoFujitsuOpSpecResultType extends UnsignedByte {
	public MotoFujitsuOpSpecResultType(int value) {
		super(value);
	}

	public MotoFujitsuOpSpecResultType(LLRPBitList bits) {
		super(bits);
	}
}
