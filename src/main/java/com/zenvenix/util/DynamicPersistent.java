package com.zenvenix.util;

import com.zenvenix.ClassInfo;
import com.zenvenix.Field;
import com.zenvenix.GenericObject;
import com.zenvenix.IPersistent;
import com.zenvenix.ObjectStoreException;
import com.zenvenix.SchemaException;
import com.zenvenix.imp.ObjectReference;

import java.lang.reflect.Array;
import java.util.Hashtable;

/**
 * The default superclass of the classes that tools.ClassBuilder builds from a database schema.
 * An application class may extend it too, to become persistent without writing its own
 * contents methods.
 * <p>
 * initializeContents, flushContents and clearContents move the persistent fields by reflection.
 * For the object's class and each of its superclasses below this class, the fields are those of
 * the class's ClassInfo, numbered from 1 in the order of <code>getFields()</code>, and each is
 * read or written with the GenericObject accessor for its type code.
 * <p>
 * Nothing here fetches or dirties the object: the accessors of a subclass are expected to use
 * <code>if (ODIObjectState &lt; 0) ObjectStore.fetch(this)</code> and
 * <code>if ((ODIObjectState &amp; 2) != 0) ObjectStore.dirty(this)</code> themselves.
 */
public class DynamicPersistent implements IPersistent
{
	/**
	 * The reflection lookups, computed once per class. Keys are classes, values are ClassFields[]
	 * with the class itself first and then its superclasses up to, not including, this class.
	 */
	private static final Hashtable classFieldsCache = new Hashtable(50);

	transient ObjectReference ODIref;

	/**
	 * Required of all IPersistent objects. Users should not set it.
	 */
	public transient byte ODIObjectState;

	/**
	 * Creates a transient object, as an application does with new. It becomes persistent when it
	 * is reached from a persistent object at commit, or when it is migrated.
	 */
	public DynamicPersistent()
	{}

	/**
	 * Used when the persistence layer instantiates the object. Fields are filled later by
	 * initializeContents.
	 */
	public DynamicPersistent(ClassInfo ci)
	{}

	public ObjectReference ODIgetRef()
	{return ODIref;}
	public void ODIsetRef(ObjectReference ref)
	{ODIref = ref;}
	public byte ODIgetState()
	{return ODIObjectState;}
	public void ODIsetState(byte s)
	{ODIObjectState = s;}

	/**
	 * Reads every persistent field of every class level from the GenericObject.
	 */
	public void initializeContents(GenericObject g)
	{
		ClassFields[] levels = getClassFields(getClass());
		try
		{
			for(int l = 0; l < levels.length; l++) {
				ClassFields cf = levels[l];
				for(int i = 0; i < cf.fields.length; i++)
					readField(g, i + 1, cf.classInfo, cf.fields[i], cf.javaFields[i]);
			}
		}
		catch (IllegalAccessException e)
		{
			throw new ObjectStoreException("Could not set a field of " + getClass().getName() + ": " + e.getMessage());
		}
	}

	/**
	 * Writes every persistent field of every class level to the GenericObject. Must mirror
	 * initializeContents field for field.
	 */
	public void flushContents(GenericObject g)
	{
		ClassFields[] levels = getClassFields(getClass());
		try
		{
			for(int l = 0; l < levels.length; l++) {
				ClassFields cf = levels[l];
				for(int i = 0; i < cf.fields.length; i++)
					writeField(g, i + 1, cf.classInfo, cf.fields[i], cf.javaFields[i]);
			}
		}
		catch (IllegalAccessException e)
		{
			throw new ObjectStoreException("Could not read a field of " + getClass().getName() + ": " + e.getMessage());
		}
	}

	/**
	 * Sets every persistent field to its default: 0, false or null.
	 */
	public void clearContents()
	{
		ClassFields[] levels = getClassFields(getClass());
		try
		{
			for(int l = 0; l < levels.length; l++) {
				ClassFields cf = levels[l];
				for(int i = 0; i < cf.fields.length; i++)
					clearField(cf.fields[i], cf.javaFields[i]);
			}
		}
		catch (IllegalAccessException e)
		{
			throw new ObjectStoreException("Could not clear a field of " + getClass().getName() + ": " + e.getMessage());
		}
	}

