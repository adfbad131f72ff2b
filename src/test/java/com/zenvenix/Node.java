/*
 * A persistent linked node whose accessors check ODIObjectState before touching a field. A
 * negative state makes a getter call ObjectStore.fetch first, and state bit 2 makes setNext call
 * ObjectStore.dirty before writing. initializeContents and flushContents copy the three fields to
 * and from a GenericObject by field numbers 1 to 3.
 */
package com.zenvenix;

import com.zenvenix.imp.ObjectReference;

/**
 * A user class that implements IPersistent by hand.
 */
public class Node implements IPersistent {
    private int value;
    private String label;
    private Node next;

    private transient ObjectReference ODIref;
    public transient byte ODIObjectState;

    private static final ClassInfo classInfo = ClassInfo.get(Node.class);

    public Node(int value, String label) {
        this.value = value;
        this.label = label;
    }

    /**
     * Leaves every field at its default; initializeContents fills them later from a GenericObject.
     */
    public Node(ClassInfo ci) {
    }

    public int value() {
        if (ODIObjectState < 0) ObjectStore.fetch(this);
        return value;
    }

    public String label() {
        if (ODIObjectState < 0) ObjectStore.fetch(this);
        return label;
    }

    public Node next() {
        if (ODIObjectState < 0) ObjectStore.fetch(this);
        return next;
    }

    public void setNext(Node next) {
        if ((ODIObjectState & 2) != 0) ObjectStore.dirty(this);
        this.next = next;
    }

    public ObjectReference ODIgetRef() { return ODIref; }
    public void ODIsetRef(ObjectReference ref) { ODIref = ref; }
    public byte ODIgetState() { return ODIObjectState; }
    public void ODIsetState(byte s) { ODIObjectState = s; }

    /**
     * These field numbers must match those in flushContents, or a stored value is read back into
     * the wrong field.
     */
    public void initializeContents(GenericObject g) {
        value = g.getIntField(1, classInfo);
        label = g.getStringField(2, classInfo);
        next = (Node) g.getClassField(3, classInfo);
    }

    public void flushContents(GenericObject g) {
        g.setIntField(1, value, classInfo);
        g.setStringField(2, label, classInfo);
        g.setClassField(3, next, classInfo);
    }

    public void clearContents() {
        value = 0;
        label = null;
        next = null;
    }
}
