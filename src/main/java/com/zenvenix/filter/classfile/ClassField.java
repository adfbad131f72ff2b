package com.zenvenix.filter.classfile;

/**
 * A field_info of a class file.
 */
public class ClassField extends ClassMember {
  public ClassField(int access, ConstUtf8 name, ConstUtf8 descriptor, AttributeVector attrs) {
    super(access, name, descriptor, attrs);
  }
}
