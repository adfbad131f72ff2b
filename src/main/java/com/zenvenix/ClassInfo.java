package com.zenvenix;

import com.zenvenix.imp.ArrayField;
import com.zenvenix.imp.SchemaManager;
import com.zenvenix.imp.Utilities;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * This class is normally subclassed by system tools, and used by applications
 * which have some rules on class of the persistent objects.
 * <p>
 * Initialization of ClassInfo is normally done lazily in accessing the fields,
 * so the class name is an argument to the constructors and a field of the
 * ClassInfo object.
 *<p>
 * Though this interface is public, its use is generally restricted to system
 * tools and metadata management agents.
 */

public abstract class ClassInfo
{
    /**
     * Set by the constructor, or filled in lazily from getClassDescriptor() in initializeInternal.
     */
    protected Class theClass;
    protected String theClassName;
    /**
     * Set before initializeInternal runs, so if that throws, the flag stays true and later
     * initialize() calls do nothing.
     */
    protected boolean initialized = false;
    /**
     * Count of persistent fields in all superclasses; e.g. a superclass with offset 2 and 3 fields
     * gives 5.
     */
    public int fieldNumberOffset = 0;

    /**
     * The declared field order is reversed on some IBM Java versions.
     */
    private static boolean isIBMJava = System.getProperty("java.vendor")
                                        .equalsIgnoreCase("IBM Corporation");
    /**
     * java.version is compared as a string, e.g. "1.4.2" is at least "1.2" and below "1.5", so it
     * falls in the reversed range.
     */
    private static boolean isIBMJava2 = isIBMJava &&
        System.getProperty("java.version").compareTo("1.2") >= 0;

    private static boolean isIBMJava5 = isIBMJava &&
        System.getProperty("java.version").compareTo("1.5") >= 0;

    // IBM Java from 1.2 up to, but not including, 1.5
    private static boolean fieldsInReverseOrder = isIBMJava2 && !isIBMJava5;

    /**
     * A hash table to maintain a registry of the class info objects.
     */
    private static final Hashtable registry = new Hashtable (50);

    /**
     * Hash tables to hold name declarations for transient and persistent fields
     */
    private static Hashtable persistentFields = new Hashtable (10);
    private static Hashtable transientFields = new Hashtable (10);

    /**
     * Hash table to hold name declarations for indexable fields
     */
    private static Hashtable indexableFields = new Hashtable (10);

    /**
     * Values are the field name itself for plain embedding, or an Integer length from
     * noteEmbeddedString; computeFields tells them apart by type.
     */
    private static HashMap embeddableFields  = new HashMap (10);

    /**
     * Internal constant for keeping track of the pattern of field assignments
     */
    private static final int NOTE_FIELD_PERSISTENT = 1;
    /**
     * Only a transient declaration may name a field that is absent from an already registered
     * class.
     */
    private static final int NOTE_FIELD_TRANSIENT  = 2;
    private static final int NOTE_FIELD_INDEXABLE  = 3;
    private static final int NOTE_FIELD_EMBEDDED   = 4;

    /**
     * Factory method that systems tool should call after a new ClassInfo
     * is allocated and registered in a class registry in ClassInfo.
     * @param ci the classInfo object to be registered.
     * @return The same object is returned.
     * 
     */
    public static ClassInfo register(ClassInfo ci) {
        if (ci == null) {
            Utilities.throwNullArgumentException("ClassInfo", "register", "classInfo");
        }

        // Without a name, the described class must load now; a ClassNotFoundException is rethrown
        // as a SchemaException.
        if (ci.theClassName == null) {
            try {
                ci.theClassName = ci.getClassDescriptor().getName();
            } catch (ClassNotFoundException e) {
                throw new SchemaException(e.getMessage());
            }
        }

        // Keyed by class name only, so registering another ClassInfo under the same name replaces
        // the first.
        registry.put(ci.theClassName, ci);
        return ci;
    }

    /**
     * This method initializes the class info from information available via
     * reflection or from the class itself if it is a generated class descriptor
     * in the form of a subclass of ClassInfo. It completes the ClassInfo for
     * the purposes of meta-data management.
     *<p>
     * Initialization happens only once; later calls return immediately.
     */
    public final void initialize()
    {
        // The flag is set before initializeInternal, so a recursive initialize() on this object
        // from the same thread returns at once.
        synchronized (this) {
            if (initialized)
                return;
            initialized = true;
            initializeInternal();
        }
    }
    
