package com.zenvenix.imp;

import com.zenvenix.ClassInfo;
import com.zenvenix.FatalInternalException;
import com.zenvenix.IPersistent;
import com.zenvenix.ObjectException;
import com.zenvenix.ObjectStoreException;
import com.zenvenix.Placement;
import com.zenvenix.tools.Accumulator;
import com.zenvenix.tools.AccumulatorEntry;

import java.io.PrintStream;

/**
 * Holds the AF representation of a persistent object and gives typed access to its
 * fields and references through the mapping table of its AF type.
 */
public abstract class GenericObject extends com.zenvenix.GenericObject implements PoolElement {

	/**
	 * The buffer containing the representation of this object in its AF format. This buffer
	 * may exceed the size of the object if the buffer was obtained using the GenericObjectPool
	 * interface.
	 *
	 * @see #length
	 */


	protected byte[] rep;

	/**
	 * The length of the valid data in this element, as set through {@link #setSize(int)}.
	 */

	private int length;	

	/**
	 * a cached reference to the mapping table of the corresponding AF type.
	 */

	protected int[] mappingTable;

	/**
	 * a reference to the ObjectManager that is managing this object.
	 * This is used for error-checking, as well as for allocating
	 * mutating object references.
	 */

	protected ObjectManager objectManager;

	/**
	 * Link for the pool's list of free elements, read and written through getNext and setNext.
	 */
	PoolElement next;

	/**
	 * a reference to the ObjectReference attributes of this object
	 */

	protected ObjectReference objRef;

	/**
	 * A cached mutating object reference, reused by
	 * {@link #allocate(ObjectManager, Placement, Object, boolean)}.
	 */

	private MutatingObjRef cachedObjRef;

	/**
	 * Reference processing states.
	 */

	private static final int FIND_OBJECTS= 1, MIGRATE_STRINGS= 2, THROW_NON_STRING_EXCEPTION= 3, THROW_ANY_EXCEPTION=4;
	private static final int FOUND_STRING = 1, FOUND_NON_STRING = 2, FOUND_NOTHING = 3;

	/**
	 * Create a GenericObject managed by the given ObjectManager.
	 *
	 *@param objectManager the ObjectManager that is managing this type of object.
	 */

	protected GenericObject(ObjectManager objectManager) {
		super();
		// The managing ObjectManager is fixed here; later pool handoffs only confirm it through
		// setAuxData.
		this.objectManager= objectManager;
	}

	/**
	 * Get the GenericObject Class associated with this non-embedded object.
	 */

	public Class getGenericObjectClass() throws ClassNotFoundException {
		// objRef is set only by initialize, so this needs an object that has already been
		// allocated.
		return objectManager.schemaManager.getClassDescriptor(objRef.getAFTypeCode());
	}
	/**
	 * Allocate a GenericObject from the pool for the given object reference.
	 */

	private static final GenericObject allocate(ObjectManager objectManager, ObjectReference objRef, boolean embedded) {
		int			AFTypeCode = objRef.getAFTypeCode();
		SchemaManager	schemaManager = objectManager.schemaManager;
		int			elementCount = objRef.getArrayElementCount();			
		int			size = schemaManager.linearRepSize(AFTypeCode, elementCount);	
		// The pool may return null. In that case the object is not initialized and null is passed
		// back to the caller.
		GenericObject	go= (GenericObject)objectManager.theGOPool.get(objectManager, size, embedded);

		if (go != null)
			go.initialize(objectManager, objRef, AFTypeCode);

		return go;
	}

	/**
	 * Allocate a GenericObject from the pool for an embedded object of the given AF type.
	 */

	static GenericObject allocateEmbedded(ObjectManager objectManager, ObjectReference objRef, int AFTypeCode) {
		SchemaManager	schemaManager = objectManager.schemaManager;
		int			size = schemaManager.linearRepSize(AFTypeCode, 0);	
		// The element count is 0 because an embedded object is sized as a non-array. The result is
		// used without a null test, so the pool must return an element here.
		GenericObject	go= (GenericObject)objectManager.theGOPool.get(objectManager, size, false);
		go.initialize(objectManager, objRef, AFTypeCode);
		return go;
	}

	/**
	 * Allocate a GenericObject from the pool for the given instance and placement.
	 *
	 * @return the allocated object, or null if the pool returned none.
	 */

	public static final GenericObject allocate(ObjectManager objectManager, Placement place, Object instance, boolean embedded) {
		int			AFTypeCode = objectManager.schemaManager.getAFTypeCode(instance);
		SchemaManager	schemaManager = objectManager.schemaManager;
		int			elementCount = objectManager.computeArrayElementCount(instance);
		int			size = schemaManager.linearRepSize(AFTypeCode, elementCount);	
		GenericObject	go= (GenericObject)objectManager.theGOPool.get(objectManager, size, embedded);

		// Returns before touching cachedObjRef, so no mutating reference is created when the pool
		// is empty.
		if (go == null)
			return null;

		// The mutating reference is created once per pooled object and then overwritten on each
		// allocation. Anyone still holding the reference from an earlier use of this object will
		// see the new placement, type and count.
		if (go.cachedObjRef == null)
			go.cachedObjRef= objectManager.objRefFactory.createMutating();

		// All three attributes must be set before initialize, which reads the mapping table for
		// AFTypeCode. Later callers read the count back through objRef.
		go.cachedObjRef.place = place;
		go.cachedObjRef.AFTypeCode = AFTypeCode;
		go.cachedObjRef.arrayElementCount = elementCount;

		go.initialize(objectManager, go.cachedObjRef, AFTypeCode);
		return go;
	}

