package com.zenvenix.jdd;

import com.zenvenix.ClassInfo;
import com.zenvenix.GenericObject;
import com.zenvenix.ObjectStore;

    // A boolean attribute with a Java peer: Boolean
public class BooleanAttribute extends Attribute {
    /**
     * Create an BooleanAttribute named <b>name </b> for a given type <b>type </b>.
     *
     * @param type The Type for whom we're creating this attribute.
     * @param name The name of the attribute to create.
     */
    public BooleanAttribute(Type type, String name) {
        super(type,name, Boolean.class);
        // defaultValue_ is the copy of the default that flushContents writes as field 1 and
        // initializeContents reads back.
        defaultValue_ = false;
        setDefaultValue(new Boolean(false));
    }

    /**
     * Get the value of this attribute for a given Entity.
     *
     * @param receiver The Entity whose attribute we're trying to read.
     * @return The boolean value of this attribute for <b>receiver </b>.
     */
    public boolean get(Entity receiver) {
        // A stored value that is not a Boolean throws ClassCastException. A null result from
        // getObject throws NullPointerException on unboxing.
        return( ((Boolean) getObject(receiver)).booleanValue());
    }

    /**
     * Set the value of this attribute for a given Entity.
     *
     * @param receiver The Entity whose attribute we're trying to modify.
     * @param value The value we want the attribute to have for <b>receiver </b>.
     */
    public void put(Entity receiver, boolean value) {
        putObject(receiver, new Boolean(value));
    }

    // package
     String getMethodString() {
        // A negative ODIObjectState means the fields must be fetched before id_ is read. For id_
        // 7, unclustered, this returns "getBooleanByAttrId(7,false)", which names
        // Entity.getBooleanByAttrId.
        if (ODIObjectState < 0) ObjectStore.fetch(this);
        return "getBooleanByAttrId("+id_+","+isClustered()+")";
    }

    /**
     * Reads the fields of this attribute from the persistent store.
     * Implements a method of the interface IPersistent.
     */
    public void initializeContents(GenericObject here) {
        // bind the fields from the persistent store
        defaultValue_
                = here.getBooleanField(1,myOdiClassInfoInstance);
        // This class's own field is read first, then the superclass fields.
        super.initializeContents(here);
    }

    /**
     * Writes the fields of this attribute to the persistent store.
     * Implements a method of the interface IPersistent.
     */
    public void flushContents(GenericObject here) {
        ClassInfo c = myOdiClassInfoInstance;
        here.setBooleanField(1,defaultValue_,c);

        super.flushContents(here);
    }

    /**
     * Clears the fields of this attribute.
     * Implements a method of the interface IPersistent.
     */
    public void clearContents() {
        defaultValue_=false;
        super.clearContents();
    }

    boolean defaultValue_;

   static ClassInfo myOdiClassInfoInstance
            = getClassInfoInstance();

   /**
    * Create a BooleanAttribute from its ClassInfo.
    * @param init The ClassInfo of this class.
    * @see com.zenvenix.Field
    */
   public BooleanAttribute(ClassInfo init) {
       super(init);
   }

   /**
    * Returns null when the class cannot be loaded, which leaves myOdiClassInfoInstance null.
    */
   private static final ClassInfo getClassInfoInstance() {
      try {
        return ClassInfo.get(Class.forName("com.zenvenix.jdd.BooleanAttribute"));
      } catch (ClassNotFoundException c) {
        return null;
      }
   }

}
