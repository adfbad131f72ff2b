package com.zenvenix.filter.classfile;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A CONSTANT_Class entry naming a class or interface by its internal name (a/b/C).
 */
public class ConstClass extends ConstBasic {
  private final ConstUtf8 name;

  ConstClass(ConstUtf8 name) {
    this.name = name;
  }

  /**
   * Returns the internal name, exactly as stored.
   */
  public String asString() {
    return name.asString();
  }

  void write(DataOutputStream out) throws IOException {
    out.writeByte(7);
    out.writeShort(name.index);
  }
}
