package com.zenvenix.filter.classfile;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * An entry of a constant pool. The index is set when the entry is added to its pool.
 */
public abstract class ConstBasic {
  int index;

  /**
   * Returns the entry's index in its pool, as instructions and other entries refer to it.
   */
  public int getIndex() {
    return index;
  }

  /**
   * Writes the tag byte and the entry's contents.
   */
  abstract void write(DataOutputStream out) throws IOException;
}
