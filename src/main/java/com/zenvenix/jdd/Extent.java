package com.zenvenix.jdd;

import com.zenvenix.ClassInfo;
import com.zenvenix.Cluster;
import com.zenvenix.GenericObject;
import com.zenvenix.ObjectStore;
import com.zenvenix.util.OSTreeSet;

import java.util.Collections;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 *
 * The extensional part of a Type, is termed Extent. The definition
 * of a Type is a metadata, and the Extent is a set of all the
 * instances of that metadata. In fact, the Extent is a set of
 * all Entities whose Type is the Type that is created using Type class.
 * The Extent is a special class used by the JDD, and applications do
 * not directly use it.
 *<p>
 */
class Extent extends OSTreeSet {
    Type type_;


    /**
     * Creates the Extent of the Type <b>type</b>, in the same cluster as <b>type</b>.
     */

    public Extent(Type type) {
         // The extent is created with no ClassInfo, then moved into the same cluster as its Type.
         super((ClassInfo) null);
         type_ = type;
        Cluster c = Cluster.of(type);
        ObjectStore.migrate(this,c,false);
    }

    /**
     * Retrieves the Type for this Extent.
     *
     * @return The Type for this Extent
     */
    public Type type() {
        if (ODIObjectState < 0 ) ObjectStore.fetch(this);
        return type_;
    }

    /**
     * Check if the given argument <b> o </b> is contained in this Extent
     * or not.
     *
     * @param o Supposedly a candidate member of this extent.
     * @return true if <b> o </b> is a member of this extent, otherwise false.
     */
    public boolean contains(Object o) {
       if (ODIObjectState < 0) ObjectStore.fetch(this);
        // entities() can be null when the Type has no direct entities. Subtypes are searched after
        // direct entities, and each subtype's extent recurses into its own subtypes.
        if (type_.entities() != null)
            if (type_.entities().contains(o)) return true;

        for (Iterator subTypes = type_.subTypes().iterator(); subTypes.hasNext();) {
            Type subType = (Type) subTypes.next();
            if (subType.extent().contains(o)) return true;
        }
        return false;
    }

    public Iterator iterator() {
        return new ExtentIterator();
    }

    // Not best implementation - assumes small number of subTypes, doesn't use index.
    public int size() {
        // Counts direct entities plus every subtype extent, recursively. With 3 direct entities
        // and subtypes holding 2 and 4, size is 9.
        if (ODIObjectState < 0 ) ObjectStore.fetch(this);
        int size = 0;
        if (type_.entities() != null) size = type_.entities().size();
        for (Iterator subTypes = type_.subTypes().iterator(); subTypes.hasNext();) {
            Type subType = (Type) subTypes.next();
            size +=  subType.extent().size();
        }
        return size;
    }

    /**
     * The extent is read-only. Membership changes go through Type, for example entitiesWriteable
     * and addToExtent.
     */
    public boolean add(Object object) {
        throw new UnsupportedOperationException();
    }

    public boolean remove(Object object) {
        throw new UnsupportedOperationException();
    }

    public void clear() {
        throw new UnsupportedOperationException();
    }

    //////////////////////////////////////////////
    //  Non public methods
    //////////////////////////////////////////////

    protected boolean hasPrimaryIndex() {
        // The extent keeps no primary index of its own.
        return false;
    }


    /////////////////////////////////////////////
    // iterates over all entities: type.entities() and subtypes.extent()
    /////////////////////////////////////////////

    private class ExtentIterator implements Iterator {
        private Iterator iter_;
        private Iterator subTypeIter_ = null;

        /**
         * Starts with the direct entities, or with an empty iterator when entities() is null.
         */
        public ExtentIterator() {
            if (type().entities() != null)
                iter_ = type().entities().iterator();
            else
                iter_ = Collections.EMPTY_SET.iterator();
        }

        public boolean hasNext() {
            // The subtype iterator is created only once the direct entities are used up.
            if (iter_.hasNext()) return true;

            if (subTypeIter_ == null) subTypeIter_ = type().subTypes().iterator();

            // Empty subtype extents are skipped, so true always means iter_ holds a next element.
            while (subTypeIter_.hasNext()) {
                iter_ = ((Type) subTypeIter_.next()).extent().iterator();
                if (iter_.hasNext()) return true;
            }
            return false;
        }

        public Object next() {
            // Calls hasNext to move iter_ onto the next non-empty extent before reading from it.
            if (! hasNext()) throw new NoSuchElementException();
            return iter_.next();
        }

        public void remove() {
            throw new UnsupportedOperationException();
        }
    }


    //////////////////////////////////////////////
    // ODI
    //////////////////////////////////////////////


    public void initializeContents(GenericObject here) {
        // bind the fields from the persistent store
        type_  = (Type) here.getClassField( 1, myOdiClassInfoInstance);
        // type_ is field 1, as declared in ExtentClassInfo.
        super.initializeContents(here);
    }


    public void flushContents(GenericObject here) {
             ClassInfo c = myOdiClassInfoInstance;
            here.setClassField( 1, type_, c);
        super.flushContents(here);
    }


    public void clearContents() {
        type_ = null;
        super.clearContents();
    }


   static ClassInfo myOdiClassInfoInstance
            = getClassInfoInstance();

   /**
    * Create an Extent from its ClassInfo.
    * @param init The ClassInfo of this class.
    * @see com.zenvenix.Field
    */
   public Extent(ClassInfo init) {
       super(init);
   }

   private static final ClassInfo getClassInfoInstance() {
      try {
        return ClassInfo.get(Class.forName("com.zenvenix.jdd.Extent"));
      } catch (ClassNotFoundException c) {
        return null;
      }
   }

}  //class
