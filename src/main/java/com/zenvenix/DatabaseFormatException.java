/*
 * Non-final database exception whose constructor only forwards its message to the superclass.
 */
package com.zenvenix;

public class DatabaseFormatException extends DatabaseException
{
    public DatabaseFormatException(String s) {super(s);}
}
