package com.zenvenix.imp.sonic;

import com.zenvenix.ClassInfo;
import com.zenvenix.ClassNotRegisteredException;
import com.zenvenix.imp.ObjectAccess;
import com.zenvenix.tools.ClassBuilder;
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
        loaded = true;
    }

    /**
     * When the class path lacks a class of the schema, the classes of the schema are built
     * from the schema string.
     */
    public ClassInfo getClassInfo(int aft)
    {
        try {
            return super.getClassInfo(aft);
        } catch (ClassNotRegisteredException e) {
            ClassBuilder.findAllClasses(db);
            return super.getClassInfo(aft);
        }
    }

    protected void schemaChanged()
    {
        db.setSchemaString(schemaString);
        db.setSchemaClassCount(classNames.size());
    }
}
