package com.zenvenix.filter.classfile;

/**
 * Access flags and opcodes from the JVM specification, used when generating class files.
 */
public interface VMConstants {
  int ACC_PUBLIC = 0x0001;
  int ACC_INTERFACE = 0x0200;

  int opc_aload_0 = 0x2a;
  int opc_aload_1 = 0x2b;
  int opc_return = 0xb1;
  int opc_invokespecial = 0xb7;
}
