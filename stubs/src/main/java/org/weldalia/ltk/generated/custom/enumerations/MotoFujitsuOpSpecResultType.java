// Stand-in for the outside LLRP toolkit types used by 007_parameters: an 8-bit enumeration; its named values are not known here.
package org.weldalia.ltk.generated.custom.enumerations;

import org.weldalia.ltk.types.LLRPBitList;
import org.weldalia.ltk.types.UnsignedByte;

public class MotoFujitsuOpSpecResultType extends UnsignedByte {
	public MotoFujitsuOpSpecResultType(int value) {
		super(value);
	}

	public MotoFujitsuOpSpecResultType(LLRPBitList bits) {
		super(bits);
	}
}
