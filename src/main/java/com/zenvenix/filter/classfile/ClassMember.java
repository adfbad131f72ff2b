/*
 * Holds the parts shared by a field_info and a method_info, and writes them in class-file order:
 * access flags, the pool indexes of the name and descriptor, then the attribute table.
 */
package com.zenvenix.filter.classfile;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The layout fields and methods share: access flags, name, descriptor and attributes.
 */
abstract class ClassMember {
  private final int access;
  private final ConstUtf8 name;
  private final ConstUtf8 descriptor;
  private final AttributeVector attributes;

  ClassMember(int access, ConstUtf8 name, ConstUtf8 descriptor, AttributeVector attributes) {
    this.access = access;
    this.name = name;
    this.descriptor = descriptor;
    // Kept by reference, so attributes added after construction are still written.
    this.attributes = attributes;
  }

  void write(DataOutputStream out) throws IOException {
    out.writeShort(access);
    out.writeShort(name.index);
    out.writeShort(descriptor.index);
    attributes.write(out);
  }
}
