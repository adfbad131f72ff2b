package com.zenvenix.imp;

import com.zenvenix.ClassInfo;
import com.zenvenix.IPersistent;
import com.zenvenix.ObjectStoreException;
import com.zenvenix.PersistentTypeSummary;
import com.zenvenix.SchemaException;
import com.zenvenix.util.BitSet;
import java.lang.reflect.Array;
import java.util.HashMap;
import java.util.Vector;

/**
 * Type codes and layouts of the objects of the open database.
 *
 * <p>Type codes: 1 to 8 are the primitives byte, char, short, int, long, float, double and
 * boolean, 15 is String and 100 is java.lang.Object (as array elements), 20 and 21 are stored
 * Long and Double values, and a class gets 1000 plus its position in the database's schema. An
 * array type code holds its dimensions and element code (see Utilities.makeArrayTypeCode); a
 * String is stored as a one-dimensional array of its encoded bytes.
 *
 * <p>The schema string lists the classes in the order of their codes, each as
 * C&lt;name&gt;;1 (1 is the version of the entry), then B&lt;superclass&gt;; when the superclass
 * has persistent fields, then its own fields as Field.encode writes them, then }.
 */
public class SchemaManager
{
  public static final int STRING_TYPE_CODE = Utilities.makeArrayTypeCode(1, 15);
  public static final int OBJECT_TYPE_CODE = 100;
  public static final int LONG_TYPE_CODE = 20;
  public static final int DOUBLE_TYPE_CODE = 21;
  static final int FIRST_CLASS_TYPE_CODE = 1000;

  private static final String[] PRIMITIVE_NAMES =
    { null, "byte", "char", "short", "int", "long", "float", "double", "boolean" };
  private static final Class[] PRIMITIVE_CLASSES =
    { null, byte.class, char.class, short.class, int.class, long.class, float.class, double.class, boolean.class };

  protected ObjectAccess objectAccess;

  /** Class names in the order of their type codes. */
  protected Vector classNames = new Vector();

  /** Type code (Integer) by class name. */
  protected HashMap classCodes = new HashMap();

  /** Class name by type code (Integer). */
  protected HashMap codeNames = new HashMap();

  /** Layout by type code (Integer), built when first needed. */
  private HashMap layouts = new HashMap();

  protected String schemaString = "";

  /**
   * True once the schema of the open database was read in the current transaction.
   */
  protected boolean loaded;

  /**
   * The representation of a class: field offsets, size and reference slots.
   */
  private static class Layout
  {
    int[] mappingTable;
    int size;
    int[] refOffsets;
    ReferenceType[] lazyTypes;
  }

  public SchemaManager(ObjectAccess objectAccess)
  {
    this.objectAccess = objectAccess;
  }

  /**
   * True for a superclass that adds no persistent fields: the bases of persistent classes, and
   * any class that is not persistent itself.
   */
  public static boolean isPredefinedSuperClass(String className)
  {
    if (className.equals("java.lang.Object") || className.equals("com.zenvenix.Persistent")
        || className.equals("com.zenvenix.util.DynamicPersistent"))
      return true;
    try {
      return !IPersistent.class.isAssignableFrom(Utilities.findClass(className));
    } catch (ClassNotFoundException e) {
      return false;
    }
  }

  public static String[] closeOverTypeSummary(PersistentTypeSummary summary)
  {
    throw new ObjectStoreException("Type summaries are not supported in PSE or PSE Pro.");
  }

  /**
   * Appends the schema-string letter of a primitive field type.
   */
  public static void encodePrimitiveType(byte type, StringBuffer s)
  {
    s.append("bldfhmnk".charAt(type - 1));
  }

  /**
   * Replaces the known classes with those of a stored schema string.
   */
  protected void loadSchema(String schema)
  {
    classNames.clear();
    classCodes.clear();
    codeNames.clear();
    layouts.clear();
    schemaString = schema;
    for (int start = 0; start < schema.length(); start = schema.indexOf('}', start) + 1)
      addClass(schema.substring(start + 1, schema.indexOf(';', start)));
  }

  private int addClass(String className)
  {
    int code = FIRST_CLASS_TYPE_CODE + classNames.size();
    classNames.addElement(className);
    classCodes.put(className, new Integer(code));
    codeNames.put(new Integer(code), className);
    return code;
  }

  /**
   * Called after a class was added to the schema, to store the new schema string.
   */
  protected void schemaChanged()
  {
  }

  /**
   * The type code of a class, adding the class (and its persistent superclasses) to the schema
   * when it is new.
   */
  public int getClassAFTypeCode(String className)
  {
    Integer code = (Integer)classCodes.get(className);
    return code != null ? code.intValue() : addToSchema(ClassInfo.get(className));
  }

