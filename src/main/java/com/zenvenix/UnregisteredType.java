package com.zenvenix;

/**
 * Stands in for a persistent object whose Java class is not available, and
 * reports the type name stored in the database.
 */
public class UnregisteredType
{
    private String typeName;

    public UnregisteredType(String typeName) {
        this.typeName = typeName;
    }

    /**
     * Returns the name of the stored type.
     */
    public String getTypeName() {
        return typeName;
    }
}
