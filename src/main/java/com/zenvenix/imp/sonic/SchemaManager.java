package com.zenvenix.imp.sonic;

import com.zenvenix.imp.ObjectAccess;
import java.util.HashMap;

/**
 * The schema manager of a session, which keeps the schema in the header of the open database.
 */
final class SchemaManager extends com.zenvenix.imp.SchemaManager
{
    // Class name by type code (Integer).
    final HashMap AFTToClassName;

    private Database db;

    SchemaManager(ObjectAccess objectAccess)
    {
        super(objectAccess);
        AFTToClassName = codeNames;
    }

    String[] getAllClasses()
    {
        String[] names = new String[classNames.size()];
        classNames.copyInto(names);
        return names;
    }

    int getClassCount()
    {
        return classNames.size();
    }

    String getCurrentSchemaString()
    {
        return schemaString;
    }

    void upgradeSchema(String[] classNames)
    {
        for (int i = 0; i < classNames.length; i++)
            getClassAFTypeCode(classNames[i]);
    }

    /**
     * Takes the schema of the database whose transaction begins.
     */
    void beginTransaction(Database db)
    {
        this.db = db;
        String schema = db.getSchemaString();
        if (!schema.equals(schemaString))
            loadSchema(schema);
    }

    protected void schemaChanged()
    {
        db.setSchemaString(schemaString);
        db.setSchemaClassCount(classNames.size());
    }
}
