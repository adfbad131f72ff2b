package com.zenvenix.tools;

import com.zenvenix.Database;
import com.zenvenix.IPersistent;
import com.zenvenix.filter.classfile.AttributeVector;
import com.zenvenix.filter.classfile.ClassField;
import com.zenvenix.filter.classfile.ClassFile;
import com.zenvenix.filter.classfile.ClassMethod;
import com.zenvenix.filter.classfile.CodeAttribute;
import com.zenvenix.filter.classfile.ConstClass;
import com.zenvenix.filter.classfile.ConstantPool;
import com.zenvenix.filter.classfile.ExceptionTable;
import com.zenvenix.filter.classfile.Insn;
import com.zenvenix.filter.classfile.InsnTarget;
import com.zenvenix.filter.classfile.VMConstants;
import com.zenvenix.imp.ByteArrayClassLoader;
import com.zenvenix.imp.Utilities;

import java.io.IOException;

/**
 * Builds classes from the schema string a database reports, for names that cannot be loaded.
 * Generated classes have public fields and a public constructor taking ClassInfo.
 */
public class ClassBuilder implements VMConstants {

  /**
   * Find a class.  If not present try to build it from the
   * database schema.  If not possible rethrow the exception.
   */
  static public Class findClass(String name,Database db)
      throws ClassNotFoundException {
    // Building is tried only after lookup fails and the database has a schema. If nothing can be
    // built, the original exception is rethrown.
    Class c = null;
    try {
      c = Utilities.findClass(name);
    } catch (ClassNotFoundException cnfe) {
      String schema = ((com.zenvenix.imp.Database)db).serverGetSchemaString();
      if (null != schema) {
        ClassBuilder cb = new ClassBuilder(schema,name);
        c = cb.buildClass();
      }
      if (null == c) {
        throw cnfe;
      }
    }
    return c;
  }

  /**
   * Find all the classes in a database
   */
  static public void findAllClasses(Database db) {
    String [] classNames = ((com.zenvenix.imp.Database)db).serverGetSchemaClasses();
    // Each name is tried on its own. Names that cannot be found or built are skipped.
    for (int i = 0, len = classNames.length; i < len; i ++) {
      try {
        ClassBuilder.findClass(classNames[i],db);
      } catch (ClassNotFoundException cnfe) {
        // ignore
      }
    }
  }

  private ByteArrayClassLoader classLoader;
  /**
   * Adds a public <init>(ClassInfo) that only passes its argument to the superclass's
   * <init>(ClassInfo), so the superclass must declare one. maxStack and maxLocals of 2 cover
   * 'this' and the argument.
   */
  static public void createHollowConstructor(ClassFile cf) {
     ConstantPool cp = cf.pool();
     AttributeVector methodAttrs ;
     ClassMethod hollowConstructor;

     // Construct the init method:
     methodAttrs = new AttributeVector();

     hollowConstructor = new ClassMethod(
	ACC_PUBLIC,
	cp.addUtf8("<init>"),
	cp.addUtf8("(Lcom/zenvenix/ClassInfo;)V"), // arg is ClassInfo
	methodAttrs
     );

     // Build the method's Code attribute
      int maxLocals = 2;
      int maxStack = 2;
      Insn root, pointer;

     pointer = root = new InsnTarget();

     ConstClass superClassName =    cf.superName();
     //
     // Constructor comes in with ClassInfo as arg
     //   - aload_0 is this object
     //   - aload_1 is the ClassInfo
     //
     pointer = pointer
	     .append(Insn.create(opc_aload_0))
	     .append(Insn.create(opc_aload_1))
	     .append(Insn.create(
		 opc_invokespecial,
		 cp.addMethodRef(superClassName.asString(),
		     "<init>",
		     "(Lcom/zenvenix/ClassInfo;)V")))
	     .append(Insn.create(opc_return));

      // Append the attribute to the end of the method attributes:
      methodAttrs.addElement(new CodeAttribute(
	  cp.addUtf8("Code"),
	  maxStack,
	  maxLocals,
	  root,
	  new ExceptionTable(),
	  new AttributeVector()
	  ));

     cf.addMethod(hollowConstructor);


  }

  private ClassBuilder(String ss,String n) {
    schemaString = ss;
    className = n;
    classLoader = Utilities.getClassLoader();
  }

  /**
   * Each missing class gets a fresh builder, because a builder parses only once.
   */
  private Class findClass(String name) throws ClassNotFoundException {
    Class c = null;
    try {
      c = Utilities.findClass(name);
    } catch (ClassNotFoundException cnfe) {
      if (null != schemaString) {
        ClassBuilder cb = new ClassBuilder(schemaString,name);
        c = cb.buildClass();
      }
      if (null == c) {
        throw cnfe;
      }
    }
    return c;
  }