	/**
	 * factory used by the ObjectManager to construct a GenericObject from an objRef.
	 *
	 *@param objectManager the ObjectManager managing this kind of object.
	 *@param  objectReference   a reference to the persistent instance of the object.
	 *
	 *@return the GenericObject for the referenced object.
	 *
	 */

	public static final GenericObject allocate(ObjectManager objectManager, ObjectReference objectReference) {
		// Objects reached through a reference are always allocated as non-embedded.
		return allocate(objectManager, objectReference, false);
	}

	/**
	 * release the storage held by this GenericObject 
	 *
	 */

	public void deallocate() {
		// An object with no ObjectManager is not returned to the pool.
		if (objectManager != null)
			objectManager.theGOPool.ret(this);
	}


	/**
	 * set the contents of the persistent object to default values.
	 */

	public void setDefaultContents() {
		// Zeroes the whole buffer up to rep.length, including any pool slack beyond the valid
		// length. The local length shadows the field. References are re-encoded afterwards because
		// the fill would otherwise leave them all-zero rather than in their null encoding.
		int i= 0, length= rep.length;

		while (i < length)
			rep[i++]= 0;

		makeReferencesNull();
	}

	/**
	 * Clear all references within the object. This method is called by
	 * <CODE>setDefaultContents()</CODE>.
	 */

	public void makeReferencesNull() {
		SchemaManager schemaMgr= objectManager.schemaManager;
		int afTypeCode= objRef.getAFTypeCode();
		int arrayElementCount= objRef.getArrayElementCount();
		// A null enumeration means the type holds no references, so there is nothing to clear.
		ObjectReferencesEnumeration refEnum= schemaMgr.getObjectReferencesEnumeration(afTypeCode, arrayElementCount);

		if (refEnum == null)
			return;

		while (refEnum.hasMoreElements()) {
			int refOffset= refEnum.nextElement();
			// Lazy references are nulled with their ReferenceType's own encoding. All others use
			// the default encoding of objectAccess.
			if (refEnum.isLazyRef())
				refEnum.getLazyRefType().encodeNull(rep, refOffset, objectManager.objectAccess);
			else objectManager.objectAccess.encodeNull(rep, refOffset);
		}
	}

	/**
	 * Explain a bad reference
	 */

	private void explainBadReference(PrintStream out, ObjectReference refInError, String reason, int refOffset) {

		// A blank line separates reports when check finds several bad references.
		out.println();

		// Array element references are numbered by dividing the byte offset by the reference size.
		// For example, offset 24 with a reference size of 8 is element 3.
		if (Utilities.isArrayTypeCode(objRef.getAFTypeCode()))
			out.println("The array element " + refOffset / objectManager.objectAccess.referenceSize);
		else out.println("The data member at offset " + refOffset);

		out.println("in the object: " +
				ObjRefUtils.typedOIDString(objRef));
		out.println("contains an invalid reference to " +
				ObjRefUtils.OIDString(refInError));
		out.println("The reference is invalid because " + reason);
	}

	/**
	 * Verify a single reference. The reference at <CODE>refOffset
	 * </CODE> is verified using the storage validator.
	 *
	 * @return true if the contents of the reference are valid
	 */

	private boolean verifyReference(PrintStream out, int refOffset) {
		MutatingObjRef refInError;

		// Null and immediate values have no stored object behind them, so they are not checked
		// against storage.
		if (objectManager.objectAccess.isNull(rep, refOffset))
			return true;

		if (objectManager.objectAccess.isImmediateObject(rep, refOffset))
			return true;

		// A new reference is built for each check because it is also passed to the error report.
		refInError= objectManager.objRefFactory.createMutating();
		refInError.setAttributes(rep, refOffset);

		try {
			objectManager.sv.validate(refInError);
			return true;
		}
		catch(ObjectException e) {
			explainBadReference(out, refInError, e.getMessage(), refOffset);
			return false;
		}

	}

	/**
	 * Verify a single lazy reference. The reference at <CODE>refOffset
	 * </CODE> is verified using the storage validator.
	 *
	 * @return true if the contents of the reference are valid
	 */

	private boolean verifyLazyReference(PrintStream out, int refOffset, ReferenceType refType) {
		ObjectReference refInError;

		// Lazy references have their own null encoding, taken from their ReferenceType, so
		// objectAccess.isNull does not apply here.
		if (refType.isNullEncoding(rep, refOffset, objectManager.objectAccess))
			return true;

		// The lazy reference is decoded relative to this object's reference.
		refInError= objectManager.objRefFactory.createLazyReference(objRef, objectManager.objectAccess, rep, refOffset, refType);

		try {
			objectManager.sv.validate(refInError);
			return true;
		}
		catch(ObjectException e) {
			explainBadReference(out, refInError, e.getMessage(), refOffset);
			return false;
		}

	}

	/**
	 * check the per-object constraints in this persistent object
	 */


	boolean check(PrintStream out) {
		boolean ok= true;
		ObjectReferencesEnumeration refEnum= objectManager.schemaManager.getObjectReferencesEnumeration(objRef.getAFTypeCode(), objRef.getArrayElementCount());

		// A type without references always passes the check.
		if (refEnum == null)
			return ok;

		while (refEnum.hasMoreElements()) {
			int refOffset= refEnum.nextElement();
			if (refEnum.isLazyRef())
				ok= ok & verifyLazyReference(out, refOffset, refEnum.getLazyRefType());
			else ok= ok & verifyReference(out, refOffset);
		}

		return ok;
	}

	/**
	 * Print the object state.
	 */

