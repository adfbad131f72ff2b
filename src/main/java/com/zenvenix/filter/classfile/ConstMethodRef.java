package com.zenvenix.filter.classfile;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A CONSTANT_Methodref entry: the class that declares a method and its name and type.
 */
public class ConstMethodRef extends ConstBasic {
  private final ConstClass owner;
  private final ConstNameAndType nameAndType;

  ConstMethodRef(ConstClass owner, ConstNameAndType nameAndType) {
    this.owner = owner;
    this.nameAndType = nameAndType;
  }

  void write(DataOutputStream out) throws IOException {
    out.writeByte(10);
    out.writeShort(owner.index);
    out.writeShort(nameAndType.index);
  }
}