    /**
     * Real implementation of initialize() called by the {@linkplain #initialize()}
     */
    protected void initializeInternal() {
        // theClass and theClassName are each filled from the other and must name the same class.
        try {
            if (theClass == null) {
                theClass = getClassDescriptor();
            }

            if (theClassName == null) {
                theClassName = theClass.getName();
            } else if (!theClassName.equals(theClass.getName())) {
                throw new SchemaException("Class obtained via getClassDescriptor():" 
                        + theClass.getName() 
                        + " differs from the class name used to"
                        + "register the class:" + theClassName);
            }
        } catch (ClassNotFoundException e) {
            throw new SchemaException(e.getMessage());
        }

        // Interfaces return before any offset is computed, so fieldNumberOffset keeps its current
        // value.
        if (theClass.isInterface()) {
            return;
        }

        //
        // com.zenvenix.Persistent itself must not be registered
        //
        if (theClass == Persistent.class) {
            // Reached only when the class is com.zenvenix.Persistent itself.
            throw new SchemaException("Attempt to register class com.zenvenix.Persistent");
        }

        String superName = theClass.getSuperclass().getName();
        // Superclasses known to SchemaManager add no fields, so numbering starts at zero.
        if (SchemaManager.isPredefinedSuperClass(superName)) {
            fieldNumberOffset = 0;
        } else {
            ClassInfo super_ci;
            try {
                // The superclass must resolve through get(), which may register it; otherwise this
                // class cannot be numbered.
                super_ci = ClassInfo.get(superName);
            } catch (ClassNotRegisteredException e) {
                throw new SchemaException("While initializing " + theClassName + ": ClassInfo for "
                                               + superName + " should have been registered.");
            }
            // recurse (post order)
            super_ci.initialize();
            // A null superclass field array counts as zero fields.
            fieldNumberOffset = super_ci.fieldNumberOffset + 
                    ((super_ci.getFields() == null) ? 0 : super_ci.getFields().length);
        }
    }

    /**
     * Static method to return a class info object for the given class.
     * <p>
     * This can obtain a classInfo if it is registered,
     * if there is a generated classInfo, and if it is about a dynamic class.
     */
    public static ClassInfo get(String className) {
        if (className == null) {
            Utilities.throwNullArgumentException("ClassInfo", "get", "className");
        }
        
        // Fast path for a name that is already registered.
        ClassInfo ci = (ClassInfo) registry.get(className);  
        if (ci != null) return ci;
        Class theClass = null;
        try {
            // A load failure leaves theClass null. The registry is checked again after loading in
            // case loading registered the class.
            theClass = Utilities.findClass(className);
        } catch (ClassNotFoundException e) {}

        ci = (ClassInfo)registry.get(className);
        if (ci != null) {
            return ci;
        }
        // A null theClass here makes findAndRegister throw ClassNotRegisteredException.
        return findAndRegister(className, theClass);
    }

    /**
     * Static method to return a class info object for the given class.
     * <p>
     * This can obtain a classInfo if it is registered,
     * if there is a generated classInfo, and if it is about a dynamic class.
     */
    public static ClassInfo get(Class theClass) {
        if (theClass == null) {
            Utilities.throwNullArgumentException("ClassInfo", "get", "theClass");            
        }
        
        // Lookup is by name only, so same-named classes from different loaders share one entry.
        String className = theClass.getName();
        ClassInfo ci = (ClassInfo) registry.get(className);
        if (ci != null) {
            return ci;
        }
        return findAndRegister(className, theClass);
    } 
    
