package com.zenvenix.filter.classfile;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * A class file under construction. It is written as version 49.0, which needs no StackMapTable
 * and for which the JVM supplies ACC_ABSTRACT to interfaces.
 */
public class ClassFile {
  private static final int MAJOR_VERSION = 49;
  private static final int MINOR_VERSION = 0;

  private final ConstantPool pool = new ConstantPool();
  private final ConstClass thisClass;
  private final ConstClass superClass;
  private int accessFlags;
  private final Vector interfaces = new Vector();
  private final Vector fields = new Vector();
  private final Vector methods = new Vector();

  /**
   * Both names are internal names (a/b/C).
   */
  public ClassFile(String thisName, String superName) {
    thisClass = pool.addClass(thisName);
    superClass = pool.addClass(superName);
  }

  /**
   * Returns the pool of this class file; the same pool on every call.
   */
  public ConstantPool pool() {
    return pool;
  }

  public ConstClass className() {
    return thisClass;
  }

  public ConstClass superName() {
    return superClass;
  }

  public void setAccessFlags(int flags) {
    accessFlags = flags;
  }

  public void addInterface(ConstClass iface) {
    interfaces.addElement(iface);
  }

  public void addField(ClassField field) {
    fields.addElement(field);
  }

  public void addMethod(ClassMethod method) {
    methods.addElement(method);
  }

  /**
   * Returns the class file as the JVM reads it.
   */
  public byte[] getBytes() throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeInt(0xCAFEBABE);
    out.writeShort(MINOR_VERSION);
    out.writeShort(MAJOR_VERSION);
    pool.write(out);
    out.writeShort(accessFlags);
    out.writeShort(thisClass.index);
    out.writeShort(superClass.index);
    out.writeShort(interfaces.size());
    for (int i = 0; i < interfaces.size(); i++) {
      out.writeShort(((ConstClass)interfaces.elementAt(i)).index);
    }
    writeMembers(out, fields);
    writeMembers(out, methods);
    // No class attributes.
    out.writeShort(0);
    out.flush();
    return bytes.toByteArray();
  }

  private static void writeMembers(DataOutputStream out, Vector members) throws IOException {
    out.writeShort(members.size());
    for (int i = 0; i < members.size(); i++) {
      ((ClassMember)members.elementAt(i)).write(out);
    }
  }
}
