package com.zenvenix.jdd;

import com.zenvenix.ClassInfo;
import com.zenvenix.GenericObject;
import com.zenvenix.ObjectStore;

    // A double attribute. Each instance creates a Java peer: Double.
public class DoubleAttribute extends Attribute {

    private double min_;
    private double max_;

    /**
     * Create an DoubleAttribute named <b>name </b> for a given Type <b>type </b>.
     *
     * @param type The Type for whom we're creating this attribute.
     * @param name The name of the attribute to create.
     */
    public DoubleAttribute(Type type, String name) {
        super(type,name, Double.class);

        // This value is -Double.MAX_VALUE (Double.MIN_VALUE is the smallest positive double).
        // Together with max_, the default range is every finite double. Infinities fall outside
        // it.
        min_ = -Double.MAX_VALUE;

        max_ = Double.MAX_VALUE;
        setDefaultValue(new Double(0.0d));
    }

    /**
     * Get the value of this attribute for a given Entity.
     *
     * @param receiver The Entity whose attribute we're trying to read.
     */
    public double get(Entity receiver) {
        return( ((Double) getObject(receiver)).doubleValue());
    }

    /**
     * Set the value of this attribute for a given Entity.
     *
     * @param receiver The Entity whose attribute we're trying to modify.
     * @param value The value of the double we want to have for <b>receiver </b>.
     * @exception InvalidAttrException  When the value attempted to be set is outside the
     * valid range for this attribute.
     */
    public void put(Entity receiver, double value) {
        // Goes through putObject, so the type and range checks apply to primitive puts too.
        putObject(receiver, new Double(value));
    }


    public void putObject(Entity receiver, Object value) {
        if (ODIObjectState < 0) ObjectStore.fetch(this);
        // Any value but a Double or null (unset) is rejected here, before the range checks.
        if(value != null && !(value instanceof java.lang.Double) ){
            throw( new ClassCastException(name()+" value should an Double" ));
        }
        double val = (value == null) ? 0 : ((Double)value).doubleValue();
        // Both bounds are inclusive, so values equal to min_ or max_ are accepted. NaN fails both
        // comparisons, so it passes.
        if (val < min_)
            throw new InvalidAttrException(name() + " must be at least: " + min_);
        if (val > max_)
            throw new InvalidAttrException(name() + " must be at most: " + max_);


        // The value is stored only after both checks pass. A rejected value leaves the entity's
        // current value unchanged.
        putInternal (receiver, value);
    }


    /**
     * Get the minimum allowable value for this attribute.
     *
     * @return The minimum value allowed for this attribute of an Entity.
     */
    public double minimum() {
        if (ODIObjectState < 0) ObjectStore.fetch(this);
        return min_;
    }

    /**
     * Set the minimum allowable value for this attribute.
     *
     * @param minimum The minimum value allowed for this attribute of an Entity.
     */
    public void setMinimum(double minimum) {
        // Bit 2 of ODIObjectState triggers marking this object dirty before min_ changes. The new
        // minimum is not compared with max_, and values already stored are not re-checked.
        if ((ODIObjectState & 2)!=0) ObjectStore.dirty(this);
          min_ = minimum;
    }

    /**
     * Get the maximum allowable value for this attribute.
     *
     * @return The maximum value allowed for this attribute of an Entity.
     */
    public double maximum() {
        if (ODIObjectState < 0) ObjectStore.fetch(this);
        return max_;
    }

    /**
     * Set the maximum allowable value for this attribute.
     *
     * @param maximum The maximum value allowed for this attribute of an Entity.
     */
    public void setMaximum(double maximum) {
        // Same as setMinimum. A maximum below min_ makes every later put throw
        // InvalidAttrException.
        if ((ODIObjectState & 2)!=0) ObjectStore.dirty(this);
          max_ = maximum;
    }


    // package
    String getMethodString() {
        if (ODIObjectState < 0) ObjectStore.fetch(this);
        // For id_ 3 and a clustered attribute, this yields "getDoubleByAttrId(3,true)".
        return "getDoubleByAttrId("+id_+","+isClustered()+")";
    }


    /**
     * Reads the fields of this attribute from the persistent store.
     * Implements a method of the interface IPersistent.
     */
    public void initializeContents(GenericObject here) {
        // bind the fields from the persistent store
        ClassInfo ci = myOdiClassInfoInstance;
        // Field numbers 1 and 2 must match the order flushContents writes them in.
        min_ = here.getDoubleField(1,ci);
        max_ = here.getDoubleField(2,ci);
        super.initializeContents(here);
    }

    /**
     * Writes the fields of this attribute to the persistent store.
     * Implements a method of the interface IPersistent.
     */
    public void flushContents(GenericObject here) {
        ClassInfo c = myOdiClassInfoInstance;
        here.setDoubleField(1,min_,c);
        here.setDoubleField(2,max_,c);

        super.flushContents(here);
    }

    /**
     * Clears the fields of this attribute.
     * Implements a method of the interface IPersistent.
     */
    public void clearContents() {
        // Clearing leaves the range 0..0, not the constructor's full range.
        min_=0.0d;
        max_=0.0d;
        super.clearContents();
    }

   static ClassInfo myOdiClassInfoInstance
            = getClassInfoInstance();

   /**
    * Create a DoubleAttribute from its ClassInfo.
    * @param init The ClassInfo of this class.
    * @see com.zenvenix.Field
    */
   public DoubleAttribute(ClassInfo init) {
       super(init);
   }

   private static final ClassInfo getClassInfoInstance() {
      try {
        return ClassInfo.get(Class.forName("com.zenvenix.jdd.DoubleAttribute"));
      } catch (ClassNotFoundException c) {
        return null;
      }
   }

}
