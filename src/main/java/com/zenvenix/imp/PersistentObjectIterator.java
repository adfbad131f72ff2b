package com.zenvenix.imp;

import com.zenvenix.ClusterNotFoundException;
import com.zenvenix.ObjectNotFoundException;
import com.zenvenix.SegmentNotFoundException;
import com.zenvenix.StaleIteratorException;
import com.zenvenix.util.BitSet;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterates the live objects of a segment, or of one cluster, optionally restricted to a type and
 * its subtypes. References are fetched from the server in batches no larger than the segment's
 * buffer size. The iterator is bound to the transaction that is current at construction; see
 * checkTransaction.
 */
public class PersistentObjectIterator implements Iterator, Enumeration
{

    private Segment segment;            // segment of iteration
    private Cluster cluster;            // cluster of iteration, null if entire segment
    private ObjectManager om;
    private Transaction txn;
    private long txnId;
    private byte[] buffer;              // buffer for objects
    private Object[] objects;           // java objects present in buffer
    private int position = -1;          // position of next element in objects[]
    private int nObjects = 0;             // number of elements in objects[]
    private ObjectReference last = null;  // last objectReference found by server

    private BitSet AFTs = null;         // subclass bitset, null if ofType null
    private int[] sizes = null;         // reusable size array
    private Class ofType = null;        // type to restrict iteration, null if unrestricted
    private boolean isUserDefinedType;
    private int schemaClassCount;       // number of classes known to schema manager

    PersistentObjectIterator(Segment seg)
    {
        this(seg, null, null);
    }

    PersistentObjectIterator(Segment seg, Class ofType)
    {
        this(seg, null, ofType);
    }

    PersistentObjectIterator(Cluster cl)
    {
        this((Segment)cl.getSegment(), cl, null);
    }

    PersistentObjectIterator(Cluster cl, Class ofType)
    {
        this((Segment)cl.getSegment(), cl, ofType);
    }

    /**
     * Rejects a destroyed segment or cluster at once. The same checks repeat on every
     * hasMoreElements call, since either can be destroyed during iteration.
     */
    PersistentObjectIterator(Segment seg, Cluster cl, Class ofType)
    {

        /*
         *  in constructor, can reference the om of segment, but not cluster
         */
        Database db = (Database)seg.getDatabase();

        if (seg.isDestroyed()) {
            throw new SegmentNotFoundException(
                db, seg.getSegmentId()
            );
        }
        if (cl != null && cl.isDestroyed()) {
            throw new ClusterNotFoundException(
                db, seg.getSegmentId(), cl.getClusterId()
            );
        }
        segment = seg; cluster = cl;

        om = segment.om;                       // get ObjectManager
        om.checkCurrent();                     // make sure it is current
        txn = (Transaction)Transaction.current();    // save current transaction
        txnId = txn.getCurrentTransactionId();     // save transaction Id

        // AFTs holds the type codes of ofType and the subclasses known now. schemaClassCount
        // records the schema size so advance can detect classes added later.
        if  (ofType != null) {
            this.ofType = ofType;               // restrict iteration to ofType
            isUserDefinedType = Utilities.isUserDefinedType(ofType);
            AFTs = om.schemaManager.getAFTSubClasses(ofType,db);
            schemaClassCount = db.serverGetSchemaClassCount();
            /*
             * The following provides optimization for non-array, non-string
             *  classes
             */
            if (!(ofType.isArray() || ofType == String.class)) {
                // Per-type sizes are computed only for non-array, non-String types. For arrays and
                // String, sizes stays null.
                sizes = om.schemaManager.getAFTSizes(AFTs);
            }
        }

        int mnObjects = segment.serverGetObjectsBufferSize();
        // One slot of referenceSize bytes per object, so 100 objects with 4-byte references need
        // 400 bytes.
        buffer = new byte[mnObjects * om.objectAccess.referenceSize];
        objects = new Object[mnObjects];
    }

    /***
     Answer whether there is more data in the iterator
     @return true iff there are more elements to be supplied by iteration
     @see Enumeration.hasMoreElements
     ***/
    public boolean hasMoreElements()
    {
        synchronized(om.checkCurrent()) {
            checkTransaction();
            return hasMoreElementsInternal();
        }
    }

    /*****
     Answer the next element of the iteration
     @return the next element
     @throws NoSuchElementException iteration after last element
     @see Enumeration.nextElement
     ****/
    public Object nextElement()
    {

        synchronized(om.checkCurrent()) {

            checkTransaction();

            if (hasMoreElementsInternal()) {
                Object ret = objects[position];
                // Records ret's reference before advancing so the next server fetch resumes after
                // it. ret was just confirmed live, so the lookup finds it.
                last = om.findObjRef(ret,true);  // last now after ret
                advance();                      // advance iteration
                return ret;
            } else {
                throw new NoSuchElementException("No more objects.");
            }
        }
    }

    /**
     * Indicates whether the iterator has more elements to return.
     * @return true if the iterator has more elements
     * @category Iterator
     */
    public boolean hasNext()
    {
        return hasMoreElements();
    }

    /**
     * Returns the next object in the iteration
     * @return the next object
     * @throws NoSuchElementException no more objects
     * @category Iterator
     */
    public Object next()
    {
        return nextElement();
    }

