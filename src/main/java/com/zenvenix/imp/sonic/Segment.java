/*
 * Serves the database's single segment. Its default cluster is the one Cluster made in the
 * constructor, and its locks are taken on the database. Object iteration reads locations from the
 * server's object table: a call with last null snapshots every valid location into oids, and each
 * later call resumes after last and encodes as many references as fit in buffer. The
 * serverGetObjects overloads ignore their cluster argument.
 */
package com.zenvenix.imp.sonic;

import com.zenvenix.ObjectNotFoundException;
import com.zenvenix.imp.MutatingObjRef;
import com.zenvenix.imp.ObjectManager;
import com.zenvenix.imp.ObjectReference;
import com.zenvenix.util.BitSet;
import java.io.IOException;

/**
 * The only segment of a database, with its only cluster.
 */
final class Segment extends com.zenvenix.imp.Segment
{
    final Cluster theCluster;
    private final Server sv;

    // Locations of the stored objects, taken when an iteration starts.
    private long[] oids = new long[0];

    Segment(Server sv, Database db, int segmentId, ObjectManager om)
    {
        super(db, segmentId, om);
        this.sv = sv;
        theCluster = new Cluster(this, om);
    }

    public com.zenvenix.Cluster getDefaultCluster()
    {
        return theCluster;
    }

    public void serverAcquireLock(int lockMode, int waitFlag)
    {
        // The segment is the database.
        ((Database)database).serverAcquireLock(lockMode, waitFlag);
    }

    public int serverGetObjectsBufferSize()
    {
        return 100;
    }

    public int serverGetObjects(byte[] buffer, ObjectReference last)
    {
        return serverGetObjects(buffer, last, null, null, false);
    }

    public int serverGetObjects(byte[] buffer, com.zenvenix.imp.Cluster cluster, ObjectReference last)
    {
        return serverGetObjects(buffer, last, null, null, false);
    }

    public int serverGetObjects(byte[] buffer, com.zenvenix.imp.Cluster cluster, ObjectReference last, BitSet AFTs, int[] sizes, boolean isArray)
    {
        return serverGetObjects(buffer, last, AFTs, sizes, isArray);
    }

    /**
     * Encodes the references of the objects after last, in storage order, skipping objects
     * whose type code is not in AFTs and objects destroyed since the iteration started.
     */
    public int serverGetObjects(byte[] buffer, ObjectReference last, BitSet AFTs, int[] sizes, boolean isArray)
    {
        int position = 0;
        try {
            if (last == null) {
                long[] list = new long[16];
                int n = 0;
                // Walks the table from -1 until nextValidOid returns -1. The list starts at 16 and
                // doubles when full, then is trimmed into oids, so objects made after this point
                // are not returned by this iteration.
                for (long oid = sv.objectTable.nextValidOid(-1); oid != -1; oid = sv.objectTable.nextValidOid(oid)) {
                    if (n == list.length) {
                        long[] grown = new long[2 * n];
                        System.arraycopy(list, 0, grown, 0, n);
                        list = grown;
                    }
                    list[n++] = oid;
                }
                oids = new long[n];
                System.arraycopy(list, 0, oids, 0, n);
            } else {
                // Linear search for last's location. If last is not in the snapshot, position ends
                // at oids.length + 1 and nothing is returned.
                while (position < oids.length && oids[position] != last.getLocation())
                    position++;
                position++;
            }
            int count = 0, refSize = om.objectAccess.referenceSize;
            // Stops before a reference would overrun buffer: with a refSize of 8 and a 100-byte
            // buffer, 12 references fit, since 13 * 8 = 104 > 100. Skipped objects use no slot.
            for (; position < oids.length && (count + 1) * refSize <= buffer.length; position++) {
                MutatingObjRef ref = om.objRefFactory.createMutating();
                try {
                    sv.objectTable.getObjRef(oids[position], theCluster, ref);
                } catch (ObjectNotFoundException e) {
                    // An object destroyed since the snapshot is no longer found and is skipped.
                    continue;
                }
                if (AFTs != null && !AFTs.get(ref.getAFTypeCode()))
                    continue;
                om.objectAccess.encodeObjRef(buffer, count++ * refSize, ref);
            }
            // The number of references written into buffer.
            return count;
        } catch (IOException e) { sv.IOFailure(e); }
        // Not reached after an IOException, since IOFailure always throws.
        return 0;
    }
}