  private int addToSchema(ClassInfo ci)
  {
    ci.initialize();
    Class c;
    try {
      c = ci.getClassDescriptor();
    } catch (ClassNotFoundException e) {
      throw new SchemaException(e.getMessage());
    }
    StringBuffer entry = new StringBuffer("C").append(c.getName()).append(";1");
    Class superClass = c.getSuperclass();
    if (!isPredefinedSuperClass(superClass.getName())) {
      if (!classCodes.containsKey(superClass.getName()))
        addToSchema(ClassInfo.get(superClass));
      entry.append('B').append(superClass.getName()).append(';');
    }
    com.zenvenix.Field[] fields = ci.getFields();
    for (int i = 0; fields != null && i < fields.length; i++)
      fields[i].encode(entry, true);
    schemaString = schemaString + entry.append('}');
    int newCode = addClass(c.getName());
    schemaChanged();
    return newCode;
  }

  /**
   * The type code of an instance: a class, an array, a String or a stored Long or Double.
   */
  public int getAFTypeCode(Object instance)
  {
    if (instance instanceof String)
      return STRING_TYPE_CODE;
    if (instance instanceof Long)
      return LONG_TYPE_CODE;
    if (instance instanceof Double)
      return DOUBLE_TYPE_CODE;
    Class c = instance.getClass();
    if (!c.isArray())
      return classCode(c);
    int dims = 0;
    while (c.isArray()) {
      dims++;
      c = c.getComponentType();
    }
    // A String takes one dimension itself: String[] is a two-dimensional array of code 15.
    if (c == String.class)
      return Utilities.makeArrayTypeCode(dims + 1, 15);
    int element = Utilities.getPrimitiveOrWrapperTypeCode(c);
    if (!c.isPrimitive())
      element = IPersistent.class.isAssignableFrom(c) ? classCode(c) : OBJECT_TYPE_CODE;
    return Utilities.makeArrayTypeCode(dims, element);
  }

  private int classCode(Class c)
  {
    Integer code = (Integer)classCodes.get(c.getName());
    return code != null ? code.intValue() : addToSchema(ClassInfo.get(c));
  }

  private String getClassName(int aft)
  {
    String name = (String)codeNames.get(new Integer(aft));
    if (name == null)
      throw new SchemaException("Type code " + aft + " is not in the schema of the database.");
    return name;
  }

  public ClassInfo getClassInfo(int aft)
  {
    return ClassInfo.get(getClassName(aft));
  }

  public Class getClassDescriptor(int aft) throws ClassNotFoundException
  {
    return getClassInfo(aft).getClassDescriptor();
  }

  public int getDefaultAVTypeCode(int aft)
  {
    return aft;
  }

  /**
   * The Java class of the elements or instances of a type code.
   */
  Class getElementClass(int code) throws ClassNotFoundException
  {
    if (code >= 1 && code <= 8)
      return PRIMITIVE_CLASSES[code];
    if (code == 15)
      return String.class;
    if (code == OBJECT_TYPE_CODE)
      return Object.class;
    return getClassDescriptor(code);
  }

  /**
   * A new array for an array type code and element count.
   */
  Object newArray(int aft, int count) throws ClassNotFoundException
  {
    int code = Utilities.arrayElementTypeCode(aft);
    Class element = getElementClass(code);
    int dims = Utilities.arrayDimensions(aft) - (code == 15 ? 1 : 0);
    if (dims > 1)
      element = Array.newInstance(element, new int[dims - 1]).getClass();
    return Array.newInstance(element, count);
  }

  public String getTypeName(int typeCode)
  {
    if (typeCode == STRING_TYPE_CODE)
      return "java.lang.String";
    if (Utilities.isArrayTypeCode(typeCode)) {
      int code = Utilities.arrayElementTypeCode(typeCode);
      String name = getTypeName(code);
      for (int i = Utilities.arrayDimensions(typeCode) - (code == 15 ? 1 : 0); i > 0; i--)
        name = name + "[]";
      return name;
    }
    if (typeCode >= 1 && typeCode <= 8)
      return PRIMITIVE_NAMES[typeCode];
    switch (typeCode) {
      case 15: return "java.lang.String";
      case OBJECT_TYPE_CODE: return "java.lang.Object";
      case LONG_TYPE_CODE: return "java.lang.Long";
      case DOUBLE_TYPE_CODE: return "java.lang.Double";
      default: return getClassName(typeCode);
    }
  }

  public int[] getMappingTable(int aft)
  {
    return Utilities.isArrayTypeCode(aft) || aft < FIRST_CLASS_TYPE_CODE ? null : getLayout(aft).mappingTable;
  }

  public int linearRepSize(int aft, int elementCount)
  {
    if (Utilities.isArrayTypeCode(aft))
      return elementCount * objectAccess.arrayElementSize(aft);
    if (aft == LONG_TYPE_CODE || aft == DOUBLE_TYPE_CODE)
      return 8;
    return getLayout(aft).size;
  }

  /**
   * The reference slots of a representation, or null when it has none.
   */
  public ObjectReferencesEnumeration getObjectReferencesEnumeration(int aft, int elementCount)
  {
    if (Utilities.isArrayTypeCode(aft)) {
      if (elementCount == 0 || objectAccess.arrayElementSize(aft) != objectAccess.referenceSize)
        return null;
      int[] offsets = new int[elementCount];
      for (int i = 0; i < elementCount; i++)
        offsets[i] = i * objectAccess.referenceSize;
      return new ObjectReferencesEnumeration(offsets, null);
    }
    if (aft < FIRST_CLASS_TYPE_CODE)
      return null;
    Layout layout = getLayout(aft);
    return layout.refOffsets.length == 0 ? null : new ObjectReferencesEnumeration(layout.refOffsets, layout.lazyTypes);
  }