    /** This is a helper for seeing if we know how to persist a given class.
     * Our main sources of information are:
     * - A generated class derived from ClassInfo
     * - An interface
     * - A dynamic class which implements IPersistent
     * Otherwise a ClassNotRegisteredException is thrown.
     */
    private static ClassInfo findAndRegister(String className, Class theClass) {
        if (theClass == null) {
            throw new ClassNotRegisteredException(className);
        }
        // The generated descriptor is the class name plus "ClassInfo", e.g. a.B looks for
        // a.BClassInfo, loaded through the class's own loader.
        ClassInfo ci = findClassInfo(className + "ClassInfo", className,
                theClass.getClassLoader());
        if (ci == null) {
            // Built-in descriptors for interfaces and IPersistent implementors are used only when
            // no generated descriptor exists.
            if (theClass.isInterface()) {
                ci = new InterfaceInfo(theClass);
            } else if (IPersistent.class.isAssignableFrom(theClass)) {
                ci = new DynamicClassInfo(theClass);
            }
        }

        if (ci == null) {
            throw new ClassNotRegisteredException(className);
        }
        // Everything found here is registered, so later get() calls take the fast path.
        return register(ci);
    }
    /**
     * Get a ClassInfo object for a dynamic class whose fields are
     * computed later.
     */
    public static ClassInfo getDynamic(String className)
    {
        return getDynamic(className, null);
    }


    /**
     * Get a ClassInfo object for a dynamic class. It is important to note
     * the following things about dynamically created ClassInfo objects:
     * <ul>
     *   <li> The ObjectStore fields are NOT inferred from the class fields,
     *        but have to be supplied as a parameter to this call.
     *   <li> This method does not register the associated class;
     *    </li>
     * </ul>
     */
    public static ClassInfo getDynamic(String className, Field fields[])
    {
        // The result is not registered, so get() by the same name will not find it.
        return new DynamicClassInfo(className, fields);
    }


    /**
     * Static method to remove, from the classInfo registry, the class info
     * object for the given class.
     */
    public static void remove(String className) {
        if (className == null) {
            Utilities.throwNullArgumentException("ClassInfo", "remove", "className");
        }

        // Removing a name that is not registered has no effect.
        registry.remove(className);
    }

    /**
     *   This is the basic constructor; the class is obtained lazily
     * when the initialize method is called.
     */
    protected ClassInfo() {}

    /**
     *   This constructor takes the associated class as a parameter.
     */
    protected ClassInfo(Class theClass) {
        this.theClass = theClass;
    }

    public abstract IPersistent create();

    public abstract com.zenvenix.Field[] getFields();

    public abstract Class getClassDescriptor() throws ClassNotFoundException;

    /**
     * Returns null rather than throwing when the class is missing, is not a ClassInfo, cannot be
     * instantiated or describes another class.
     */
    private static ClassInfo findClassInfo(String clExName, String className,
                                           ClassLoader loader) {
        Class c = null;
        try {
            // Passing true runs the descriptor class's static initializers when it is loaded.
            c = Class.forName(clExName, true, loader);
        } catch (java.lang.ClassNotFoundException e) {
            return null;
        }
        if (!ClassInfo.class.isAssignableFrom(c)) {
            return null;
        }
        ClassInfo ci = null;
        // A descriptor without an accessible no-argument constructor is treated as not found.
        try {
            ci = (ClassInfo) c.newInstance();
        } catch (InstantiationException e) {
        } catch (IllegalAccessException e) {
        }
        if (ci == null) {
            return null;
        }
        try {
            // Rejects a descriptor whose name matches but which describes a different class.
            if (!ci.getClassDescriptor().getName().equals(className)) {
                return null;
            }
        } catch (ClassNotFoundException e) {
            return null;
        }
        return ci;
    }

    public static void noteEmbeddedField(String fqFieldName) {
        // The schema check runs first, so an inconsistent declaration throws before the transient
        // check.
        checkFieldDeclaration(fqFieldName, NOTE_FIELD_EMBEDDED) ;
        //
        // Make it an error to declare a transient field to be embedded
        //
        if (transientFields.get(fqFieldName) != null) {
            throw new SchemaException("Field: " + fqFieldName +
                    " was previously declared to be transient via a " +
                    "call to ClassInfo.notePersistentField()") ;
        }
        // The name as value means no length; noteEmbeddedString then replaces it with an Integer.
        embeddableFields.put(fqFieldName, fqFieldName) ;
    }

    public static void noteEmbeddedString(String fqFieldName, int length) {
        noteEmbeddedField(fqFieldName) ;
        // Overwrites the plain marker from noteEmbeddedField, so the length is kept, e.g. 32
        // stores Integer 32.
        embeddableFields.put(fqFieldName, new Integer(length)) ;
    }