	void showObj(ObjectReference objRef, PrintStream out, Accumulator accumulator, boolean showSize, boolean showObjValues) {
		int serverStorageSize= serverStorageSize();
		Object instance= null;
		int AFTypeCode= objRef.getAFTypeCode();
		boolean isArray= Utilities.isArrayTypeCode(AFTypeCode);
		int elementCount= (isArray) ? objRef.getArrayElementCount() : 0;

		String typeName;
		boolean isSimpleString= false;

		if (isArray) {

			int elementTypeCode= Utilities.arrayElementTypeCode(AFTypeCode);
			int arrayDimension= Utilities.arrayDimensions(AFTypeCode);

			// An element type code of 15 is handled the same as a String type code. One array
			// dimension is taken up by the string itself: a one-dimensional array is shown as a
			// plain String value, and a two-dimensional one is named java.lang.String[].
			if (Utilities.isStringTypeCode(AFTypeCode) || (elementTypeCode == 15)) {
				typeName= "java.lang.String";
				if (arrayDimension == 1)
					isSimpleString= true;
				arrayDimension--;
			}
			else typeName= objectManager.schemaManager.getTypeName(elementTypeCode);

			for (int i= 0; i < arrayDimension; i++)
				typeName= typeName + "[]";
		}
		else typeName= ObjRefUtils.typeString(objRef);
		

		// The size is accumulated for every object, even when no line is printed for it.
		accumulator.Accumulate(typeName, serverStorageSize);
		if (showSize || showObjValues) {
			StringBuffer buf= new StringBuffer();
			String oid= ObjRefUtils.OIDString(objRef);
			String size= Integer.toString(serverStorageSize);
			String count= "";

			if (isArray) {
				// For arrays, this column shows the element count; for other objects, it is left
				// blank.
				count= Integer.toString(elementCount);
			}
			// Fixed column widths of 18, 12 and 12 keep the output aligned with the Accumulator
			// report.
			buf.append(AccumulatorEntry.padLeft(oid, 18) + AccumulatorEntry.padLeft(count, 12) +
					AccumulatorEntry.padLeft(size, 12) + "  " + typeName);
			out.println(buf);
		}

		if (showObjValues) {
			// String arrays of one dimension print their text; all other objects list their
			// references.
			if (isSimpleString)
				showStringValue(elementCount, out);
			else if (isArray)
				showReferences(AFTypeCode, elementCount, out);
			else showReferences(AFTypeCode, 0, out);
			// A blank line separates the dump of one object from the next.
			out.println();
		}
	}

	/**
	 * display a String's value.
	 */

	private void showStringValue(int len, PrintStream out) {
		ObjectAccess objectAccess= objectManager.objectAccess;
		// The string's chars start at offset 0 of the buffer, and len comes from the array element
		// count.
		out.println("        Value: \"" + objectAccess.decodeString(rep, 0, len, new char[len]) + "\"");
	}

	/**
	 * display the reference values contained within this object.
	 */

	private void showReferences(int AFTypeCode, int elementCount, PrintStream out) {
		ObjectAccess objectAccess= objectManager.objectAccess;
		MutatingObjRef objRef= objectManager.objRefFactory.createMutating();
		ObjectReferencesEnumeration refEnum= objectManager.schemaManager.getObjectReferencesEnumeration(AFTypeCode, elementCount);
		StringBuffer refString= new StringBuffer();

		if (refEnum == null)
			return;

		// The header is printed only when the object holds at least one reference.
		if (!refEnum.hasMoreElements())
			return;

		out.println("        Contains references:");

		while (refEnum.hasMoreElements()) {
			int dataOffset= refEnum.nextElement();
			// Each line shows the padded data offset, followed by "::" for a lazy reference or ":"
			// for an ordinary one.
			refString.append(AccumulatorEntry.padLeft(Integer.toString(dataOffset), 15));

			if (refEnum.isLazyRef()) {
				refString.append(":: ");
				ReferenceType refType= refEnum.getLazyRefType();
				if (refType.isNullEncoding(rep, dataOffset, objectAccess))
					refString.append(ObjRefUtils.nullOIDString);
				else refString.append(ObjRefUtils.OIDString(refType.decode(rep, dataOffset, objectAccess).getOID()));
			}
			else {
				refString.append(": ");
				if (objectAccess.isNull(rep, dataOffset)) {
					refString.append(ObjRefUtils.nullOIDString);
				}
				else if (objectAccess.isImmediateObject(rep, dataOffset)) {
					refString.append(objectManager.decodeImmediateObject(rep, dataOffset));
				}
				else {
					objRef.setAttributes(rep, dataOffset);
					refString.append(ObjRefUtils.OIDString(objRef));
				}
			}

			out.println(refString);
			// The buffer is cleared and reused for the next reference line.
			refString.setLength(0);
		}
	}

	/**
	 * Initialize this object when allocated to a new ObjectReference.
	 *
	 * @param objectManager the ObjectManager responsible for managing the object
	 * @param objRef a reference to the persistent instance of the object.
	 * @param AFTypeCode the type of this object
	 */

	private void initialize(ObjectManager objectManager, ObjectReference objRef, int AFTypeCode) {
		this.objRef= objRef;

		// Pooled objects are reused for different types, so the mapping table must be fetched
		// again on every allocation. A stale table would give wrong offsets for every field
		// accessor.
		mappingTable= objectManager.schemaManager.getMappingTable(AFTypeCode);
	}

//	=====================================================================
	// primitive types
	//=====================================================================

	/**
	 * Get the value of an 8-bit signed integer field. This method is only invoked by subclasses of the GenericObject.
	 *
	 *@param fieldIndex the 0-based index of the field in the ClassInfo table.
	 *@param classInfo the ClassInfo of the object that has the field.
	 *@return the value.
	 * @see com.zenvenix.ClassInfo
	 */

