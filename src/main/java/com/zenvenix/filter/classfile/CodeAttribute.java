package com.zenvenix.filter.classfile;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The Code attribute of a method. The code is the instruction list starting at the given
 * instruction; the caller supplies max_stack and max_locals.
 */
public class CodeAttribute extends ClassAttribute {
  private final ConstUtf8 name;
  private final int maxStack;
  private final int maxLocals;
  private final Insn code;
  private final ExceptionTable exceptions;
  private final AttributeVector attributes;

  public CodeAttribute(ConstUtf8 name, int maxStack, int maxLocals, Insn code,
      ExceptionTable exceptions, AttributeVector attributes) {
    this.name = name;
    this.maxStack = maxStack;
    this.maxLocals = maxLocals;
    this.code = code;
    this.exceptions = exceptions;
    this.attributes = attributes;
  }

  void write(DataOutputStream out) throws IOException {
    // The body is built first because attribute_length precedes it.
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream body = new DataOutputStream(bytes);
    body.writeShort(maxStack);
    body.writeShort(maxLocals);
    int length = 0;
    for (Insn i = code; i != null; i = i.next) {
      length += i.size();
    }
    body.writeInt(length);
    for (Insn i = code; i != null; i = i.next) {
      i.write(body);
    }
    exceptions.write(body);
    attributes.write(body);
    body.flush();

    out.writeShort(name.index);
    out.writeInt(bytes.size());
    bytes.writeTo(out);
  }
}
