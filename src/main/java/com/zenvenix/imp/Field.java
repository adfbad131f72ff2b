/*
 * Describes a schema field of primitive or String type: encode writes an index marker, the name
 * and the type code into a buffer, and getTypeName maps the type byte to a Java type name.
 */
package com.zenvenix.imp;

public class Field extends com.zenvenix.Field
{
    public Field(String aName, byte aType)
    {
	super(aName, aType);
    }


    public void encode(StringBuffer s, boolean isDatabaseField) {
	// An indexable field named count begins "Icount;"; a field that is not indexable begins with
	// 'M' instead.
	s.append(isIndexable() ? 'I' : 'M').append(name).append(';');
	encodeType(s, isDatabaseField);
    }

    void encodeType(StringBuffer s, boolean isDatabaseField) {
	SchemaManager.encodePrimitiveType(type, s);
  }

    protected boolean isGTSPrimitiveType(byte typeCode) {
	return 0<typeCode && typeCode <= 14;
    }

    public String getTypeName() {
	return  getBasicTypeName(type);
    }

    protected String getBasicTypeName(byte primitiveType) {
	String result = "";

	// A code with no case here, such as 10, gives an empty string.
	switch(primitiveType){

	case 8:
	    result = "boolean";
	    break;
	case 1:
	    result = "byte";
	    break;
	case 4:
	    result = "int";
	    break;
	case 5:
	    result = "long";
	    break;
	case 3:
	    result = "short";
	    break;
	case 2:
	    result = "char";
	    break;
	case 6:
	    result = "float";
	    break;
	case 7:
	    result = "double";
	    break;
	case 9:
	    result = "String";
	    break;
	}

	return result;

    }
}