	public final byte getByteField(int fieldIndex, ClassInfo classInfo) {
		ObjectAccess objectAccess= objectManager.objectAccess;
		// The mapping table is shared by the whole type hierarchy, and fieldNumberOffset shifts
		// the class-local index into it. For example, fieldIndex 2 with an offset of 5 reads
		// mappingTable[7].
		int offset= mappingTable[fieldIndex + classInfo.fieldNumberOffset];
		return objectAccess.decodeByte(rep, offset);
	}

	/**
	 * Get the value of a 16-bit unicode character field. This method is only invoked by subclasses of the GenericObject.
	 *
	 *@param fieldIndex the 0-based index of the field in the ClassInfo table.
	 *@param classInfo the ClassInfo of the object that has the field.
	 *@return the value.
	 * @see com.zenvenix.ClassInfo
	 */

	public final char getCharField(int fieldIndex, ClassInfo classInfo) {
		ObjectAccess objectAccess= objectManager.objectAccess;
		int offset= mappingTable[fieldIndex + classInfo.fieldNumberOffset];

		return objectAccess.decodeChar(rep, offset);
	}

	/**
	 * Get the value of a 16-bit signed integer field. This method is only invoked by subclasses of the GenericObject.
	 *
	 *@param fieldIndex the 0-based index of the field in the ClassInfo table.
	 *@param classInfo the ClassInfo of the object that has the field.
	 *@return the value.
	 * @see com.zenvenix.ClassInfo
	 */

	public final short getShortField(int fieldIndex, ClassInfo classInfo) {
		ObjectAccess objectAccess= objectManager.objectAccess;
		int offset= mappingTable[fieldIndex + classInfo.fieldNumberOffset];
		return objectAccess.decodeShort(rep, offset);
	}

	/**
	 * Get the value of a 32-bit signed integer field. This method is only invoked by subclasses of the GenericObject.
	 *
	 *@param fieldIndex the 0-based index of the field in the ClassInfo table.
	 *@param classInfo the ClassInfo of the object that has the field.
	 *@return the value.
	 * @see com.zenvenix.ClassInfo
	 */

	public final int getIntField(int fieldIndex, ClassInfo classInfo) {
		ObjectAccess objectAccess= objectManager.objectAccess;
		int offset= mappingTable[fieldIndex + classInfo.fieldNumberOffset];
		return objectAccess.decodeInt(rep, offset);
	}

	/**
	  * For internal use. Get the value of a lazy reference field.
	  *
	  *@param fieldIndex the 0-based index of the field in the ClassInfo table.
	  *@param classInfo the ClassInfo of the object that has the field.
	  *@return the value.
	  * @see com.zenvenix.ClassInfo
	  */

	public final Reference getLazyReferenceField(int fieldIndex, ClassInfo classInfo, ReferenceType refType) {
		int offset= mappingTable[fieldIndex + classInfo.fieldNumberOffset];
		return refType.decode(rep, offset, objectManager.objectAccess);
	}

	/**
	 * Get the value of a 64-bit signed integer field. This method is only invoked by subclasses of the GenericObject.
	 *
	 *@param fieldIndex the 0-based index of the field in the ClassInfo table.
	 *@param classInfo the ClassInfo of the object that has the field.
	 *@return the value.
	 * @see com.zenvenix.ClassInfo
	 */

	public final long getLongField(int fieldIndex, ClassInfo classInfo) {
		ObjectAccess objectAccess= objectManager.objectAccess;
		int offset= mappingTable[fieldIndex + classInfo.fieldNumberOffset];
		return objectAccess.decodeLong(rep, offset);
	}

	/**
	 * Get the value of a 32-bit IEEE floating point field. This method is only invoked by subclasses of the GenericObject.
	 *
	 *@param fieldIndex the 0-based index of the field in the ClassInfo table.
	 *@param classInfo the ClassInfo of the object that has the field.
	 *@return the value.
	 * @see com.zenvenix.ClassInfo
	 */

	public final float getFloatField(int fieldIndex, ClassInfo classInfo) {
		ObjectAccess objectAccess= objectManager.objectAccess;
		int offset= mappingTable[fieldIndex + classInfo.fieldNumberOffset];
		return objectAccess.decodeFloat(rep, offset);
	}

	/**
	 * Get the value of a 64-bit IEEE floating point field. This method is only invoked by subclasses of the GenericObject.
	 *
	 *@param fieldIndex the 0-based index of the field in the ClassInfo table.
	 *@param classInfo the ClassInfo of the object that has the field.
	 *@return the value.
	 * @see com.zenvenix.ClassInfo
	 */

	public final double getDoubleField(int fieldIndex, ClassInfo classInfo) {
		ObjectAccess objectAccess= objectManager.objectAccess;
		int offset= mappingTable[fieldIndex + classInfo.fieldNumberOffset];
		return objectAccess.decodeDouble(rep, offset);
	}

	/**
	 * Get the value of a boolean field. This method is only invoked by subclasses of the GenericObject.
	 *
	 *@param fieldIndex the 0-based index of the field in the ClassInfo table.
	 *@param classInfo the ClassInfo of the object that has the field.
	 *@return the value.
	 * @see com.zenvenix.ClassInfo
	 */

	public final boolean getBooleanField(int fieldIndex, ClassInfo classInfo) {
		ObjectAccess objectAccess= objectManager.objectAccess;
		int offset= mappingTable[fieldIndex + classInfo.fieldNumberOffset];
		return objectAccess.decodeBoolean(rep, offset);
	}



