/*
 * Static helpers that read XML command strings with the Android pull parser, each in one pass over
 * the parse events. Every parser stores the most recent text event in a buffer and acts when an
 * element closes, so an element's value is the last text seen before its end tag, and a repeated
 * element overwrites the earlier one. The int-returning methods give back the parsed scannerID, or
 * -1 if none was read, and fill a list supplied by the caller with attribute ids or RSMAttribute
 * objects. Exceptions raised during parsing are caught and printed, and the value gathered so far
 * is returned.
 */
package com.zebra.scannercontrol;

import android.util.Xml;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

class ParamHelper {

	/**
	 * Appends each comma-separated id from attrib_list to attributesListToAdd and returns the
	 * scanner id, but returns 0 as soon as an id is already in the list.
	 */
	public static int getParamRsmGet (String inputXmlString, ArrayList<Integer> attributesListToAdd) {
		
		String buffer = null;
		List<String> attributesList = null;
		
		int scannerId = -1;
		
		inputXmlString = inputXmlString.trim();
		
		try {
		   	XmlPullParser parser = Xml.newPullParser();
		    parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);

		    parser.setInput(new StringReader(inputXmlString));
		    int event;

		    event = parser.getEventType();
		    while (event != XmlPullParser.END_DOCUMENT) {
				// getName is null for text events, so name is only dereferenced in the END_TAG
				// branch.
				String name = parser.getName();

				switch (event) {
				case XmlPullParser.END_TAG:
					if (name.equals("attrib_list")) {
						attributesList = Arrays.asList(buffer.split(","));
					} else if (name.equals("scannerID")) {
						scannerId = Integer.parseInt(buffer.trim());
					}
					break;
				case XmlPullParser.TEXT:
					buffer = parser.getText();
					break;

				}
				event = parser.next();
			}
		    
		    if( (attributesList.size() <= 0) || (attributesList.size() > Integer.MAX_VALUE) ) {
		    	return 0;
		    }
			for(String attIdString : attributesList) {
				// Each token is trimmed first, so "1, 2" parses the same as "1,2".
				int attId = Integer.parseInt(attIdString.trim());
				if( attId > Integer.MAX_VALUE) {
					return 0;
				}
				boolean attributeExist = false;
				for(Integer attribute : attributesListToAdd) {
					if(attId == attribute.intValue()) {
						attributeExist = true;
						break;
					}
				} 
				if(!attributeExist) {
					attributesListToAdd.add(attId);	
				} else {
					// Ids appended before the duplicate stay in the list: with [1] already held
					// and attrib_list "2,1", 2 is added, then 1 returns 0, leaving [1, 2].
					return 0;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return scannerId;
	}

	@SuppressWarnings("unchecked")
	public static int getParamRsmSet (String inputXmlString, ArrayList setAttributeList) {
		int setAttrId = 0x0;
		char setAttDatatype = 0x0;
		Object setAttrValue = null;

		short byteValue = 0x0;
		char charValue = '0';
		boolean flagValue = false;
		int wordValue = 0;
		short swordValue = 0;
		long dwordValue = 0;
		int sdwordValue = 0;
		ArrayList <Byte> arrayValue = new ArrayList <Byte>();
		String stringValue = "";
		Short actionValue = 0;

		String buffer = null;
		int scannerId = -1;
		setAttributeList.clear();
		inputXmlString = inputXmlString.trim();

		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);

			parser.setInput(new StringReader(inputXmlString));
			int event;

			event = parser.getEventType();

			while (event != XmlPullParser.END_DOCUMENT) {
				String name = parser.getName();

				switch (event) {
				// A start tag resets its field, so a value whose datatype letter has no case below
				// stays null and its attribute is skipped when the attribute closes.
				case XmlPullParser.START_TAG:
					if (name.equals("id")) {
						setAttrId = 0x0;
					}
					else if (name.equals("scannerID")) {
						scannerId = -1;
					}
					else if (name.equals("datatype")) {
						setAttDatatype = 0x0;
					}
					else if (name.equals("value")) {
						setAttrValue = null;
					}
					break;
				case XmlPullParser.END_TAG:
					if (name.equals("id")) {
						setAttrId = Integer.parseInt(buffer.trim());
					} else if (name.equals("scannerID")) {
						scannerId = Integer.parseInt(buffer.trim());
					} else if (name.equals("datatype")) {
						setAttDatatype = buffer.trim().charAt(0);
					} else if (name.equals("value")) {
						switch (setAttDatatype) {
						case 'A':
							// each array attribute gets its own list of "0x.." hex bytes
							arrayValue = new ArrayList <Byte>();
							// For example "0x0A 0xFF" splits into two tokens, loses the 0x prefix,
							// parses as hex to 10 and 255, and is stored as the bytes 10 and -1.
							String [] data = buffer.trim().split("\\s+");
							for (int j=0;j<data.length;j++) {
								data[j] = data[j].substring(2);
								int val = Integer.valueOf(data[j], 16);
								arrayValue.add((byte)val);
							}
							setAttrValue = arrayValue;
							break;
						case 'B':
							// A Short holds the range 0 to 255, so byte values above 127 parse
							// without overflow.
							byteValue = Short.valueOf(buffer.trim());
							setAttrValue = byteValue;
							break;
						case 'C':
							charValue = buffer.trim().charAt(0);
							setAttrValue = charValue;
							break;
						case 'D':
							// A long keeps values above Integer.MAX_VALUE, such as 3000000000.
							dwordValue = Long.valueOf(buffer.trim());
							setAttrValue = dwordValue;
							break;
						case 'F':
							// Boolean.valueOf gives true only for "true" in any letter case; any
							// other text, such as "1", gives false.
							flagValue = Boolean.valueOf(buffer.trim());
							setAttrValue = flagValue;
							break;
						case 'I':
							swordValue = Short.valueOf(buffer.trim());
							setAttrValue = swordValue;
							break;
						case 'L':
							sdwordValue = Integer.valueOf(buffer.trim());
							setAttrValue = sdwordValue;
							break;
						case 'S':
							// String values keep the untrimmed text, unlike every other type.
							setAttrValue = buffer;
							break;
						case 'W':
							wordValue = Integer.valueOf(buffer.trim());
							setAttrValue = wordValue;
							break;
						case 'X':
							actionValue = Short.valueOf(buffer.trim());
							setAttrValue = actionValue;
							break;
						}
					} 
					else if (name.equals("attribute")) {
					    if (setAttrValue != null) {
						    setAttributeList.add(new RSMAttribute(setAttrId, setAttDatatype, setAttrValue, (byte)0));
					    }
					}
					break;
				case XmlPullParser.TEXT:
					buffer = parser.getText();
					break;
				}
				event = parser.next();
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Clearing on failure leaves the caller with either every attribute or none, while the
			// scanner id parsed so far is still returned.
			setAttributeList.clear();
		}

		return scannerId;
	}

	/**
	 * Returns the last scannerID value in the XML, or -1 for null input or when no id was parsed;
	 * unlike the other parsers it does not trim its input.
	 */
	public static int getScannerIDFromXML(String inputXmlString) {
		String buffer = null;
		
		int scannerId = -1;
		
		if(inputXmlString == null){
			return scannerId;
		}
		
		try {
		   	XmlPullParser parser = Xml.newPullParser();
		    parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);

		    parser.setInput(new StringReader(inputXmlString));
		    int event;

		    event = parser.getEventType();
		    while (event != XmlPullParser.END_DOCUMENT) {
				String name = parser.getName();

				switch (event) {
				case XmlPullParser.END_TAG:
					if (name.equals("scannerID") & buffer != null) {
						scannerId = Integer.parseInt(buffer.trim());
					}
					break;
				case XmlPullParser.TEXT:
					buffer = parser.getText();
					break;
				}
				event = parser.next();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return scannerId;
	}

	
	/**
	 * Clears the list, then adds one attribute per arg-int element, all under
	 * RMD_ATTR_ACTION_BEEPER_LED with datatype 'X'. The number is kept as its trimmed text, not
	 * parsed. Entries added before a failure remain in the list.
	 */
	public static int getParamSetActionRSM (String inputXmlString, ArrayList actionAttributeList) {
		int actionId = RMDAttributes.RMD_ATTR_ACTION_BEEPER_LED;
		
		String buffer = null;
		
		int scannerId = -1;
		
		inputXmlString = inputXmlString.trim();
		actionAttributeList.clear();
		try {
		   	XmlPullParser parser = Xml.newPullParser();
		    parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);

		    parser.setInput(new StringReader(inputXmlString));
		    int event;

		    event = parser.getEventType();
		    while (event != XmlPullParser.END_DOCUMENT) {
				String name = parser.getName();

				switch (event) {
				case XmlPullParser.END_TAG:
					if (name.equals("arg-int")) {
						actionAttributeList.add(new RSMAttribute(actionId, 'X', buffer.trim(), (byte)0));
					} else if (name.equals("scannerID")) {
						scannerId = Integer.parseInt(buffer.trim());
					}
					break;
				case XmlPullParser.TEXT:
					buffer = parser.getText();
					break;
				}
				event = parser.next();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return scannerId;
	}

	/**
	 * The three path getters run the same parse and return the arg-string text, so they differ
	 * only by the name the caller uses.
	 */
	public static String getFimwarePath(String inputXmlString) {
		return getArgString(inputXmlString);
	}

	public static String getConfigFilePath(String inputXmlString) {
		return getArgString(inputXmlString);
	}

	public static String getSmsPackagePath(String inputXmlString) {
		return getArgString(inputXmlString);
	}

	/**
	 * Returns the trimmed text of the arg-string element, or "" when there is none or it is empty.
	 */
	private static String getArgString(String inputXmlString) {
		String buffer = "";
		String argString = "";
		if (inputXmlString == null) {
			return argString;
		}
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new StringReader(inputXmlString));
			int event = parser.getEventType();
			while (event != XmlPullParser.END_DOCUMENT) {
				// A later arg-string element overwrites an earlier one.
				if (event == XmlPullParser.END_TAG && parser.getName().equals("arg-string")) {
					argString = buffer.trim();
				} else if (event == XmlPullParser.TEXT) {
					buffer = parser.getText();
				} else if (event == XmlPullParser.START_TAG) {
					// Resetting at every start tag makes an empty arg-string yield "" rather than
					// the whitespace or text that came before it.
					buffer = "";
				}
				event = parser.next();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return argString;
	}
}
