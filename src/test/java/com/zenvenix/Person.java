/*
 * A persistent test class with a field of each primitive type plus strings, arrays, references and
 * an embedded Point. Its static block changes how ClassInfo treats five named fields. Its
 * accessors fetch or dirty the object through ObjectStore, depending on ODIObjectState, before
 * they touch a field.
 */
package com.zenvenix;

import com.zenvenix.util.DynamicPersistent;

/**
 * A user class stored through DynamicPersistent, with a field of each kind.
 */
public class Person extends DynamicPersistent {
    byte b; char c; short s; int i; long l; float f; double d; boolean z;
    String name;
    int[] numbers;
    String[] tags;
    Person[] friends;
    Person best;
    Node node;
    transient int scratch;
    transient int kept;
    int skipped;
    String code;
    int[] fixed;
    Point where;

    static {
        // The transient field kept is marked persistent and the non-transient field skipped is
        // marked transient, so each is marked opposite to its Java modifier.
        ClassInfo.notePersistentField("com.zenvenix.Person.kept");
        ClassInfo.noteTransientField("com.zenvenix.Person.skipped");
        ClassInfo.noteEmbeddedString("com.zenvenix.Person.code", 10);
        ClassInfo.noteEmbeddedString("com.zenvenix.Person.fixed", 3);
        ClassInfo.noteEmbeddedField("com.zenvenix.Person.where");
    }

    public Person(String name) {
        this.name = name;
    }

    public Person(ClassInfo ci) {
        super(ci);
    }

    public String name() {
        if (ODIObjectState < 0) ObjectStore.fetch(this);
        return name;
    }

    public void setName(String name) {
        if ((ODIObjectState & 2) != 0) ObjectStore.dirty(this);
        this.name = name;
    }

    public Person best() {
        if (ODIObjectState < 0) ObjectStore.fetch(this);
        return best;
    }
}