  private Layout getLayout(int aft)
  {
    Integer key = new Integer(aft);
    Layout layout = (Layout)layouts.get(key);
    if (layout == null) {
      layout = computeLayout(getClassInfo(aft));
      layouts.put(key, layout);
    }
    return layout;
  }

  /**
   * Lays out the persistent fields of a class and its persistent superclasses, in field-number
   * order, one after the other.
   */
  private Layout computeLayout(ClassInfo ci)
  {
    ci.initialize();
    Vector chain = new Vector();
    try {
      for (Class c = ci.getClassDescriptor(); ; c = c.getSuperclass()) {
        chain.insertElementAt(ClassInfo.get(c), 0);
        if (isPredefinedSuperClass(c.getSuperclass().getName()))
          break;
      }
    } catch (ClassNotFoundException e) {
      throw new SchemaException(e.getMessage());
    }
    Vector refs = new Vector(), lazy = new Vector();
    Layout layout = new Layout();
    com.zenvenix.Field[] own = ci.getFields();
    layout.mappingTable = new int[ci.fieldNumberOffset + (own == null ? 0 : own.length) + 1];
    int offset = 0;
    for (int k = 0; k < chain.size(); k++) {
      ClassInfo level = (ClassInfo)chain.elementAt(k);
      level.initialize();
      com.zenvenix.Field[] fields = level.getFields();
      for (int i = 0; fields != null && i < fields.length; i++) {
        com.zenvenix.Field f = fields[i];
        layout.mappingTable[level.fieldNumberOffset + i + 1] = offset;
        int size = f.getSize(objectAccess.referenceSize);
        if (size < 0) {
          Layout embedded = computeLayout(ClassInfo.get(((ClassField)f).getClassName()));
          for (int j = 0; j < embedded.refOffsets.length; j++) {
            refs.addElement(new Integer(offset + embedded.refOffsets[j]));
            lazy.addElement(embedded.lazyTypes[j]);
          }
          size = embedded.size;
        } else if (f.isReference()) {
          refs.addElement(new Integer(offset));
          lazy.addElement(null);
        } else if (f.getReferenceType() != null) {
          ReferenceType rt = f.getReferenceType();
          for (int j = 0; j < size; j += rt.size()) {
            refs.addElement(new Integer(offset + j));
            lazy.addElement(rt);
          }
        }
        offset += size;
      }
    }
    layout.size = offset;
    layout.refOffsets = new int[refs.size()];
    layout.lazyTypes = new ReferenceType[refs.size()];
    for (int i = 0; i < refs.size(); i++) {
      layout.refOffsets[i] = ((Integer)refs.elementAt(i)).intValue();
      layout.lazyTypes[i] = (ReferenceType)lazy.elementAt(i);
    }
    return layout;
  }

  /**
   * The type codes of c and of the classes of the schema that extend it; for an array class, of
   * the arrays of as many dimensions of its element class and of the classes that extend it.
   */
  public BitSet getAFTSubClasses(Class c, Database db)
  {
    BitSet set = new BitSet();
    if (c == String.class)
      set.set(STRING_TYPE_CODE);
    else if (c == Long.class)
      set.set(LONG_TYPE_CODE);
    else if (c == Double.class)
      set.set(DOUBLE_TYPE_CODE);
    else if (c.isArray() && !IPersistent.class.isAssignableFrom(Utilities.getArrayClassElementType(c)))
      set.set(getAFTypeCode(Array.newInstance(c.getComponentType(), 0)));
    extendAFTSubClasses(c, set, db);
    return set;
  }

  /**
   * Adds the classes of the schema that extend c, or for an array class the arrays of those that
   * extend its element class.
   */
  public void extendAFTSubClasses(Class c, BitSet set, Database db)
  {
    // The name of an array class starts with a [ for each dimension.
    int dims = c.getName().lastIndexOf('[') + 1;
    Class element = Utilities.getArrayClassElementType(c);
    for (int i = 0; i < classNames.size(); i++) {
      try {
        if (element.isAssignableFrom(Utilities.findClass((String)classNames.elementAt(i))))
          set.set(dims == 0 ? FIRST_CLASS_TYPE_CODE + i : Utilities.makeArrayTypeCode(dims, FIRST_CLASS_TYPE_CODE + i));
      } catch (ClassNotFoundException e) {
      }
    }
  }

  /**
   * The representation sizes of the class type codes in set.
   */
  public int[] getAFTSizes(BitSet set)
  {
    int[] sizes = new int[set.cardinality()];
    int n = 0;
    for (int code = set.nextSetBit(0); code >= 0; code = set.nextSetBit(code + 1))
      sizes[n++] = linearRepSize(code, 0);
    return sizes;
  }
}
