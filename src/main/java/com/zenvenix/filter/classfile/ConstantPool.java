package com.zenvenix.filter.classfile;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The constant pool of a class file. Entries are numbered from 1 in the order they are added.
 * Utf8 and Class entries are shared, so adding the same string twice returns the same entry.
 */
public class ConstantPool {
  private final Vector entries = new Vector();
  private final Hashtable utf8s = new Hashtable();
  private final Hashtable classes = new Hashtable();

  private ConstBasic add(ConstBasic entry) {
    entries.addElement(entry);
    entry.index = entries.size();
    return entry;
  }

  public ConstUtf8 addUtf8(String s) {
    ConstUtf8 u = (ConstUtf8)utf8s.get(s);
    if (u == null) {
      u = (ConstUtf8)add(new ConstUtf8(s));
      utf8s.put(s, u);
    }
    return u;
  }

  /**
   * Adds a class by its internal name (a/b/C).
   */
  public ConstClass addClass(String internalName) {
    ConstClass c = (ConstClass)classes.get(internalName);
    if (c == null) {
      c = (ConstClass)add(new ConstClass(addUtf8(internalName)));
      classes.put(internalName, c);
    }
    return c;
  }

  /**
   * Adds a reference to method name with descriptor desc, declared by the class cls (an
   * internal name).
   */
  public ConstMethodRef addMethodRef(String cls, String name, String desc) {
    ConstClass owner = addClass(cls);
    ConstNameAndType nt =
      (ConstNameAndType)add(new ConstNameAndType(addUtf8(name), addUtf8(desc)));
    return (ConstMethodRef)add(new ConstMethodRef(owner, nt));
  }

  /**
   * Writes constant_pool_count, which is one more than the number of entries, then the entries.
   */
  void write(DataOutputStream out) throws IOException {
    out.writeShort(entries.size() + 1);
    for (int i = 0; i < entries.size(); i++) {
      ((ConstBasic)entries.elementAt(i)).write(out);
    }
  }
}