	//=====================================================================
	// Object types (java.lang, array, interface)
	//=====================================================================
	/**
	 * Get the value of a String field. This method is only invoked by subclasses of the GenericObject.
	 *
	 *@param fieldIndex the 0-based index of the field in the ClassInfo table.
	 *@param classInfo the ClassInfo of the object that has the field.
	 *@return the value.
	 * @see com.zenvenix.ClassInfo
	 */

	public final String getStringField(int fieldIndex, ClassInfo classInfo) {
		int offset= mappingTable[fieldIndex + classInfo.fieldNumberOffset];

		return (String) objectManager.getJavaReference(rep, offset);
	}

	/**
	 * Get the value of a java.lang field (other than String). This method is only invoked by subclasses of the GenericObject.
	 *
	 *@param fieldIndex the 0-based index of the field in the ClassInfo table.
	 *@param classInfo the ClassInfo of the object that has the field.
	 *@return the value.
	 * @see com.zenvenix.ClassInfo
	 */

	public final Object getClassField(int fieldIndex, ClassInfo classInfo) {
		int offset= mappingTable[fieldIndex + classInfo.fieldNumberOffset];

		return objectManager.getJavaReference(rep, offset);
	}

	/**
	 * Get the value of an array field. This method is only invoked by subclasses of the GenericObject.
	 *
	 *@param fieldIndex the 0-based index of the field in the ClassInfo table.
	 *@param classInfo the ClassInfo of the object that has the field.
	 *@return the value.
	 * @see com.zenvenix.ClassInfo
	 */

	public final Object getArrayField(int fieldIndex, ClassInfo classInfo) {
		int offset= mappingTable[fieldIndex + classInfo.fieldNumberOffset];

		return objectManager.getJavaReference(rep, offset);
	}

	/**
	 * Get the value of an Interface field. This method is only invoked by subclasses of the GenericObject.
	 *
	 *@param fieldIndex the 0-based index of the field in the ClassInfo table.
	 *@param classInfo the ClassInfo of the object that has the field.
	 *@return the value.
	 * @see com.zenvenix.ClassInfo
	 */

	public final Object getInterfaceField(int fieldIndex, ClassInfo classInfo) {
		int offset= mappingTable[fieldIndex + classInfo.fieldNumberOffset];

		return objectManager.getJavaReference(rep, offset);
	}

	/*
	 * Given a field number return the corresponding objectReference.
	 * @return null if the field is a non-persistent reference or a non-reference.
	 */

	public final ObjectReference getObjectReferenceField(int fieldIndex, ClassInfo ci) {

		int offset= mappingTable[fieldIndex + ci.fieldNumberOffset];

		// Null and immediate values have no persistent target, so null is returned. Otherwise a
		// new mutating reference is built, and the caller owns it.
		if (objectManager.objectAccess.isImmediateObject(rep, offset) || objectManager.objectAccess.isNull(rep, offset))
			return null;

		MutatingObjRef objRef= objectManager.objRefFactory.createMutating();
		objRef.setAttributes(rep, offset);

		return objRef;
	}

	/*
	 * Given a field number return the corresponding data member offset.
	 */

	public final int getFieldOffset(int fieldIndex, ClassInfo classInfo) {
		return mappingTable[fieldIndex + classInfo.fieldNumberOffset];
	}

	public final Object getEmbeddedClassField (int fieldIndex, ClassInfo classInfo, IPersistent iPersistent) {
		// getFields() is indexed with fieldIndex - 1, while the mapping table uses fieldIndex plus
		// fieldNumberOffset. For fieldIndex 1, this reads getFields()[0].
		ClassField field= (ClassField) classInfo.getFields()[fieldIndex - 1];
		String typeName;

		if (!field.isEmbedded())
			throw new IllegalArgumentException("getEmbeddedClassField() on non-embedded field:" + field.getName());

		typeName= field.getClassName();

		// The runtime class name must equal the declared name exactly. An instance of a subclass
		// is rejected.
		if (!typeName.equals(iPersistent.getClass().getName()))
			throw new IllegalArgumentException("The declared type of the embedded field \"" + typeName + "\" differs from the type of the \"" + iPersistent + "\" argument.");

		int fieldOffset= mappingTable[fieldIndex + classInfo.fieldNumberOffset];
		return objectManager.getEmbeddedObject(rep, fieldOffset, iPersistent);
	}

	public final Object getEmbeddedArrayField (int fieldIndex, ClassInfo classInfo, Object array) {
		ArrayField arrayField= (ArrayField) classInfo.getFields()[fieldIndex - 1];
		if (!arrayField.isEmbedded())
			throw new IllegalArgumentException("getEmbeddedClassField() on non-embedded field:" + arrayField.getName());

		if (!arrayField.verifyEmbeddedArray(array))
			throw new IllegalArgumentException("the type of the array argument:" + array.getClass() + "is incompatible with the embedded array field declaration: " + arrayField.getTypeName());

		objectManager.objectAccess.decodeArrayContents(this, mappingTable[fieldIndex + classInfo.fieldNumberOffset], array);
		return array;
	}

	public final Reference[] getEmbeddedLazyReferenceArrayField (int fieldIndex, ClassInfo classInfo, int elementCount, ReferenceType refType) {
		ArrayField arrayField= (ArrayField) classInfo.getFields()[fieldIndex - 1];
		if (!arrayField.isEmbedded())
			throw new IllegalArgumentException("getEmbeddedClassField() on non-embedded field:" + arrayField.getName());

		// The result array is sized by the caller's elementCount, not by the field declaration.
		Reference[] buffer= new Reference[elementCount];
		objectManager.objectAccess.decodeReferenceArrayContents(this, mappingTable[fieldIndex + classInfo.fieldNumberOffset], buffer, refType);
		return buffer;
	}

