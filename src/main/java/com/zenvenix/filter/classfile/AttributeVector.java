package com.zenvenix.filter.classfile;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * An attribute table, written as a u2 count followed by the attributes in the order added.
 */
public class AttributeVector {
  private final Vector attributes = new Vector();

  public AttributeVector() {
  }

  public void addElement(ClassAttribute attr) {
    attributes.addElement(attr);
  }

  void write(DataOutputStream out) throws IOException {
    out.writeShort(attributes.size());
    for (int i = 0; i < attributes.size(); i++) {
      ((ClassAttribute)attributes.elementAt(i)).write(out);
    }
  }
}