    /**
     * Not supported; always throws UnsupportedOperationException.
     * @category Iterator
     */
    public void remove()
    {
        throw new UnsupportedOperationException("Iterator.remove() on a PersistentObjectIterator is not supported");
    }

    private void checkTransaction()
    {

        Transaction now = (Transaction)Transaction.current();

        // The transaction has changed. If the saved one aborted, iteration fails. Otherwise the
        // iterator adopts the new transaction, discards the buffered batch, and refetches from the
        // server after last.
        if (txn != now || txnId != now.getCurrentTransactionId()) {
            if (txn.isAborted()) {
                throw new StaleIteratorException("PersistentObjectIterator");
            } else {
                txn = now;                      // reset txn and txnId
                txnId = now.getCurrentTransactionId();
                if (position >= 0) {            // if iteration has started
                    position = -1;              // make empty and
                    nObjects = 0;                 // reset to first object
                    advance();
                }
            }
        }
    }

    /**
     * position -1 means the iteration has not started, and objects null means the server returned
     * no more objects. Returns true only when objects[position] is live.
     */
    private boolean hasMoreElementsInternal()
    {

        if (position < 0) {                        // uninitialized
            advance();                         // so advance
        }
        if (segment.isDestroyedInternal()) {
            throw new SegmentNotFoundException(
                segment.getDatabase(), segment.getSegmentId()
            );
        }
        if (cluster != null && cluster.isDestroyed()) {
            throw new ClusterNotFoundException(
                segment.getDatabase(), segment.getSegmentId(), cluster.getClusterId()
            );
        }
        if (objects == null) {                  // no objects
            return false;
        }
        if (checkCurrent()) {                   // current object alive?
            return true;
        }
        advance();                             // advance
        return (objects != null);               // not end if non-null
    }

    /**
     * Liveness test: findObjRef throws ObjectNotFoundException for an object deleted since its
     * batch was fetched.
     */
    private boolean checkCurrent()
    {
        try {
            om.findObjRef(objects[position],true);
            return true;
        }
        catch (ObjectNotFoundException e) {
            return false;
        }
    }

    /**
     * Moves to the next live buffered object, or fetches the next batch after last. Sets objects
     * to null when the server returns none, and makes it again when a later fetch returns some.
     */
    private void advance()
    {

        /*
         * Check if schema has changed
         */
        if (ofType != null && isUserDefinedType) {
            Database db = (Database)segment.getDatabase();
            int newSchemaClassCount = db.serverGetSchemaClassCount();
            // A changed class count may mean new subclasses of ofType exist. AFTs is extended so
            // their instances are included, and sizes is recomputed to match.
            if (schemaClassCount != newSchemaClassCount) {
                om.schemaManager.extendAFTSubClasses(ofType,AFTs,db);
                schemaClassCount = newSchemaClassCount;
                /*
                 * The following provides optimization for non-array, non-string
                 *  classes
                 */
                if (!(ofType.isArray() || ofType == String.class)) {
                    sizes = om.schemaManager.getAFTSizes(AFTs);
                }
            }
        }

        position++;                             // go to next position
        while (position < nObjects) {            // while position in range
            if (checkCurrent()) {               // if current object alive
                return;                         // return
            } else {
                position++;                     // else go to next position
            }
        }

        if  (ofType == null) {                      // no restriction
            if (cluster == null) {
                nObjects = segment.serverGetObjects(buffer,last); // no cl, seg
            } else {
                nObjects = segment.serverGetObjects(buffer,cluster,last); // cluster
            }
        } else {
            if (cluster == null) {
                nObjects = segment.serverGetObjects(buffer,last,AFTs,sizes,ofType.isArray()); // no cl, seg
            } else {
                nObjects = segment.serverGetObjects(buffer,cluster,last,AFTs,sizes,ofType.isArray()); // cluster
            }
        }

        if (nObjects == 0) {                    // no more objects
            objects = null;
            return;
        }

        position = 0;                           // position on first object
        byte refsize = om.objectAccess.referenceSize; // readability and optimization
        if (objects == null) {                  // emptied at an earlier end
            objects = new Object[buffer.length / refsize];
        }

        int i = 0;                   // offset in buffer
        // Reference j starts at byte j*refsize, e.g. offset 8 for the third reference when
        // references are 4 bytes.
        for (int j=0; j < nObjects; j++, i+=refsize) {
            objects[j] = om.getJavaReference(buffer,i);
        }

        // Clears slots left over from a larger earlier batch so they no longer hold objects.
        for (int j=nObjects; j < objects.length; j++) { // trim
            objects[j] = null;
        }
    }

    /**
     * String counts as not user-defined, and an array is judged by its element type. Interfaces
     * count as user-defined; other classes count only when they are neither primitive nor wrapper
     * (type code 0).
     */
    private boolean isUserDefinedType()
    {
        if (ofType == String.class) {
            return false;
        }
        Class baseType = ofType.isArray() ? Utilities.getArrayClassElementType(ofType)
                            : ofType;
        if (baseType.isInterface()) {
            return true;
        } else {
            return Utilities.getPrimitiveOrWrapperTypeCode(baseType) == 0;
        }
    }
}