	public final String getEmbeddedStringField (int fieldIndex, ClassInfo classInfo) {
		StringField field= (StringField) classInfo.getFields()[fieldIndex - 1];
		int fieldOffset;
		short stringLength;

		if (!field.isEmbedded())
			throw new IllegalArgumentException("getEmbeddedStringField() on non-embedded field:" + field.getName());

		fieldOffset= mappingTable[fieldIndex + classInfo.fieldNumberOffset];
		// An embedded String is a 2-byte length followed by 2 bytes per char, high byte first. A
		// length of 2 therefore occupies 2 + 2 * 2 = 6 bytes from the field offset. A length of
		// -32768 marks null, so 0 can only mean an empty string.
		stringLength= objectManager.objectAccess.decodeShort(rep, fieldOffset);

		/*
		 * null String encoded
		 */

		if (stringLength == -32768)
			return null;

		fieldOffset += 2;

		String s;

		// The char buffer comes from the ObjectManager and is shared. Holding its monitor keeps
		// another thread from overwriting it before the String is built.
		synchronized(objectManager) {
			char[] buffer= objectManager.getCharBuffer(stringLength);

			for (int charArrayIndex= 0; charArrayIndex < stringLength; charArrayIndex++) {
				// The low byte is masked with 0xFF so it is not sign-extended; for the bytes 0x00
				// and 0xE9 this gives 0x00E9, while without the mask the result would be 0xFFE9.
				// The char cast then keeps only the low 16 bits of the shifted high byte.
				buffer[charArrayIndex]= (char) ((rep[fieldOffset] << 8) | (rep[fieldOffset + 1] & 0xFF));
				fieldOffset += 2;
			}
			s= new String(buffer, 0, stringLength);
		}

		return s;
	}
	
	//=====================================================================
	// PUT methods
	//=====================================================================

	//=====================================================================
	// primitive putters
	//=====================================================================           
	/**
	 * Set the value of an 8-bit signed integer field. This method is only invoked by subclasses of the GenericObject.
	 *
	 *@param fieldIndex the 0-based index of the field in the ClassInfo table.
	 *@param classInfo the ClassInfo of the object that has the field.
	 *@param  value the value to store.
	 * @see com.zenvenix.ClassInfo
	 */

	public final void setByteField(int fieldIndex, byte value, ClassInfo classInfo) {
		ObjectAccess objectAccess= objectManager.objectAccess;
		int offset= mappingTable[fieldIndex + classInfo.fieldNumberOffset];
		objectAccess.encodeByte(rep, offset, value);
	}

	/**
	 * Set the value of a 16-bit unicode character field. This method is only invoked by subclasses of the GenericObject.
	 *
	 *@param fieldIndex the 0-based index of the field in the ClassInfo table.
	 *@param classInfo the ClassInfo of the object that has the field.
	 *@param  value the value to store.
	 * @see com.zenvenix.ClassInfo
	 */

	public final void setCharField(int fieldIndex, char value, ClassInfo classInfo) {
		ObjectAccess objectAccess= objectManager.objectAccess;
		int offset= mappingTable[fieldIndex + classInfo.fieldNumberOffset];
		objectAccess.encodeChar(rep, offset, value);
	}

	/**
	 * Set the value of a 16-bit signed integer field. This method is only invoked by subclasses of the GenericObject.
	 *
	 *@param fieldIndex the 0-based index of the field in the ClassInfo table.
	 *@param classInfo the ClassInfo of the object that has the field.
	 *@param  value the value to store.
	 * @see com.zenvenix.ClassInfo
	 */

	public final void setShortField(int fieldIndex, short value, ClassInfo classInfo) {
		ObjectAccess objectAccess= objectManager.objectAccess;
		int offset= mappingTable[fieldIndex + classInfo.fieldNumberOffset];
		objectAccess.encodeShort(rep, offset, value);
	}

	/**
	 * Set the value of a 32-bit signed integer field. This method is only invoked by subclasses of the GenericObject.
	 *
	 *@param fieldIndex the 0-based index of the field in the ClassInfo table.
	 *@param classInfo the ClassInfo of the object that has the field.
	 *@param value the value to store.
	 * @see com.zenvenix.ClassInfo
	 */

	public final void setIntField(int fieldIndex, int value, ClassInfo classInfo) {
		ObjectAccess objectAccess= objectManager.objectAccess;
		int offset= mappingTable[fieldIndex + classInfo.fieldNumberOffset];
		objectAccess.encodeInt(rep, offset, value);
	}

	public final void setLazyReferenceField(int fieldIndex, Reference value, ClassInfo classInfo, ReferenceType refType) {
		int offset= mappingTable[fieldIndex + classInfo.fieldNumberOffset];
		refType.encode(rep, offset, value, objectManager.objectAccess);
	}

	/**
	 * Set the value of a 64-bit signed integer field. This method is only invoked by subclasses of the GenericObject.
	 *
	 *@param fieldIndex the 0-based index of the field in the ClassInfo table.
	 *@param classInfo the ClassInfo of the object that has the field.
	 *@param value the value to store.
	 * @see com.zenvenix.ClassInfo
	 */

	public final void setLongField(int fieldIndex, long value, ClassInfo classInfo) {
		ObjectAccess objectAccess= objectManager.objectAccess;
		int offset= mappingTable[fieldIndex + classInfo.fieldNumberOffset];
		objectAccess.encodeLong(rep, offset, value);
	}