  /**
   * Unlike findClass, this returns null instead of throwing when nothing can be built.
   */
  private Class findInterface(String name) {
    Class c = null;
    try {
      c = Utilities.findClass(name);
    } catch (ClassNotFoundException cnfe) {
      if (null != schemaString) {
        ClassBuilder cb = new ClassBuilder(schemaString,name);
        c = cb.buildInterface();
      }
    }
    return c;
  }

  private Class buildClass() {
    // position advances once parsing starts, so each instance builds at most one class.
    if (position > 0) {
      // can't reenter in the middle
      return null;
    }
    String key = "C" + className + ";";
    int p = schemaString.indexOf(key);
    if (p < 0) {
      return null;
    }
    // Points one character past the key "C" + name + ";". For example, a 3-character name gives a
    // 5-character key, so start = p + 6.
    int start = p + className.length() + 3;

    // Get the superclass
    boolean needsIPersistent = true;
    String superClassName = "com.zenvenix.util.DynamicPersistent";
    if (schemaString.charAt(start) == 'B') {
      // has a base class
      p = schemaString.indexOf(";",start);
      superClassName = schemaString.substring(start+1,p);
      Class superClass = null;
      try {
         // The superclass is resolved or built first. If it fails, no class is produced.
         superClass = findClass(superClassName);
      } catch (ClassNotFoundException cnfe) {
        // can't find superclass return
        return null;
      }
      if (null == superClass) {
        return null;
      }
      // IPersistent is added only when the superclass does not already implement it.
      needsIPersistent =
        !IPersistent.class.isAssignableFrom(superClass);
    }

    classFile = new ClassFile(
        Utilities.getClassVMName(className),
        Utilities.getClassVMName(superClassName)
    );
    ConstantPool pool = classFile.pool();

    // Make this class public to avoid access violations when instantiated:
    classFile.setAccessFlags(ACC_PUBLIC);

    ConstClass serializableInterfaceName = pool.addClass(
	"java/io/Serializable");
    classFile.addInterface(serializableInterfaceName);

    // Add the hollow constructor to our new class:
    this.createHollowConstructor(classFile);

    // Add IPersistent unless the superclass already implements it
    if (needsIPersistent) {
       ConstClass persistentInterfaceName = pool.addClass(
            "com/zenvenix/IPersistent");
      classFile.addInterface(persistentInterfaceName);
    }

    // Add the fields with the right names and types
    position = start;
    // Skips 'B', the superclass name and ';'. For example, "x.Y" moves position by 5.
    if (!superClassName.equals("com.zenvenix.util.DynamicPersistent")) {
      position += superClassName.length() + 2;
    }
    // Stops at '}' or at the first type code that is not handled. Fields after that are not added.
    while (findNextField())
    { }

    // Get the byte array and create the new class
    byte[] newClassBits = getClassFileBytes();
    if (null == newClassBits) {
      return null;
    } else {
      return classLoader.addClass(className,newClassBits);
    }
  }


  /**
   * Builds an empty public interface with no members, enough for the name to resolve.
   */
  private Class buildInterface() {
    classFile = new ClassFile(
        Utilities.getClassVMName(className),
        Utilities.getClassVMName("java.lang.Object")
    );

    // Make interface
    classFile.setAccessFlags(ACC_PUBLIC | ACC_INTERFACE);

    // Get the byte array and create the new interface
    byte[] newClassBits = getClassFileBytes();
    return classLoader.addClass(className,newClassBits);
  }


  /**
   * Each field is one skipped character, the name up to ';', then a type code. '}' ends the list.
   */
  private boolean findNextField() {
    if (schemaString.charAt(position) == '}') {
      return false;
    }
    position++;
    int p = schemaString.indexOf(";",position);
    String fieldName = schemaString.substring(position,p);
    position += fieldName.length() + 1;
    return handleType(fieldName,0);
  }

