package com.zebra.scannercontrol;

/*This object represents an attribute*/
class RSMAttribute
{
	/**
	 * Holds one attribute: its ID, a type code (see ATTRIBUTE_TYPE_*), a property byte and the
	 * value.
	 */
	private int	attributeID;
	private byte attributeProperties;
	private char attributeType;
	private Object attributeValue;
	
	/**
	constructor
	*/
	public RSMAttribute(int _id,char _type,Object _value,byte _properties)
	{
		// Arguments are stored as given. The value is not checked against the type code and not
		// copied.
		attributeID=_id;
		attributeType=_type;
		attributeValue=_value;
		attributeProperties=_properties;
	}
	
    /**
     * Type codes are declared int, but the field is a char. getAttributeType() can be compared to
     * them directly because char widens to int.
     */
    public static final int ATTRIBUTE_TYPE_BYTE = 'B';
    public static final int ATTRIBUTE_TYPE_CHAR = 'C';
    public static final int ATTRIBUTE_TYPE_BIT_FLAGS = 'F';
    public static final int ATTRIBUTE_TYPE_WORD = 'W';
    public static final int ATTRIBUTE_TYPE_SWORD = 'I';
    public static final int ATTRIBUTE_TYPE_DWORD = 'D';
    public static final int ATTRIBUTE_TYPE_SDWORD = 'L';
    public static final int ATTRIBUTE_TYPE_ARRAY = 'A';
    public static final int ATTRIBUTE_TYPE_STRING = 'S';
    public static final int ATTRIBUTE_TYPE_ACTION = 'X';
    /**
    returns an integer representing the attributeID
    */
	public int getAttributeID() {
		return attributeID;
	}
	/**
	sets an attributeID 
	@param attributeID is an integer
	*/
	public void setAttributeID(int attributeID) {
		this.attributeID = attributeID;
	}
	/**
	returns a byte representing the attribute properties
	*/
	public byte getAttributeProperties() {
		return attributeProperties;
	}
	/**
	sets the attribute properties
	@param attributeProperties is a byte
	*/
	public void setAttributeProperties(byte attributeProperties) {
		this.attributeProperties = attributeProperties;
	}
	/**
	returns an char representing the attributeType
	*/
	public char getAttributeType() {
		return attributeType;
	}
	/**
	sets an attributeType
	@param attributeType is an char
	*/
	public void setAttributeType(char attributeType) {
		this.attributeType = attributeType;
	}
	/**
	returns the attributeValue
	*/
	public Object getAttributeValue() {
		return attributeValue;
	}
	/**
	sets the attributeValue
	@param attributeValue is an Object
	*/
	public void setAttributeValue(Object attributeValue) {
		this.attributeValue = attributeValue;
	}
}
