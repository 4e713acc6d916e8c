/*
 * Static logging helpers: one writes a message at Android info level, and the others render bytes
 * as hex text for log lines.
 */
package com.zebra.scannercontrol;

import android.util.Log;

public class DebugConfig {

	static public enum DEBUG_TYPE {
		TYPE_DEBUG,
		TYPE_ERROR
	}

	public static boolean DEBUG=true;

	public static void logAsMessage(DEBUG_TYPE typeDebug, String tag, String message){
		//TODO check typedebug before printing
		Log.i(tag, message);
	}

	public static String GetLogHexString(byte[] buffer) {
		StringBuilder tmp = new StringBuilder();
		for (int i = 0; i < buffer.length; i++) {
			// Each byte prints as two lowercase hex digits; %02x shows a negative byte unsigned,
			// so -1 prints ff.
			tmp.append(String.format("%02x", buffer[i]));
			tmp.append(" , ");
		}
		return tmp.toString();
	}

	public static String GetLogHexString(byte[] buffer, int length) {
		// Arrays.copyOf pads with zero bytes when length exceeds the buffer, adding 00 entries,
		// and throws on a negative length.
		return GetLogHexString(java.util.Arrays.copyOf(buffer, length));
	}

}
