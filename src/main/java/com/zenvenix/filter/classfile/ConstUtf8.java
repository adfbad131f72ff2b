package com.zenvenix.filter.classfile;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A CONSTANT_Utf8 entry: names, descriptors and attribute names.
 */
public class ConstUtf8 extends ConstBasic {
  private final String value;

  ConstUtf8(String value) {
    this.value = value;
  }

  public String asString() {
    return value;
  }

  void write(DataOutputStream out) throws IOException {
    out.writeByte(1);
    // writeUTF produces the u2 length and modified UTF-8 the class-file format expects.
    out.writeUTF(value);
  }
}
