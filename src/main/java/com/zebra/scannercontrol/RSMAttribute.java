package com.zebra.scannercontrol;

/*This object represents an attribute*/
/**
 * Holds one attribute: its ID, a type code (see ATTRIBUTE_TYPE_*), a property byte and the
 * value.
 */
class RSMAttribute
{
    private int attributeID;
    private char attributeType;
    private Object attributeValue;
    private byte attributeProperties;

    /**
     * Each constant is the character code of a type letter, e.g. 66 is 'B', 80 is 'P', so they
     * compare directly with attributeType.
     */
    public static final int ATTRIBUTE_TYPE_BYTE = 66;
    public static final int ATTRIBUTE_TYPE_CHAR = 67;
    public static final int ATTRIBUTE_TYPE_BIT_FLAGS = 70;
    public static final int ATTRIBUTE_TYPE_WORD = 87;
    public static final int ATTRIBUTE_TYPE_SWORD = 73;
    public static final int ATTRIBUTE_TYPE_DWORD = 68;
    public static final int ATTRIBUTE_TYPE_SDWORD = 76;
    public static final int ATTRIBUTE_TYPE_ARRAY = 65;
    public static final int ATTRIBUTE_TYPE_STRING = 83;
    public static final int ATTRIBUTE_TYPE_ACTION = 88;
    public static final int ATTRIBUTE_TYPE_DWORD_ARRAY = 80;

    /**
     constructor
     */
    public RSMAttribute(int _id, char _type, Object _value, byte _properties)
    {
        // Arguments are stored as given. The value is not checked against the type code and not
        // copied.
        attributeID = _id;
        attributeType = _type;
        attributeValue = _value;
        attributeProperties = _properties;
    }

    /**
    returns an integer representing the attributeID
    */
    public int getAttributeID()
    {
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
    returns an char representing the attributeType
    */
    public char getAttributeType()
    {
        return attributeType;
    }
    
    
    /**
     * Returns the type letter as a string, or "UNKNOWN" for any character not listed.
     */
    public String getAttributeTypeString()
    {
        switch(attributeType)
        {
            case 'A': return "A"; // array
            case 'B': return "B"; // byte
            case 'C': return "C"; // char
            case 'D': return "D"; // dword
            case 'I': return "I"; // sword
            case 'L': return "L"; // sdword
            // 'P' is the one type whose string differs from its letter.
            case 'P': return "AD"; // dword array
            case 'S': return "S"; // string
            case 'W': return "W"; // word
            case 'X': return "X"; // action
            case 'F': return "F"; // bit flags
        }
		return "UNKNOWN";
    }
    
    

    /**
    sets an attributeType
    @param attributeType is an char
    */
    public void setAttributeType(char attributeType)
    {
        this.attributeType = attributeType;
    }

    /**
    returns the attributeValue
    */
    public Object getAttributeValue()
    {
        return attributeValue;
    }

    /**
    sets the attributeValue
    @param attributeValue is an Object
    */
    public void setAttributeValue(Object attributeValue)
    {
        this.attributeValue = attributeValue;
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



}
