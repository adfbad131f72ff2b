package com.zenvenix;

import com.zenvenix.imp.Reference;
import com.zenvenix.imp.ReferenceType;

/**
 * Gives a persistent object typed access to the stored fields of its
 * representation, in <code>IPersistent.initializeContents</code> and
 * <code>IPersistent.flushContents</code>.
 * <p>
 * Fields are numbered from 1 in the order of the declaring class's
 * <code>ClassInfo</code>; <code>classInfo</code> is the ClassInfo of the
 * class that declares the field.
 *
 * @see IPersistent
 * @see ClassInfo
 */
public abstract class GenericObject {

	protected GenericObject() {
	}

	//=====================================================================
	// GET methods
	//=====================================================================

	/** Get the value of a byte field. */
	public abstract byte getByteField(int fieldIndex, ClassInfo classInfo);

	/** Get the value of a char field. */
	public abstract char getCharField(int fieldIndex, ClassInfo classInfo);

	/** Get the value of a short field. */
	public abstract short getShortField(int fieldIndex, ClassInfo classInfo);

	/** Get the value of an int field. */
	public abstract int getIntField(int fieldIndex, ClassInfo classInfo);

	/** Get the value of a long field. */
	public abstract long getLongField(int fieldIndex, ClassInfo classInfo);

	/** Get the value of a float field. */
	public abstract float getFloatField(int fieldIndex, ClassInfo classInfo);

	/** Get the value of a double field. */
	public abstract double getDoubleField(int fieldIndex, ClassInfo classInfo);

	/** Get the value of a boolean field. */
	public abstract boolean getBooleanField(int fieldIndex, ClassInfo classInfo);

	/** Get the value of a String field. */
	public abstract String getStringField(int fieldIndex, ClassInfo classInfo);

	/** Get the value of a class (object reference) field. */
	public abstract Object getClassField(int fieldIndex, ClassInfo classInfo);

	/** Get the value of an array field. */
	public abstract Object getArrayField(int fieldIndex, ClassInfo classInfo);

	/** Get the value of an interface field. */
	public abstract Object getInterfaceField(int fieldIndex, ClassInfo classInfo);

	/** Get the value of a lazy reference field of the given reference type. */
	public abstract Reference getLazyReferenceField(int fieldIndex, ClassInfo classInfo, ReferenceType refType);

	/** Fill iPersistent from an embedded class field and return it. */
	public abstract Object getEmbeddedClassField (int fieldIndex, ClassInfo classInfo, IPersistent iPersistent);

	/** Fill array from an embedded array field and return it. */
	public abstract Object getEmbeddedArrayField (int fieldIndex, ClassInfo classInfo, Object array);

	/** Get elementCount references from an embedded lazy reference array field. */
	public abstract Reference[] getEmbeddedLazyReferenceArrayField (int fieldIndex, ClassInfo classInfo, int elementCount, ReferenceType refType);

	/** Get the value of an embedded String field. */
	public abstract String getEmbeddedStringField (int fieldIndex, ClassInfo classInfo);

	//=====================================================================
	// PUT methods
	//=====================================================================

	/** Set the value of a byte field. */
	public abstract void setByteField(int fieldIndex, byte value, ClassInfo classInfo);

	/** Set the value of a char field. */
	public abstract void setCharField(int fieldIndex, char value, ClassInfo classInfo);

	/** Set the value of a short field. */
	public abstract void setShortField(int fieldIndex, short value, ClassInfo classInfo);

	/** Set the value of an int field. */
	public abstract void setIntField(int fieldIndex, int value, ClassInfo classInfo);

	/** Set the value of a long field. */
	public abstract void setLongField(int fieldIndex, long value, ClassInfo classInfo);

	/** Set the value of a float field. */
	public abstract void setFloatField(int fieldIndex, float value, ClassInfo classInfo);

	/** Set the value of a double field. */
	public abstract void setDoubleField(int fieldIndex, double value, ClassInfo classInfo);

	/** Set the value of a boolean field. */
	public abstract void setBooleanField(int fieldIndex, boolean value, ClassInfo classInfo);

	/** Set the value of a String field. */
	public abstract void setStringField(int fieldIndex, String value, ClassInfo classInfo);

	/** Set the value of a class (object reference) field. */
	public abstract void setClassField(int fieldIndex, Object value, ClassInfo classInfo);

	/** Set the value of an array field. */
	public abstract void setArrayField(int fieldIndex, Object value, ClassInfo classInfo);

	/** Set the value of an interface field. */
	public abstract void setInterfaceField(int fieldIndex, Object value, ClassInfo classInfo);

	/** Set the value of a lazy reference field of the given reference type. */
	public abstract void setLazyReferenceField(int fieldIndex, Reference value, ClassInfo classInfo, ReferenceType refType);

	/** Write iPersistent into an embedded class field. */
	public abstract void setEmbeddedClassField (int fieldIndex, IPersistent iPersistent, ClassInfo classInfo);

	/** Write array into an embedded array field. */
	public abstract void setEmbeddedArrayField (int fieldIndex, Object array, ClassInfo classInfo);

	/** Write the references of array into an embedded lazy reference array field. */
	public abstract void setEmbeddedLazyReferenceArrayField (int fieldIndex, Reference[] array, ClassInfo classInfo, ReferenceType refType);

	/** Set the value of an embedded String field. */
	public abstract void setEmbeddedStringField (int fieldIndex, String s, ClassInfo classInfo);
}
