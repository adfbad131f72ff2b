package com.zenvenix.imp;

/**
 * Static helpers shared by the API and the runtime: argument checks, class
 * loading and names, and the encoding of array type codes.
 * <p>
 * Type codes: 1..8 are the primitives (byte, char, short, int, long, float,
 * double, boolean), 15 is String, 100 is java.lang.Object, and user classes
 * are 1000 and up. An array type code is
 * <code>0xC00000 | (dims &lt;&lt; 16) | elementCode</code>. A String is
 * stored as a one-dimensional array of its UTF-8 bytes, so its type code is
 * the array code of element 15 and one dimension.
 */
public final class Utilities
{
    private Utilities() {}

    // The loader of classes built from a database schema; its parent sees com.zenvenix.
    private static final ByteArrayClassLoader classLoader = new ByteArrayClassLoader();

    /**
     * Always throws an IllegalArgumentException telling that argument arg of method
     * cls.method was null.
     */
    public static void throwNullArgumentException(String cls, String method, String arg)
    {
        throw new IllegalArgumentException(
            "The argument \"" + arg + "\" of " + cls + "." + method + " must not be null.");
    }

    /**
     * Loads a class by name: through the loader of this class, then the thread's context
     * loader, and last the shared loader of classes built from a schema.
     */
    public static Class findClass(String name) throws ClassNotFoundException
    {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            // tried below with the other loaders
        }
        ClassLoader context = Thread.currentThread().getContextClassLoader();
        if (context != null) {
            try {
                return Class.forName(name, true, context);
            } catch (ClassNotFoundException e) {
                // tried below with the shared loader
            }
        }
        return Class.forName(name, true, classLoader);
    }

    /**
     * Returns the one loader shared by all classes built from a database schema.
     */
    public static ByteArrayClassLoader getClassLoader()
    {
        return classLoader;
    }

    /**
     * Returns the internal form of a class name: "a.b.C" gives "a/b/C".
     */
    public static String getClassVMName(String javaName)
    {
        return javaName.replace('.', '/');
    }

    /**
     * Returns the name Class.forName accepts for an array of dims dimensions of elem:
     * ("int", 2) gives "[[I" and ("java.lang.String", 1) gives "[Ljava.lang.String;". An elem
     * that is already an array name only gets the extra dimensions.
     */
    public static String makeArrayClassName(String elem, int dims)
    {
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < dims; i++)
            s.append('[');
        String code = getPrimitiveSignature(elem);
        if (code != null)
            s.append(code);
        else if (elem.startsWith("["))
            s.append(elem);
        else
            s.append('L').append(elem).append(';');
        return s.toString();
    }

    /**
     * Returns the JVM field descriptor of a class name, a primitive name or an array name:
     * "int" gives "I", "java.lang.String" gives "Ljava/lang/String;" and "[[I" gives "[[I".
     */
    public static String getClassNameSignature(String name)
    {
        String code = getPrimitiveSignature(name);
        if (code != null)
            return code;
        if (name.startsWith("["))
            return getClassVMName(name);
        return "L" + getClassVMName(name) + ";";
    }

    // The descriptor letter of a primitive type name, or null.
    private static String getPrimitiveSignature(String name)
    {
        if (name.equals("byte")) return "B";
        if (name.equals("char")) return "C";
        if (name.equals("short")) return "S";
        if (name.equals("int")) return "I";
        if (name.equals("long")) return "J";
        if (name.equals("float")) return "F";
        if (name.equals("double")) return "D";
        if (name.equals("boolean")) return "Z";
        return null;
    }

    /**
     * Returns a printable class name. An array name such as "[I" or "[[Ljava.lang.String;"
     * gives "int[]" or "java.lang.String[][]"; any other name is returned unchanged.
     */
    public static String userClassName(String className)
    {
        if (className == null || !className.startsWith("["))
            return className;
        int dims = 0;
        while (dims < className.length() && className.charAt(dims) == '[')
            dims++;
        String rest = className.substring(dims);
        String elem;
        switch (rest.length() == 0 ? ' ' : rest.charAt(0)) {
        case 'B': elem = "byte"; break;
        case 'C': elem = "char"; break;
        case 'S': elem = "short"; break;
        case 'I': elem = "int"; break;
        case 'J': elem = "long"; break;
        case 'F': elem = "float"; break;
        case 'D': elem = "double"; break;
        case 'Z': elem = "boolean"; break;
        case 'L':
            elem = rest.endsWith(";") ? rest.substring(1, rest.length() - 1) : rest.substring(1);
            break;
        default:
            return className;
        }
        StringBuffer s = new StringBuffer(elem);
        for (int i = 0; i < dims; i++)
            s.append("[]");
        return s.toString();
    }

    /**
     * True if instances of c (or, for an array class, of its element type) are user objects:
     * String is not, interfaces are, and any other class is unless it is a primitive or a
     * primitive wrapper.
     */
    public static boolean isUserDefinedType(Class c)
    {
        if (c == String.class)
            return false;
        Class baseType = c.isArray() ? getArrayClassElementType(c) : c;
        if (baseType.isInterface())
            return true;
        return getPrimitiveOrWrapperTypeCode(baseType) == 0;
    }

    /**
     * Returns 1..8 for byte, char, short, int, long, float, double and boolean, and for their
     * wrapper classes; 0 for any other class.
     */
    public static int getPrimitiveOrWrapperTypeCode(Class c)
    {
        if (c == byte.class || c == Byte.class) return 1;
        if (c == char.class || c == Character.class) return 2;
        if (c == short.class || c == Short.class) return 3;
        if (c == int.class || c == Integer.class) return 4;
        if (c == long.class || c == Long.class) return 5;
        if (c == float.class || c == Float.class) return 6;
        if (c == double.class || c == Double.class) return 7;
        if (c == boolean.class || c == Boolean.class) return 8;
        return 0;
    }

    /**
     * Returns the innermost component type of an array class: int for int[][].
     */
    public static Class getArrayClassElementType(Class arrayClass)
    {
        Class c = arrayClass;
        while (c.isArray())
            c = c.getComponentType();
        return c;
    }

    /**
     * Returns the type code of an array of dims dimensions (at most 63) of the element type
     * code elementType.
     */
    public static int makeArrayTypeCode(int dims, int elementType)
    {
        return 0xC00000 | (dims << 16) | elementType;
    }

    public static boolean isArrayTypeCode(int aft)
    {
        return (aft & 0xC00000) == 0xC00000;
    }

    public static int arrayDimensions(int aft)
    {
        return (aft >> 16) & 0x3F;
    }

    public static int arrayElementTypeCode(int aft)
    {
        return aft & 0xFFFF;
    }

    /**
     * True for the type code of String: a one-dimensional array of element 15.
     */
    public static boolean isStringTypeCode(int aft)
    {
        return aft == makeArrayTypeCode(1, 15);
    }
}
