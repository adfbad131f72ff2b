package com.zenvenix.filter.classfile;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The exception table of a Code attribute. Generated code handles no exceptions, so the table
 * is always empty.
 */
public class ExceptionTable {
  public ExceptionTable() {
  }

  void write(DataOutputStream out) throws IOException {
    out.writeShort(0);
  }
}
