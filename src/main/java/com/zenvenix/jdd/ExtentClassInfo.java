/*
 * Describes Extent to the persistent store: create() builds an Extent through its ClassInfo
 * constructor, and the field table lists the one field it stores.
 */
package com.zenvenix.jdd;

import com.zenvenix.ClassInfo;
import com.zenvenix.Field;
import com.zenvenix.IPersistent;

public final class ExtentClassInfo extends ClassInfo {

  public IPersistent create() {
    return new Extent(this);
  }


  public Class getClassDescriptor() throws ClassNotFoundException {
        return Class.forName("com.zenvenix.jdd.Extent");
    }

  public Field[] getFields() {
    return fields;
  }

/**
 * Its single entry, type_, is the field that Extent reads and writes as number 1.
 */
private static Field[] fields = new Field[]
{
  Field.createClass("type_"
          , "com.zenvenix.jdd.Type"
  )

};
  }
