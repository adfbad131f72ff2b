package com.zenvenix.filter.classfile;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One bytecode instruction in a singly linked list. An instruction is either the opcode alone
 * or the opcode followed by the u2 pool index of its operand.
 */
public class Insn {
  private final int opcode;
  private final ConstBasic operand;
  Insn next;

  Insn(int opcode, ConstBasic operand) {
    this.opcode = opcode;
    this.operand = operand;
  }

  /**
   * Creates an instruction with no operand.
   */
  public static Insn create(int opcode) {
    return new Insn(opcode, null);
  }

  /**
   * Creates an instruction whose operand is a constant-pool entry, such as invokespecial.
   */
  public static Insn create(int opcode, ConstBasic operand) {
    return new Insn(opcode, operand);
  }

  /**
   * Links next after this instruction and returns next, so chained calls keep source order.
   */
  public Insn append(Insn next) {
    this.next = next;
    return next;
  }

  /**
   * Number of bytes this instruction occupies in the code array.
   */
  int size() {
    return operand == null ? 1 : 3;
  }

  void write(DataOutputStream out) throws IOException {
    out.writeByte(opcode);
    if (operand != null) {
      out.writeShort(operand.index);
    }
  }
}
