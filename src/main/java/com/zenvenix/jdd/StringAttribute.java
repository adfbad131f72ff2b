package com.zenvenix.jdd;

import com.zenvenix.ClassInfo;
import com.zenvenix.GenericObject;
import com.zenvenix.ObjectStore;

/**
* Attribute subtype representing String valued attributes in a class or db<p>
* This class represents String valued attributes in a class or db
*  <p>
* The value for an attribute created with this class
* should be an instance of java.lang.String
*
*  <p>
*
* String values can be stored in a pooled or non-pooled format.
* The default is pooled.
* <p>
*  Note that pooled strings cannot use any of the non-basic storage
*  modes (transient, clustered, or native); selecting one of them
*  turns pooling off.
*/


public class StringAttribute extends Attribute {

    private String decodeStringPoolRef(Entity entity, Long val) {
      long b = val.longValue();
      int begin = (int) (b >> 32);
      int end = (int) b;
      ObjectStore.fetch(entity);
      return entity.allStrings_.substring(begin, end);
    }
    private Long encodeStringPoolRef(int poolPos, String val) {
	long b = (((long) poolPos) << 32) | (poolPos+val.length());
	return new Long(b);
    }


    boolean pool_;

    public StringAttribute(Type type, String name) {
      super(type, name, String.class);
      setDefaultValue("");
      pool_ = true;
    }

    public StringAttribute(Type type, String name, boolean pool) {
      super(type, name, String.class);
      pool_ = pool;
    }

    public Object getObject(Entity entity) {
        if (ODIObjectState < 0) ObjectStore.fetch(this);
	Object o = getInternal(entity);
	if (o == null)  { return defaultValue_; }
	if (o instanceof Long) {
          return decodeStringPoolRef(entity, (Long) o);
	}
	return o;
    }

    public String get(Entity entity) {
      return (String)getObject(entity);
    }

    public void put(Entity entity, String val) {
      putInternal(entity, val);
    }

    public boolean isPooled() {
        if (ODIObjectState < 0) ObjectStore.fetch(this);
        return pool_;
    }


    public void makeTransient() {
        if ((ODIObjectState & 2) != 0) ObjectStore.dirty(this);
        super.makeTransient();
	pool_ = false;
    }

    public void makeNative() {
        if ((ODIObjectState & 2) != 0) ObjectStore.dirty(this);
        super.makeNative();
	pool_ = false;
    }

    public void makeClustered() {
        if ((ODIObjectState & 2) != 0) ObjectStore.dirty(this);
        super.makeClustered();
	pool_ = false;
    }

    // consider optimizing this...
    String getMethodString() {
       if (ODIObjectState < 0) ObjectStore.fetch(this);
        return "getStringByAttrId("+id_+","+isClustered()+")";
    }

    boolean isNew(Entity entity) {
        if (!isPooled()) return false;
	Object o = getInternal(entity);
	return (o != null) && (o instanceof String);
    }

    void putStringPoolOffset(Entity entity, int begin, String val) {
	    odiAssert(isPooled() && !isTransient() && !isClustered() && !isNative(),
	    "Pooled strings must not be transient, clustered or native");
	    storagePut(entity, encodeStringPoolRef(begin, val));
    }


     /**
      * Overload the method so that we can avoid reflection.
      * Users don't need to call this directly.
     **/
     public void initializeContents(GenericObject gobj) {
       ClassInfo sci = myOdiClassInfoInstance;
       pool_ = gobj.getBooleanField(1, sci);
       super.initializeContents(gobj);
     }
     public void flushContents(GenericObject gobj) {
       ClassInfo sci = myOdiClassInfoInstance;
       gobj.setBooleanField(1, pool_, sci);
       super.flushContents(gobj);
     }
     public void clearContents() {
       pool_ = false;
       super.clearContents();
     }

     static ClassInfo myOdiClassInfoInstance = getClassInfoInstance();
     /* Constructor for internal use only. */
     public StringAttribute(ClassInfo ig) {
        super(ig);
     }
     private final static ClassInfo getClassInfoInstance() {
        try {
        return ClassInfo.get(Class.forName("com.zenvenix.jdd.StringAttribute"));
        } catch (ClassNotFoundException e) {
        }
        return null;
     }

}
