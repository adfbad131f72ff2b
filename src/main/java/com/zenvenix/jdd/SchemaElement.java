/*
 * Base for schema objects that carry a name, a comment and a map of extensions, persisted through
 * ObjectStore. Each getter calls ObjectStore.fetch while ODIObjectState is negative, and each
 * setter calls ObjectStore.dirty when bit 2 of that state is set, so fields are loaded before they
 * are read and changes are recorded before they are made. initializeContents and flushContents
 * move the fields to and from a GenericObject by field numbers 1 to 4. The hash code is a stored
 * number drawn from HashPersistent rather than derived from the fields.
 */
package com.zenvenix.jdd;

import com.zenvenix.ClassInfo;
import com.zenvenix.GenericObject;
import com.zenvenix.IPersistent;
import com.zenvenix.ObjectStore;
import com.zenvenix.imp.ObjectReference;
import com.zenvenix.util.HashPersistent;
import com.zenvenix.util.OSSmallMap;

public abstract class SchemaElement implements IPersistent {
    //
    // Instances of classes which implement IPersistent must have a transient
    // field named "ODIref".  You keep it around.  We use it.
    //

    // Declared first, as initializeContents and flushContents number it 1.
    private int ODITheHashCode;
    protected String name_, comment_;

    protected OSSmallMap postDeployExtentions;

    /**
     * Read once at class load from the system property; assertDbg checks its condition only when
     * this is true.
     */
    public static final boolean debugging =
	Boolean.getBoolean("com.zenvenix.debugJDD");


    public SchemaElement() {}

    public String name() {
        if (ODIObjectState < 0) ObjectStore.fetch(this);
	return name_;
    }

    public void setName(String name) {
        if ((ODIObjectState & 2) != 0) ObjectStore.dirty(this);
	name_ = name;
    }

    public String comment() {
        if (ODIObjectState < 0) ObjectStore.fetch(this);
	return comment_;
    }

    public void setComment(String comment) {
        if ((ODIObjectState & 2) != 0) ObjectStore.dirty(this);
        comment_ = comment;
    }

    public String toString() {
        if (ODIObjectState < 0) ObjectStore.fetch(this);
	return name_;
    }

    /**
     * Throws Error rather than an exception, so ordinary catch (Exception) blocks do not stop it.
     */
    public final void odiAssert(boolean b) {
        if (!b) {
	    throw new Error("Assertion violation on "+name());
        }
    }

    public final void odiAssert(boolean b, String comment) {
        if (!b) {
            throw new Error("Assertion violation on "+name()+
                            ": "+
                            "Comment: "+comment);
        }
    }

    public final void assertDbg(boolean b) {
        if (debugging) odiAssert(b);
    }


    //
    // Support for converting to IPersistent.
    //
    private transient ObjectReference ODIref;

    /**
     * Required of all IPersistent objects.  Users should not
     * call this method.
     **/
    public transient byte ODIObjectState;
    public ObjectReference ODIgetRef() { return ODIref; }
    public void ODIsetRef(ObjectReference ref) { ODIref = ref; }
    public byte ODIgetState() { return ODIObjectState; }
    public void ODIsetState(byte s) { ODIObjectState = s; }
    /**
     * The copy gets a fresh hash code, no reference and state 0, so it is not tied to the
     * original's stored object.
     */
    protected synchronized Object clone() throws CloneNotSupportedException {
        if (ODIObjectState < 0) ObjectStore.fetch(this);
        SchemaElement o = (SchemaElement)super.clone();
        o.ODITheHashCode = o.ODIComputeHashCode();
	o.ODIref = null;
        o.ODIObjectState = 0;
        return o;
    }

    /**
     * Returns the stored number rather than one computed from name or comment, so renaming an
     * element keeps its hash code stable.
     */
    public int hashCode() {
        if (ODIObjectState < 0) ObjectStore.fetch(this);
        return ODITheHashCode;
    }

    private int ODIComputeHashCode() {
        return HashPersistent.getNextHashCode();
    }


     /**
      * Overload the method so that we can avoid reflection.
      * Users don't need to call this directly.
     **/
     public void initializeContents(GenericObject gobj) {
       ClassInfo sci = myOdiClassInfoInstance;
       ODITheHashCode = gobj.getIntField(1, sci);
       name_ = gobj.getStringField(2, sci);
       comment_ = gobj.getStringField(3, sci);
       postDeployExtentions = (OSSmallMap) gobj.getClassField(4, sci);
     }
     public void flushContents(GenericObject gobj) {
       ClassInfo sci = myOdiClassInfoInstance;
       gobj.setIntField(1, ODITheHashCode, sci);
       gobj.setStringField(2, name_, sci);
       gobj.setStringField(3, comment_, sci);
       gobj.setClassField(4, postDeployExtentions, sci);
     }
     public void clearContents() {
       ODITheHashCode = 0;
       name_ = null;
       comment_ = null;
       postDeployExtentions = null;
     }

     static ClassInfo myOdiClassInfoInstance = getClassInfoInstance();
     /* Constructor for internal use only. */
     public SchemaElement(ClassInfo ig) {
        // This constructor and clone draw a new hash code; the no-argument constructor leaves it 0
        // unless initializeContents loads one.
        ODITheHashCode = HashPersistent.getNextHashCode();
     }
     private final static ClassInfo getClassInfoInstance() {
        try {
        return ClassInfo.get(Class.forName("com.zenvenix.jdd.SchemaElement"));
        } catch (ClassNotFoundException e) {
        }
        // Null when the class cannot be found, since the exception is swallowed.
        return null;
     }

}
