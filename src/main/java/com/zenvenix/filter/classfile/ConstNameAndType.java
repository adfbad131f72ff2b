/*
 * Writes a NameAndType pool entry as tag 12 followed by the u2 indexes of its name and descriptor
 * Utf8 entries, which must already be numbered by their pool.
 */
package com.zenvenix.filter.classfile;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A CONSTANT_NameAndType entry: a member name with its descriptor.
 */
public class ConstNameAndType extends ConstBasic {
  private final ConstUtf8 name;
  private final ConstUtf8 descriptor;

  ConstNameAndType(ConstUtf8 name, ConstUtf8 descriptor) {
    this.name = name;
    this.descriptor = descriptor;
  }

  void write(DataOutputStream out) throws IOException {
    out.writeByte(12);
    out.writeShort(name.index);
    out.writeShort(descriptor.index);
  }
}