    /**
     * Note that a particular field is explicitly noted as being persistent
     *
     * @param fqFieldName The fully qualified name of the field
     */
    public static void notePersistentField(String fqFieldName) {
        /* A call to notePersistentField still marks the field name as being
         * indeed a persistent field. However, it is no longer a requirement
         * to explicitly declare each persistent field to ObjectStore. This is
         * inferred from the object declaration itself.
         */
        checkFieldDeclaration(fqFieldName, NOTE_FIELD_PERSISTENT) ;
        //
        // Make it an error to declare the same field to be both transient and persistent
        //
        if (transientFields.get(fqFieldName) != null) {
            throw new SchemaException("Field: " + fqFieldName +
                    " was previously declared to be transient via a " +
                    "call to ClassInfo.notePersistentField()") ;
        }
        // Noting the same field persistent again just replaces the same entry.
        persistentFields.put(fqFieldName, fqFieldName) ;
    }

    /**
     * Note that a particular field is explicitly noted as being transient.
     *
     * @param fqFieldName The fully qualified name of the field
     */
    public static void noteTransientField(String fqFieldName) {
      /* A call to noteTransientField still marks the field name as being
       * indeed a transient field. However, it is no longer a requirement
       * to explicitly declare each transient field to ObjectStore. This is
       * inferred from the object declaration itself.
       */
      checkFieldDeclaration(fqFieldName, NOTE_FIELD_TRANSIENT) ;
      /* Make it an error to declare the same field to be both transient and
       * persistent
       */
      if (persistentFields.get(fqFieldName) != null) {
          throw new SchemaException("Field: " + fqFieldName +
              " was previously declared to be persistent via a " +
              "call to ClassInfo.notePersistentField()") ;
      }
      // Noting the same field transient again just replaces the same entry.
      transientFields.put(fqFieldName, fqFieldName) ;
    }

    /**
     * Note that a particular field is explicitly noted as being indexable.
     *
     * @param fqFieldName The fully qualified name of the field
     *
     */
    public static void noteIndexableField(String fqFieldName) {
        checkFieldDeclaration(fqFieldName, NOTE_FIELD_INDEXABLE) ;
        // Only the schema check applies; noting a field indexable twice has no further effect.
        indexableFields.put(fqFieldName, fqFieldName) ;
    }

    /**
     * See if an explicitly declared field is consistent with the existing
     * declaration of this field in the schema. An exeception is generated
     * if the declaration is inconsistent. It is still OK if the field does not
     * exist in the schema and was declared to be transient.
     *
     * @param fqFieldName The fully qualified name of the field
     * @param pattern     The field assignment declaration pattern
     */
    private static void checkFieldDeclaration(String fqFieldName, int pattern) {
        // Pick up the classname and the fieldname from fqFieldName
        int loc = fqFieldName.lastIndexOf('.') ;
        // The class is everything before the last dot, e.g. "a.b.C.f" gives class "a.b.C" and
        // field "f".
        if (loc < 0) {
            throw new IllegalArgumentException("the field name must be fully qualified.") ;
        }
        String classname = fqFieldName.substring(0, loc) ;
        String fieldname = fqFieldName.substring(loc+1) ;
        //
        // Find out if the class is in the cache. It is imperative that this
        // check not cause a database lookup! We use the registry to determine the class.
        // If the class is not in the registry get(...) returns null.
        //
        ClassInfo classInfo = (ClassInfo) registry.get(classname) ;
        // Unregistered classes are not checked here; the declaration takes effect when their
        // fields are computed.
        if (classInfo != null) {
            Field fields[] = classInfo.getFields() ;
          //
          // Now find the field. Use a linear search in the field array
          //
            int i = 0 ;
            // After the scan, i equals fields.length exactly when no field has that name.
            for(; i < fields.length; i++) {
                if (fields[i].getName().equals(fieldname)) {
                    break ;
                }
            }
            if (i == fields.length) {
                if (pattern != NOTE_FIELD_TRANSIENT) {
                    throw new SchemaException("Field: " + fqFieldName +
                            " was assumed to be transient when the schema for it was built earlier.") ;
                }
            } else {
                if (pattern == NOTE_FIELD_TRANSIENT) {
                    throw new SchemaException("Field: " + fqFieldName +
                            " was assumed to be persistent when the schema for it was built earlier.") ;
                }
                // An indexable declaration also requires the existing field to be indexable
                // already.
                if (pattern == NOTE_FIELD_INDEXABLE) {
                    if (!fields[i].isIndexable()) {
                        throw new SchemaException("Field: " + fqFieldName +
                        " was assumed to be non-indexable when the schema for it was built earlier.") ;
                    }
                }
            }
        }
    }
    /*****************************************************************************************
       D Y N A M I C   C L A S S E S
     ****************************************************************************************/

