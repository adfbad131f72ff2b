package com.zenvenix.imp;

import com.zenvenix.Session;
import com.zenvenix.tools.Accumulator;
import com.zenvenix.util.BitSet;
import com.zenvenix.util.query.Query;
import java.io.PrintStream;

/**
 * A segment of a database as the runtime sees it. The engine subclass serves its objects in
 * batches of encoded references.
 */
public abstract class Segment extends com.zenvenix.Segment implements IPlacement
{
  protected Database database;
  int segmentId;
  protected ObjectManager om;

  protected Segment(Database db, int segmentId, ObjectManager om)
  {
    this.database = db;
    this.segmentId = segmentId;
    this.om = om;
  }

  public int getSegmentId()
  {
    return segmentId;
  }

  public com.zenvenix.Database getDatabase()
  {
    return database;
  }

  public Session getSession()
  {
    return database.getSession();
  }

  public boolean isDestroyed()
  {
    synchronized (om.checkCurrent()) {
      return isDestroyedInternal();
    }
  }

  /**
   * This engine never destroys a segment.
   */
  boolean isDestroyedInternal()
  {
    return false;
  }

  public abstract void serverAcquireLock(int lockMode, int waitFlag);

  /**
   * How many references one call of serverGetObjects may return.
   */
  public abstract int serverGetObjectsBufferSize();

  /**
   * Fills buffer with the encoded references of the objects stored after last (from the first
   * when last is null) and returns how many it wrote; 0 at the end.
   */
  public abstract int serverGetObjects(byte[] buffer, ObjectReference last);

  public abstract int serverGetObjects(byte[] buffer, Cluster cluster, ObjectReference last);

  /**
   * The same, restricted to objects whose type code is in AFTs.
   */
  public abstract int serverGetObjects(byte[] buffer, ObjectReference last, BitSet AFTs, int[] sizes, boolean isArray);

  public abstract int serverGetObjects(byte[] buffer, Cluster cluster, ObjectReference last, BitSet AFTs, int[] sizes, boolean isArray);

  /**
   * Checks the references held by every object of the segment.
   */
  boolean check(PrintStream out)
  {
    boolean ok = true;
    byte[] buffer = new byte[serverGetObjectsBufferSize() * om.objectAccess.referenceSize];
    MutatingObjRef last = null;
    int n;
    while ((n = serverGetObjects(buffer, last)) > 0) {
      for (int i = 0; i < n; i++) {
        last = om.objRefFactory.createMutating();
        last.setAttributes(buffer, i * om.objectAccess.referenceSize);
        GenericObject go = GenericObject.allocate(om, last);
        go.fetch();
        ok = go.check(out) & ok;
        go.deallocate();
      }
    }
    return ok;
  }

  /**
   * Lists the objects of the segment (those that satisfy the query, when one is given), with a
   * table of counts and sizes per type.
   */
  void showSeg(PrintStream out, boolean showObjectIDs, boolean showObjectData, Query query)
  {
    Accumulator accumulator = new Accumulator();
    byte[] buffer = new byte[serverGetObjectsBufferSize() * om.objectAccess.referenceSize];
    MutatingObjRef last = null;
    int n;
    out.println("Segment " + segmentId + ":");
    out.println();
    while ((n = serverGetObjects(buffer, last)) > 0) {
      for (int i = 0; i < n; i++) {
        last = om.objRefFactory.createMutating();
        last.setAttributes(buffer, i * om.objectAccess.referenceSize);
        if (query != null && !query.matches(om.findObject(last)))
          continue;
        GenericObject go = GenericObject.allocate(om, last);
        go.fetch();
        go.showObj(last, out, accumulator, showObjectIDs, showObjectData);
        go.deallocate();
      }
    }
    accumulator.dump(out);
    out.println();
  }
}
