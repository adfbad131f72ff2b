/*
 * Holds a long-valued attribute with an inclusive range from min_ to max_, and checks each value
 * put against that range before storing it through the Attribute base class. Reads of the bounds
 * first fetch the object from the store when its state is negative. Writes mark it dirty when
 * state bit 2 is set. initializeContents and flushContents copy the bounds to and from a
 * GenericObject as fields 1 and 2.
 */
package com.zenvenix.jdd;

import com.zenvenix.ClassInfo;
import com.zenvenix.GenericObject;
import com.zenvenix.ObjectStore;

/**
* Attribute subtype representing scalar long values<p>
* This class represents long valued attributes in a class or db<p>
*/

public class LongAttribute extends Attribute {

    /**
     * Inclusive bounds; the constructor opens them to the full long range, so no value is rejected
     * until setMinimum or setMaximum narrows them.
     */
    private long min_, max_;

    public LongAttribute(Type type, String name) {
	super(type, name, Long.class);
        min_ = Long.MIN_VALUE;
        max_ = Long.MAX_VALUE;
	setDefaultValue(new Long(0));
    }

    public long get(Entity object) {
      return ((Long)getObject(object)).longValue();
    }

    public void putObject(Entity object, Object val) {
        if (ODIObjectState < 0) ObjectStore.fetch(this);
    //
    // Allow nulls (we'll use 0 for those)
    //
	    if ((val != null) && (!(val instanceof Long)))
		throw new ClassCastException(name()+" value should an Long");
	// A null value is range-checked as 0, so null is rejected when the range excludes 0, for
	// example after setMinimum(5).
	long l = (val == null) ? 0 : ((Long)val).longValue();
        if (l < min_) throw new InvalidAttrException(name()+" must be at least: "+min_);
        if (l > max_) throw new InvalidAttrException(name()+" must be at most: "+max_);
	putInternal(object, val);
    }

    public void put(Entity object, long val) {
      putObject(object, new Long(val));
    }

    public long minimum() {
        if (ODIObjectState < 0) ObjectStore.fetch(this);
        return min_;
    }


    public void setMinimum(long min) {
        if ((ODIObjectState & 2) != 0) ObjectStore.dirty(this);
        min_ = min;
    }

    public long maximum() {
        if (ODIObjectState < 0) ObjectStore.fetch(this);
        return max_;
    }

    public void setMaximum(long max) {
        if ((ODIObjectState & 2) != 0) ObjectStore.dirty(this);
        max_ = max;
    }

    // consider optimizing this...
    String getMethodString() {
        if (ODIObjectState < 0) ObjectStore.fetch(this);
	return "getLongByAttrId("+id_+","+isClustered()+")";
    }

     /**
      * Overload the method so that we can avoid reflection.
      * Users don't need to call this directly.
     **/
     public void initializeContents(GenericObject gobj) {
       ClassInfo sci = myOdiClassInfoInstance;
       // Fields 1 and 2 of this class's ClassInfo; flushContents writes them at the same numbers,
       // so both methods must change together.
       min_ = gobj.getLongField(1, sci);
       max_ = gobj.getLongField(2, sci);
       super.initializeContents(gobj);
     }
     public void flushContents(GenericObject gobj) {
       ClassInfo sci = myOdiClassInfoInstance;
       gobj.setLongField(1, min_, sci);
       gobj.setLongField(2, max_, sci);
       super.flushContents(gobj);
     }
     public void clearContents() {
       min_ = 0;
       max_ = 0;
       super.clearContents();
     }

     /**
      * Null if Class.forName fails, since the exception is swallowed.
      */
     static ClassInfo myOdiClassInfoInstance = getClassInfoInstance();
     /* Constructor for internal use only. */
     public LongAttribute(ClassInfo ig) {
        super(ig);
     }
     private final static ClassInfo getClassInfoInstance() {
        try {
        return ClassInfo.get(Class.forName("com.zenvenix.jdd.LongAttribute"));
        } catch (ClassNotFoundException e) {
        }
        return null;
     }

}