  /**
   * Consumes one type code at position and adds the field. arrayPlaces is the number of array
   * dimensions.
   */
  private boolean handleType(String fieldName,int arrayPlaces) {

    // Check for primitive
    char c = schemaString.charAt(position);
    // Handle persistent class as instance of persistent
    if (c == 'L') {
      // So 'L' produces an int field, the same as 'f'.
      c = 'f';
    }
    if (Character.isLowerCase(c)) {
       switch (c) {
         case 'b' : position ++;  addField(byte.class.getName(), fieldName,arrayPlaces); return true;
         case 'd' : position ++;  addField(short.class.getName(), fieldName,arrayPlaces); return true;
         case 'f' : position ++;  addField(int.class.getName(), fieldName,arrayPlaces); return true;
         case 'h' : position ++;  addField(long.class.getName(), fieldName,arrayPlaces); return true;
         case 'k' : position ++;  addField(boolean.class.getName(), fieldName,arrayPlaces); return true;
         case 'l' : position ++;  addField(char.class.getName(), fieldName,arrayPlaces); return true;
         case 'm' : position ++;  addField(float.class.getName(), fieldName,arrayPlaces); return true;
         case 'n' : position ++;  addField(double.class.getName(), fieldName,arrayPlaces); return true;
         default : ;
       }
    }

    // Check for array of string (which starts with two array markers)
    if (schemaString.regionMatches(position,"[]o",0,3)) {
      position += 3;
      addField("java.lang.String", fieldName,arrayPlaces);
      return true;
    }

    // Reference to another class or interface
    if ((c == 'T') || (c == 'S')) {
      position++;
      int p = schemaString.indexOf(";",position);
      String referenceName = schemaString.substring(position,p);
      // The field is added with this type name whether or not the interface could be built.
      if (c == 'S') {
        // Attempt to create the required interface
        findInterface(referenceName);
      } else if (schemaString.indexOf("C" + referenceName + ";") < 0) {
        // A class without an entry has no stored object, so an empty class serves the field
        try {
          new ClassBuilder(schemaString + "C" + referenceName + ";1}",referenceName).findClass(referenceName);
        } catch (ClassNotFoundException cnfe) {
          // never found
        }
      }
      // Create reference to the class (if not there never found)
      position += referenceName.length() + 1;
      addField(referenceName, fieldName,arrayPlaces);
      return true;
    }

    // Built-in reference
    if (c == 'O') {
       position++;
       addField("java.lang.Object", fieldName,arrayPlaces);
       return true;
    }

    // Predefined 1.0 classes
    if (c == 'P') {
       position++;
       addField("com.zenvenix.Persistent", fieldName,arrayPlaces);
       return true;
    }

    // 1.1 Wrapped classes
    if (c == 'W') {
       // Consumes the 'W' and one kind character. An unhandled kind advances by one and returns
       // false, ending the field list.
       char wc = schemaString.charAt(position+1);
           if (wc == 'k') {
               position += 2;
               addField("java.lang.Boolean",fieldName,arrayPlaces);
               return true;
           }
           if (wc == 'b') {
               position += 2;
               addField("java.lang.Byte",fieldName,arrayPlaces);
               return true;
           }
           if (wc == 'd') {
               position += 2;
               addField("java.lang.Short",fieldName,arrayPlaces);
               return true;
           }
           if (wc == 'l') {
               position += 2;
               addField("java.lang.Character",fieldName,arrayPlaces);
               return true;
           }
           if (wc == 'f') {
               position += 2;
               addField("java.lang.Integer",fieldName,arrayPlaces);
               return true;
           }
           if (wc == 'm') {
               position += 2;
               addField("java.lang.Float",fieldName,arrayPlaces);
               return true;
           }

       // doubles/longs are not supported
       position++;
       return false;
    }

    // C++ object reference
    if (c == 'Q') {
       // Consumes two characters.
       position += 2;
       addField("com.zenvenix.jcpp.CPlusPlus", fieldName,arrayPlaces);
       return true;
    }

    // Recursive array stuff
    if (c == '[') {
      // Each dimension marker is two characters. For example, "[][]f" gives dim 2 and a
      // two-dimensional int field.
      int dim = 0;
      while (schemaString.charAt(position) == '[') {
        dim++;
        position += 2;
      }
      return handleType(fieldName,dim);
    }

    // Any other code ends the field list.
    return false;
  }
  private void addField(String typeName, String fieldName,int arrayPlaces) {
    if (arrayPlaces > 0) {
      // make sure we get the array class name right
      typeName = Utilities.makeArrayClassName(typeName,arrayPlaces);
    }
    String typeDescription = Utilities.getClassNameSignature(typeName);
    doAddField(typeDescription,fieldName,arrayPlaces);
  }

  private void doAddField(
      String typeDescription,
      String fieldName,
      int arrayPlaces) {
    ConstantPool myPool = classFile.pool();
    // Generated fields are public and carry no attributes.
    classFile.addField(new ClassField(
        ACC_PUBLIC,
        myPool.addUtf8(fieldName),
        myPool.addUtf8(typeDescription),
        new AttributeVector()
    ));
  }

  /**
   * Returns null on IOException.
   */
  private byte[] getClassFileBytes() {
    try {
	return classFile.getBytes();
    } catch (IOException ignore) {
    }
    return null;
  }

  final String schemaString;
  final String className;
  /**
   * Parse cursor into schemaString. 0 means parsing has not started.
   */
  int position = 0;
  ClassFile classFile;
};