	/**
	 * Reads field number n, declared by the class of ci, into jf.
	 */
	private void readField(GenericObject g, int n, ClassInfo ci, Field f, java.lang.reflect.Field jf)
		throws IllegalAccessException
	{
		switch(f.getType()) {
			case 1: // byte
				jf.setByte(this, g.getByteField(n, ci));
				break;
			case 2: // char
				jf.setChar(this, g.getCharField(n, ci));
				break;
			case 3: // short
				jf.setShort(this, g.getShortField(n, ci));
				break;
			case 4: // int
				jf.setInt(this, g.getIntField(n, ci));
				break;
			case 5: // long
				jf.setLong(this, g.getLongField(n, ci));
				break;
			case 6: // float
				jf.setFloat(this, g.getFloatField(n, ci));
				break;
			case 7: // double
				jf.setDouble(this, g.getDoubleField(n, ci));
				break;
			case 8: // boolean
				jf.setBoolean(this, g.getBooleanField(n, ci));
				break;
			case 9: // String
				jf.set(this, f.isEmbedded() ? g.getEmbeddedStringField(n, ci) : g.getStringField(n, ci));
				break;
			case 15: // class
				if(f.isEmbedded())
					jf.set(this, g.getEmbeddedClassField(n, ci, embeddedInstance(jf, jf.get(this))));
				else
					jf.set(this, g.getClassField(n, ci));
				break;
			case 16: // interface
				jf.set(this, g.getClassField(n, ci));
				break;
			case 17: // array
				if(f.isEmbedded())
					jf.set(this, g.getEmbeddedArrayField(n, ci, embeddedArray(f, jf, jf.get(this))));
				else
					jf.set(this, g.getClassField(n, ci));
				break;
			default:
				throw unsupportedType(f);
		}
	}

	/**
	 * Writes jf into field number n, declared by the class of ci.
	 */
	private void writeField(GenericObject g, int n, ClassInfo ci, Field f, java.lang.reflect.Field jf)
		throws IllegalAccessException
	{
		switch(f.getType()) {
			case 1: // byte
				g.setByteField(n, jf.getByte(this), ci);
				break;
			case 2: // char
				g.setCharField(n, jf.getChar(this), ci);
				break;
			case 3: // short
				g.setShortField(n, jf.getShort(this), ci);
				break;
			case 4: // int
				g.setIntField(n, jf.getInt(this), ci);
				break;
			case 5: // long
				g.setLongField(n, jf.getLong(this), ci);
				break;
			case 6: // float
				g.setFloatField(n, jf.getFloat(this), ci);
				break;
			case 7: // double
				g.setDoubleField(n, jf.getDouble(this), ci);
				break;
			case 8: // boolean
				g.setBooleanField(n, jf.getBoolean(this), ci);
				break;
			case 9: // String
				if(f.isEmbedded())
					g.setEmbeddedStringField(n, (String)jf.get(this), ci);
				else
					g.setStringField(n, (String)jf.get(this), ci);
				break;
			case 15: // class
				// An embedded object has no null encoding, so a null field is stored as a new
				// instance of the declared class.
				if(f.isEmbedded())
					g.setEmbeddedClassField(n, embeddedInstance(jf, jf.get(this)), ci);
				else
					g.setClassField(n, jf.get(this), ci);
				break;
			case 16: // interface
				g.setClassField(n, jf.get(this), ci);
				break;
			case 17: // array
				// Likewise a null embedded array is stored as a new array of default elements. A
				// non-null one is passed as it is, and the GenericObject checks it.
				if(f.isEmbedded()) {
					Object array = jf.get(this);
					g.setEmbeddedArrayField(n, array != null ? array : embeddedArray(f, jf, null), ci);
				}
				else
					g.setClassField(n, jf.get(this), ci);
				break;
			default:
				throw unsupportedType(f);
		}
	}

