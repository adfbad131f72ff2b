package com.zenvenix.imp;

/**
 * Defines classes from their class file bytes, for the classes built from a
 * database schema. Its parent is the loader of the com.zenvenix classes, so
 * a built class can extend them.
 *
 * @see Utilities#getClassLoader()
 */
public class ByteArrayClassLoader extends ClassLoader
{
    public ByteArrayClassLoader()
    {
        super(ByteArrayClassLoader.class.getClassLoader());
    }

    /**
     * Defines the class className from classBytes and returns it. A class this loader already
     * defined is returned as it is.
     */
    public synchronized Class addClass(String className, byte[] classBytes)
    {
        Class c = findLoadedClass(className);
        if (c == null)
            c = defineClass(className, classBytes, 0, classBytes.length);
        return c;
    }
}
