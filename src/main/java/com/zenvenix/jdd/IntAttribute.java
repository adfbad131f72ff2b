package com.zenvenix.jdd;

import com.zenvenix.ClassInfo;
import com.zenvenix.GenericObject;
import com.zenvenix.ObjectStore;

/**
 *
 * JDD uses <b>IntAttribute</b> class to represent integer attributes.
 * The value of this attribute is internally stored as a Java object of
 * <i>Integer</i> class.
*/
public class IntAttribute extends Attribute {
    private int min_;
    private int max_;

    /**
     * Create an IntAttribute named <b>name </b> for a given Type <b>type </b>.
     * The IntAttribute created has the default value 0, and
     * the range from Integer.MIN_VALUE to Integer.MAX_VALUE.
     * The range can be modified using setMaximum() and setMinimum() methods.
     * See {@link IntAttribute#setMaximum IntAttribute.setMaximum(int)} and
     * {@link IntAttribute#setMinimum IntAttribute.setMinimum(int)}
     * for more info.
     *
     * @param type The Type for whom we're creating this attribute.
     * @param name The name of the attribute to create.
     */
    public IntAttribute(Type type, String name) {
        super(type,name, Integer.class);
        // The full int range is the default, so any Integer is accepted until a bound is narrowed.
        min_=Integer.MIN_VALUE;
        max_=Integer.MAX_VALUE;
        setDefaultValue(new Integer(0));
    }



    /**
     * Gets the value of this attribute for a
     * given Entity/receiver.
     *
     * @param receiver The Entity whose attribute we're trying to read.
     */
    public int get(Entity receiver) {
        return ( ((Integer)getObject(receiver)).intValue());
    }

    /**
     * Sets the value of this attribute for a given receiver.
     *
     * @param receiver An Entity for which the value of this attribute is set.
     * @param value An Integer within the range of this attribute.
     * @exception ClassCastException If <b>value </b> is not an Integer.
     * @exception InvalidAttrException If <b>value </b> is outside the range of this attribute.
     */
    public void putObject(Entity receiver, Object value) {
        if(ODIObjectState<0){ObjectStore.fetch(this);}
        // Any value but an Integer or null (unset) is rejected here, before the range checks.
        if(value != null && !(value instanceof java.lang.Integer) ){
            throw(new ClassCastException(name()+" value should an Integer"));
        }
        int val=(value == null) ? 0 : ((Integer)value).intValue();
        // Both bounds are inclusive. With min_ 1 and max_ 10, values 1 and 10 are stored, while 0
        // and 11 throw InvalidAttrException.
        if (val<min_)
            throw new InvalidAttrException(name()+" must be at least: "+min_);
        if (val>max_)
            throw new InvalidAttrException(name()+" must be at most: "+max_);

        // The value is stored only after both checks pass. A rejected value leaves the entity
        // unchanged.
        putInternal (receiver, value);
    }

   /**
    * Sets value of the <b>receiver</b> for this attribute to be the
    * given <b>value</b>.
    */
    public void put(Entity receiver, int value) {
        // Goes through putObject, so the range applies to primitive puts too.
        putObject(receiver, new Integer(value));
    }

    /**
     * Gets the minimum allowed value of this attribute for its corresponding Entity.
     *
     * @return The minimum allowed value for this attribute of any Entity.
     */
    public int minimum() {
        if (ODIObjectState < 0) ObjectStore.fetch(this);
        return min_;
    }

    /**
     *Sets the minimum value of this attribute for its corresponding Entity.
     * @param minimum
     */
    public void setMinimum(int minimum) {
        // Bit 2 of ODIObjectState triggers marking this object dirty before min_ changes. The new
        // minimum is not compared with max_, and values already stored are not re-checked.
        if ((ODIObjectState & 2)!=0) ObjectStore.dirty(this);
          min_ = minimum;
    }

    /**
     * Gets the maximum allowed value of this attribute for its corresponding Entity.
     * @return The maximum allowed value for this attribute of any Entity.
     */
    public int maximum() {
        if (ODIObjectState < 0) ObjectStore.fetch(this);
        return max_;
    }

    /**
     * sets the maximum allowed value of this attribute for its corresponding Entity.
     * @param maximum The maximum allowed value for this attribute of any Entity.
     */
    public void setMaximum(int maximum) {
        // A maximum below min_ makes every later put throw InvalidAttrException.
        if ((ODIObjectState & 2)!=0) ObjectStore.dirty(this);
          max_ = maximum;
    }

    //package
    String getMethodString() {
        if (ODIObjectState < 0) ObjectStore.fetch(this);
        // For id_ 5, unclustered, this yields "getIntByAttrId(5,false)".
        return "getIntByAttrId("+id_+","+isClustered()+")";
    }

    /**
     * Reads the fields of this attribute from the persistent store.
     * Implements a method of the interface IPersistent.
     */
    public void initializeContents(GenericObject here) {
        // bind the fields from the persistent store
        ClassInfo c = myOdiClassInfoInstance;
        // Field numbers 1 and 2 must match the order flushContents writes them in.
        min_ = here.getIntField(1,c);
        max_ = here.getIntField(2,c);
        super.initializeContents(here);
    }

    /**
     * Writes the fields of this attribute to the persistent store.
     * Implements a method of the interface IPersistent.
     */
    public void flushContents(GenericObject here) {
        ClassInfo c = myOdiClassInfoInstance;
        here.setIntField(1,min_,c);
        here.setIntField(2,max_,c);

        super.flushContents(here);
    }

    /**
     * Clears the fields of this attribute.
     * Implements a method of the interface IPersistent.
     */
    public void clearContents() {
        // Clearing leaves the range 0..0, not Integer.MIN_VALUE..Integer.MAX_VALUE.
        min_=0;
        max_=0;
        super.clearContents();
    }


   static ClassInfo myOdiClassInfoInstance
            = getClassInfoInstance();


   /**
    * Create an IntAttribute from its ClassInfo.
    * @param init The ClassInfo of this class.
    * @see com.zenvenix.Field
    */
   public IntAttribute(ClassInfo init) {
       super(init);
   }

   private static final ClassInfo getClassInfoInstance() {
      try {
        return ClassInfo.get(Class.forName("com.zenvenix.jdd.IntAttribute"));
      } catch (ClassNotFoundException c) {
        return null;
      }
   }

}