	private void clearField(Field f, java.lang.reflect.Field jf)
		throws IllegalAccessException
	{
		switch(f.getType()) {
			case 1: // byte
				jf.setByte(this, (byte)0);
				break;
			case 2: // char
				jf.setChar(this, (char)0);
				break;
			case 3: // short
				jf.setShort(this, (short)0);
				break;
			case 4: // int
				jf.setInt(this, 0);
				break;
			case 5: // long
				jf.setLong(this, 0L);
				break;
			case 6: // float
				jf.setFloat(this, 0.0f);
				break;
			case 7: // double
				jf.setDouble(this, 0.0);
				break;
			case 8: // boolean
				jf.setBoolean(this, false);
				break;
			case 9: // String
			case 15: // class
			case 16: // interface
			case 17: // array
				jf.set(this, null);
				break;
			default:
				throw unsupportedType(f);
		}
	}

	/**
	 * The instance an embedded class field is read into or written from: the current value when
	 * it is exactly of the declared class, which the GenericObject requires, otherwise a new
	 * hollow instance of that class.
	 */
	private static IPersistent embeddedInstance(java.lang.reflect.Field jf, Object current)
	{
		if(current != null && current.getClass() == jf.getType())
			return (IPersistent)current;
		return ClassInfo.get(jf.getType()).create();
	}

	/**
	 * The array an embedded array field is read into: the current value when it has the embedded
	 * length, otherwise a new array of that length.
	 */
	private static Object embeddedArray(Field f, java.lang.reflect.Field jf, Object current)
	{
		int length = f.getEmbeddedLength();
		if(current != null && Array.getLength(current) == length)
			return current;
		return Array.newInstance(jf.getType().getComponentType(), length);
	}

	private SchemaException unsupportedType(Field f)
	{
		return new SchemaException("Field " + f.getName() + " of " + getClass().getName()
				+ " has type code " + f.getType() + ", which DynamicPersistent does not handle.");
	}

	/**
	 * Returns the persistent fields of c and of its superclasses below DynamicPersistent,
	 * computing them on first use. Concurrent first uses may compute them twice, with the same
	 * result.
	 */
	private static ClassFields[] getClassFields(Class c)
	{
		ClassFields[] levels = (ClassFields[])classFieldsCache.get(c);
		if(levels != null)
			return levels;

		int count = 0;
		for(Class k = c; !isBaseClass(k); k = k.getSuperclass())
			count++;
		levels = new ClassFields[count];
		int l = 0;
		for(Class k = c; !isBaseClass(k); k = k.getSuperclass())
			levels[l++] = new ClassFields(k);

		classFieldsCache.put(c, levels);
		return levels;
	}

	/**
	 * True for the classes where the walk up the superclasses stops: they hold no fields that
	 * are moved here. com.zenvenix.Persistent, a subclass of this one, is compared by name, as
	 * ClassInfo does; ClassInfo refuses to describe it.
	 */
	private static boolean isBaseClass(Class k)
	{
		return k == null || k == DynamicPersistent.class || k == Object.class
			|| k.getName().equals("com.zenvenix.Persistent");
	}

	/**
	 * The persistent fields that one class declares: its ClassInfo, the ClassInfo's fields, and
	 * the reflected field of the same name for each.
	 */
	private static final class ClassFields
	{
		final ClassInfo classInfo;
		final Field[] fields;
		final java.lang.reflect.Field[] javaFields;

		ClassFields(Class k)
		{
			classInfo = ClassInfo.get(k);
			Field[] fs = classInfo.getFields();
			// A null field array counts as no fields, as in ClassInfo.
			fields = (fs == null) ? new Field[0] : fs;
			javaFields = new java.lang.reflect.Field[fields.length];
			for(int i = 0; i < fields.length; i++) {
				try
				{
					javaFields[i] = k.getDeclaredField(fields[i].getName());
				}
				catch (NoSuchFieldException e)
				{
					throw new SchemaException("Class " + k.getName() + " declares no field " + fields[i].getName()
							+ ", which its ClassInfo lists.");
				}
				javaFields[i].setAccessible(true);
			}
		}
	}
}