    /**
     *  This class defines the dynamic class info for dynamic classes.
     * It associates the java implementation with the ObjectStore Persistent
     * class, computing the fields by reflection when none are supplied.
     */
    static class DynamicClassInfo extends ClassInfo {
        /**
         * Public constructor taking one ClassInfo; it stays null for abstract classes, and
         * create() reports that.
         */
        private Constructor hollowConstructor;
        private Field[] fields;

        /**
         * This constructor is used to create a subclass of ClassInfo
         * which exists for a real java class. The fields are computed
         * from the declared fields of the java class, in their
         * declaration order.
         */
        DynamicClassInfo(Class theClass) {
            super(theClass);
            this.theClassName = theClass.getName();
            // Initializes eagerly, so a missing constructor or field conflict surfaces when the
            // descriptor is first built.
            initialize();
        }
        
        /**
         *  This constructor constructs a DynamicClassInfo for the given name.
         * There is no valid class descriptor for the dynamic class.
         * A valid fields for the dynamic class needs to be specified.
         * 
         */
        DynamicClassInfo(String name, Field[] fields) {
            // No class is bound; getClassDescriptor() later loads theClassName with Class.forName.
            theClassName = name;
            this.fields = fields;
        }

        /**
         * The base step runs first, so theClass is set before fields and the constructor are
         * looked up.
         */
        protected void initializeInternal() {
            super.initializeInternal();
            // Supplied fields are kept as given; only fields built by reflection follow the note*
            // declarations.
            if (fields == null) {
                fields = computeFields();
            }
            /* abstract classes have no hollow constructor */
            if ((theClass.getModifiers() & Modifier.ABSTRACT) == 0) {
            /* Look up the public constructor which takes a single
             * com.zenvenix.ClassInfo argument. */
                try {
                    hollowConstructor = theClass.getConstructor(
                            new Class[] {ClassInfo.class});
                } catch (NoSuchMethodException e) {
                    // A concrete class without this constructor is refused at initialization, not
                    // at its first create().
                    throw new ClassNotRegisteredException(theClass,
                            "The class "
                                    + theClass
                                    + " requires a public constructor which takes a "
                                    + " com.zenvenix.ClassInfo argument.");
                }
            }
        }
        
        /**
         * Maps a reflected field to a schema Field by kind: primitive, array, interface, String or
         * other class.
         */
        private Field computeField(java.lang.reflect.Field f) {
            Class theType = f.getType();
            String name = f.getName();
            if (theType.isPrimitive()) {
                return new com.zenvenix.imp.Field(name, Field.getPrimFieldTypeEnum(theType));
            } else if (theType.isArray()) {
                Class arrayOf = null;
                int depth = 0;
                // depth counts array nesting and arrayOf ends at the element type, e.g. int[][]
                // gives depth 2 and int.
                Class a = theType.getComponentType();
                while (a != null) {
                    depth++;
                    arrayOf = a;
                    a = a.getComponentType();
                }
                // The String case is tested only for non-arrays, so String[] goes through
                // createClassArray.
                if (arrayOf.isPrimitive()){
                    return new ArrayField(name, Field.getPrimFieldTypeEnum(arrayOf),depth);
                } else if (arrayOf.isInterface()) {                    
                    return Field.createInterfaceArray(name, arrayOf.getName(), depth);
                } else{
                    return Field.createClassArray(name, arrayOf.getName(), depth);                  
                }
            } else if (theType.isInterface()) {
                return Field.createInterface(name, theType.getName());
            } else if (theType == String.class) {
                return Field.createString(name);
            } else {
                return Field.createClass(name, theType.getName());
            }
        }
        
