package com.zenvenix.filter.classfile;

/**
 * A method_info of a class file. The attribute table is kept by reference, so a Code attribute
 * may be added to it after construction.
 */
public class ClassMethod extends ClassMember {
  public ClassMethod(int access, ConstUtf8 name, ConstUtf8 descriptor, AttributeVector attrs) {
    super(access, name, descriptor, attrs);
  }
}