	/**
	 * Set the value of a 32-bit IEEE floating point field. This method is only invoked by subclasses of the GenericObject.
	 *
	 *@param fieldIndex the 0-based index of the field in the ClassInfo table.
	 *@param classInfo the ClassInfo of the object that has the field.
	 *@param value the value to store.
	 * @see com.zenvenix.ClassInfo
	 */

	public final void setFloatField(int fieldIndex, float value, ClassInfo classInfo) {
		ObjectAccess objectAccess= objectManager.objectAccess;
		int offset= mappingTable[fieldIndex + classInfo.fieldNumberOffset];
		objectAccess.encodeFloat(rep, offset, value);
	}

	/**
	 * Set the value of a 64-bit IEEE floating point field. This method is only invoked by subclasses of the GenericObject.
	 *
	 *@param fieldIndex the 0-based index of the field in the ClassInfo table.
	 *@param classInfo the ClassInfo of the object that has the field.
	 *@param value the value to store.
	 * @see com.zenvenix.ClassInfo
	 */

	public final void setDoubleField(int fieldIndex, double value, ClassInfo classInfo) {
		ObjectAccess objectAccess= objectManager.objectAccess;
		int offset= mappingTable[fieldIndex + classInfo.fieldNumberOffset];
		objectAccess.encodeDouble(rep, offset, value);
	}

	/**
	 * Set the value of a boolean field. This method is only invoked by subclasses of the GenericObject.
	 *
	 *@param fieldIndex the 0-based index of the field in the ClassInfo table.
	 *@param classInfo the ClassInfo of the object that has the field.
	 *@param value the value to store.
	 * @see com.zenvenix.ClassInfo
	 */

	public final void setBooleanField(int fieldIndex, boolean value, ClassInfo classInfo) {
		ObjectAccess objectAccess= objectManager.objectAccess;
		int offset= mappingTable[fieldIndex + classInfo.fieldNumberOffset];
		objectAccess.encodeBoolean(rep, offset, value);
	}

	//=====================================================================
	// Object types (java.lang, array, interface)
	//=====================================================================

	/**
	 * Set the value of a String field. This method is only invoked by subclasses of the GenericObject.
	 *
	 *@param fieldIndex the 0-based index of the field in the ClassInfo table.
	 *@param classInfo the ClassInfo of the object that has the field.
	 *@param value the value to store.
	 * @see com.zenvenix.ClassInfo
	 */

	public final void setStringField(int fieldIndex, String value, ClassInfo classInfo) {
		setClassField(fieldIndex, value, classInfo);
	}

	/**
	 * Set the value of a java.lang field (other than String). This method is only invoked by subclasses of the GenericObject.
	 *
	 *@param fieldIndex the 0-based index of the field in the ClassInfo table.
	 *@param classInfo the ClassInfo of the object that has the field.
	 *@param value the value to store.
	 * @see com.zenvenix.ClassInfo
	 */

	public final void setClassField(int fieldIndex, Object value, ClassInfo classInfo) {
		int offset= mappingTable[fieldIndex + classInfo.fieldNumberOffset];
		objectManager.putJavaReference(rep, offset, value, ObjRefUtils.getCluster(objRef), true);
	}

	/**
	 * Set the value of an array field. This method is only invoked by subclasses of the GenericObject.
	 *
	 *@param fieldIndex the 0-based index of the field in the ClassInfo table.
	 *@param classInfo the ClassInfo of the object that has the field.
	 *@param value the value to store.
	 * @see com.zenvenix.ClassInfo
	 */

	public final void setArrayField(int fieldIndex, Object value, ClassInfo classInfo) {
		int offset= mappingTable[fieldIndex + classInfo.fieldNumberOffset];
		objectManager.putJavaReference(rep, offset, value, ObjRefUtils.getCluster(objRef), false);
	}

	/**
	 * Set the value of an Interface field. This method is only invoked by subclasses of the GenericObject.
	 *
	 *@param fieldIndex the 0-based index of the field in the ClassInfo table.
	 *@param classInfo the ClassInfo of the object that has the field.
	 *@param value the value to store.
	 * @see com.zenvenix.ClassInfo
	 */

	public final void setInterfaceField(int fieldIndex, Object value, ClassInfo classInfo) {
		int offset= mappingTable[fieldIndex + classInfo.fieldNumberOffset];
		objectManager.putJavaReference(rep, offset, value, ObjRefUtils.getCluster(objRef), false);
	}

	public final void setEmbeddedClassField (int fieldIndex, IPersistent iPersistent, ClassInfo classInfo) {
		ClassField field= (ClassField) classInfo.getFields()[fieldIndex -1];
		String typeName;

		if (!field.isEmbedded())
			throw new IllegalArgumentException("getEmbeddedClassField() on non-embedded field:" + field.getName());

		typeName= field.getClassName();

		if (!typeName.equals(iPersistent.getClass().getName()))
			throw new IllegalArgumentException("The declared type of the embedded field \"" + typeName + "\" differs from the type of the \"" + iPersistent + "\" argument.");

		int fieldOffset= mappingTable[fieldIndex + classInfo.fieldNumberOffset];
		objectManager.setEmbeddedObject(this, fieldOffset, iPersistent);
	}

	public final void setEmbeddedArrayField (int fieldIndex, Object array, ClassInfo classInfo) {
		ArrayField arrayField= (ArrayField) classInfo.getFields()[fieldIndex -1];
		if (!arrayField.isEmbedded())
			throw new IllegalArgumentException("getEmbeddedClassField() on non-embedded field:" + arrayField.getName());

		if (!arrayField.verifyEmbeddedArray(array))
			throw new IllegalArgumentException("the type of the array argument:" + array.getClass() + "is incompatible with the embedded array field declaration: " + arrayField.getTypeName());

		objectManager.objectAccess.encodeArrayContents(this, mappingTable[fieldIndex + classInfo.fieldNumberOffset], array);
	}

