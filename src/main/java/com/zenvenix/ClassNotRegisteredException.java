package com.zenvenix;

/**
 * A <code>ClassNotRegisteredException</code> is thrown when no ClassInfo
 * can be found or created for a class.
 * 
 */
public final class ClassNotRegisteredException extends SchemaException {
    public ClassNotRegisteredException(String className) {
        super("The class " + className + " was not registered with ObjectStore.");
        // Kept separately so a handler can read the name without parsing the message.
        this.className = className;
    }

    /**
     * The extra message follows the standard text, separated by a space.
     */
    public ClassNotRegisteredException(Class theClass, String message) {
        super("The class " + theClass.getName() + " was not registered with ObjectStore. "
              + message);
        className = theClass.getName();
    }

    public String getClassName() { return className; }

    private String className;
}
