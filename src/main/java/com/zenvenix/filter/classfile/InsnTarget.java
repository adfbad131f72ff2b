package com.zenvenix.filter.classfile;

import java.io.DataOutputStream;

/**
 * A label in the instruction list. It occupies no bytes; it serves as the head of a method's code.
 */
public class InsnTarget extends Insn {
  public InsnTarget() {
    super(-1, null);
  }

  int size() {
    return 0;
  }

  void write(DataOutputStream out) {
  }
}