	public final void setEmbeddedLazyReferenceArrayField (int fieldIndex, Reference[] array, ClassInfo classInfo, ReferenceType refType) {
		ArrayField arrayField= (ArrayField) classInfo.getFields()[fieldIndex -1];
		if (!arrayField.isEmbedded())
			throw new IllegalArgumentException("getEmbeddedClassField() on non-embedded field:" + arrayField.getName());

		if (!arrayField.verifyEmbeddedArray(array))
			throw new IllegalArgumentException("the type of the array argument:" + array.getClass() + "is incompatible with the embedded array field declaration: " + arrayField.getTypeName());

		objectManager.objectAccess.encodeReferenceArrayContents(this, mappingTable[fieldIndex + classInfo.fieldNumberOffset], array, refType);
	}

	public final void setEmbeddedStringField (int fieldIndex, String s, ClassInfo classInfo) {
		StringField stringField= (StringField) classInfo.getFields()[fieldIndex -1];
		int fieldOffset;
		short stringLength;

		if (!stringField.isEmbedded())
			throw new ObjectStoreException("setEmbeddedStringField() on non-embedded field:" + stringField.getName());

		fieldOffset= mappingTable[fieldIndex + classInfo.fieldNumberOffset];

		if (s == null) {
			// Put a -32768 to indicate that it is null.  Otherwise, zero could
			// either mean null or an empty emdded string.

			objectManager.objectAccess.encodeShort(rep, fieldOffset, (short) -32768);
			return;
		}

		// The length check runs before anything is written, so a rejected string leaves the stored
		// field unchanged.
		if ((stringLength= (short) s.length()) > stringField.getMaxEmbeddedLength())
			throw new ObjectStoreException("string length:" + stringLength + " exceeds maximum the maximum length:" + stringField.getMaxEmbeddedLength() + " for field:" + stringField.getName());

		// The length prefix is written first, and the chars follow at fieldOffset + 2. This is the
		// same layout getEmbeddedStringField reads.
		objectManager.objectAccess.encodeShort(rep, fieldOffset, stringLength);
		fieldOffset += 2;

		// Synchronized on the ObjectManager because the char array it hands out is shared between
		// callers.
		synchronized(objectManager) {
			char[] srcBuffer= objectManager.getChars(s, stringLength);

			for (int charArrayIndex= 0; charArrayIndex < stringLength; charArrayIndex++) {
				char passedchar= srcBuffer[charArrayIndex];
				// Stored high byte first, which matches the decoding in getEmbeddedStringField.
				rep[fieldOffset]= (byte) (passedchar >> 8);
				rep[fieldOffset + 1]= (byte) passedchar;
				fieldOffset += 2;
			}
		}
	}


/** fetches fields of object.
 */
	public abstract void fetch();

	/** stores the fields of this object
	 *@param obj the object being stored; only used in the error message
	 */
	public void store(Object obj) {
		try {
			// If the store overruns the buffer, the valid length and the buffer size are printed
			// before the exception is rethrown, since a mismatch between the two is the usual
			// thing to inspect.
			serverStore(0);
		}
		catch(ArrayIndexOutOfBoundsException e) {
			System.out.println("ArrayIndexOutOfBoundsException in " + "odi.imp.GenericObject.store() while trying to store object " + obj + " this.rep.length " + rep.length + " this.length " + length);
			throw e;
		}
	}

	/** Creates the full object in the server.
	 */
	public void createFullObject(Object obj) {
		serverCreateFullObject(0);
	}

	/** Stores the fields of this object
	 */
	protected abstract void serverStore(int modeOptions);

	protected abstract void serverCreateFullObject(int modeOptions);

	/** Gets the size of this object in the database
	 */
	public abstract int serverStorageSize();

	/**
	 * initialize this GenericObject to a buffer of <CODE>size</CODE> bytes.
	 */

	public void initialize(int size) {
		// Allocates exactly size bytes. The valid length is set separately through setSize.
		rep= new byte[size];
	}

	public PoolElement getNext() {
		return next;
	}

	public void setNext(PoolElement next) {
		this.next= next;
	}

	/**
	 * Return the size of the buffer that was previously assigned to the data of this element.
	 * This may be different (larger than) from the length of the object.
	 *
	 * @return the reservedSize of the buffer
	 */

	public int getSize() {
		// Returns the buffer capacity, which may exceed the valid length returned by getLength.
		return rep.length;
	}

	/**
	 * Set the length of the buffer that holds valid data within this element.
	 */

	public void setSize(int length) {
		this.length= length;
	}

	/**
	 * Return the length of the buffer that holds valid data within this element.
	 */

	public int getLength() {
		return length;
	}

	/**
	 * Get the buffer within this element used to hold the element's data.
	 */

	public byte[] getData() {
		return rep;
	}

	/**
	 * Set the buffer this element should use to hold its data.
	 */

	public void setData(byte[] buffer) {
		// The new buffer may be larger than the object; only getLength bytes are valid data.
		rep= buffer;
	}

	/**
	 * get the auxData in this pool element.
	 */

	public Object getAuxData() {
		return objectManager;
	}

	/**
	 * set the auxData assocated with this pool element.
	 */

	public void setAuxData(Object auxData) {
		// The element is never rebound to another manager. Any attempt to hand it to a different
		// ObjectManager is rejected, since the comparison is by identity.
		if (auxData != objectManager)
			throw new FatalInternalException("wrong ObjectManager");
	}

	/**
	 * Get this persistent object's reference.
	 */

	public final ObjectReference getObjRef() {
		return objRef;
	}

}
