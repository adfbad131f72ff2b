package com.zenvenix;

/**
 * A <code>SchemaException</code> is thrown for errors in the schema or in
 * the registration of persistent classes.
 * 
 */
public class SchemaException extends ObjectStoreException
{
    /**
     * Base for schema errors; the subclasses build their message from the class or dimensions.
     */
    public SchemaException(String s) {super(s);}
}