        /**
         * Static fields are never included; declaration order is kept except where the JVM reports
         * it reversed.
         */
        private Field[] computeFields() { 
            java.lang.reflect.Field[] allfields = theClass.getDeclaredFields();
            // Sized for every declared field and trimmed afterwards if any were skipped.
            Field[] fields = new Field[allfields.length];
            int numFields = 0;
            for (int i = 0; i < allfields.length; i++) {
                java.lang.reflect.Field f = allfields[i];
                if (!((f.getModifiers() & Modifier.STATIC) != 0)){
                    //
                    // Fully qualify the name of this field
                    //
                    String qualifiedFieldName = theClassName + '.' + f.getName() ;
                    //
                    // Skip fields noted as transient, and fields with the transient
                    // modifier unless they have been noted as persistent
                    //
                    if ((transientFields.get(qualifiedFieldName) != null) ||
                            (((f.getModifiers() & Modifier.TRANSIENT) != 0) && (persistentFields.get(qualifiedFieldName) == null)))
                        continue;
                    else {
                        // Reached for non-static fields that are not noted transient and that
                        // either lack the transient modifier or are noted persistent.
                        fields[numFields] = computeField(f);
                        if (indexableFields.get(qualifiedFieldName) != null)
                            fields[numFields].makeIndexable(); // mark the field as being indexable
                        if (embeddableFields.get(qualifiedFieldName) != null) {
                            // Strings and arrays embed only with a length from noteEmbeddedString;
                            // a plain embedded note throws.
                            if (f.getType() == String.class ||
                                    f.getType().isArray() ) {
                                Object o = embeddableFields.get(qualifiedFieldName) ;
                                if (o  instanceof Integer) {
                                    fields[numFields].makeEmbedded(((Integer) o).intValue()) ;
                                } else {
                                    throw new SchemaException(qualifiedFieldName + " needs a length so it can be embedded") ;
                                }
                            }
                            else
                                fields[numFields].makeEmbedded();                       // mark the field as being embedded
                        }
                        // Increment field count
                        numFields++;
                    }
                }
            }
            // Don't go through the copy if the number of fields is unchanged
            // and the fields are not in reverse order
            if (!fieldsInReverseOrder && numFields == fields.length)
                return fields;
            else {
                Field[] realFields = new Field[numFields];
                // Skipped fields are dropped first, then the order is flipped, e.g. [c, b, a]
                // becomes [a, b, c].
                if (fieldsInReverseOrder) {
                    int ix = 0;
                    for (int i = numFields-1; i >= 0; --i)
                        realFields[i] = fields[ix++];
                } else
                    System.arraycopy(fields, 0 , realFields, 0, numFields);
                return realFields;
            }
        }

        /**
         * One null element, so every hollow construction passes null as the ClassInfo argument.
         */
        static private final Object[] hollowConstructorArguments = new Object[1];

        public IPersistent create() {
            // Descriptors built from a name get their constructor looked up only here.
            initialize();
            try {
                return (IPersistent) hollowConstructor
                    .newInstance(hollowConstructorArguments);
            }
            catch (IllegalAccessException e) {
                throw new ObjectStoreException ("Could not access constructor. " + 
                        e.getMessage());
            } catch (InvocationTargetException e) {
                throw new ObjectStoreException("Could not invoke constructor. " +
                        e.getMessage());
            } catch (InstantiationException e) {
                throw new ObjectStoreException("Could not invoke constructor. " +
                        e.getMessage());
            } catch (NullPointerException e) {
                // Abstract classes leave hollowConstructor null, so invoking it raises this; any
                // other NullPointerException is rethrown.
                if (hollowConstructor == null) {
                throw new ObjectStoreException("Attempt to create an instance of class " + 
                        theClassName + ", which is an abstract class.");
                } else
                    throw e;
            }
        }

        public Field[] getFields() {
            initialize();
            return this.fields;
        }

        public Class getClassDescriptor() throws ClassNotFoundException {
          // Without a bound class the name is loaded with Class.forName, which uses this class's
          // own loader.
          Class clazz = theClass;
          if (clazz == null) {
              clazz = Class.forName(theClassName);
          }
          return clazz;
        }
    }

    /*****************************************************************************************
       I N T E R F A C E   C L A S S E S
     ****************************************************************************************/
    /**
      *  This class represents the classInfo for interfaces.
      */
     static class InterfaceInfo extends ClassInfo {
        Class iface;
        InterfaceInfo(Class theClass) {
          iface = theClass;
        }
        public Class getClassDescriptor() {
          return iface;
        }
        /**
         * Callers must handle null from both create() and getFields() for interfaces.
         */
        public IPersistent create() {
            // Interfaces cannot be instantiated
            return null;
        }
        public com.zenvenix.Field[] getFields() {
            return null;
        }
     };
      
}
