package com.zenvenix.filter.classfile;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * An attribute of a class, field, method or Code attribute.
 */
public abstract class ClassAttribute {
  /**
   * Writes the name index, the u4 length and the contents.
   */
  abstract void write(DataOutputStream out) throws IOException;
}
