/*
 * Cluster exception holding either a free-form message or one naming the cluster, segment and
 * database path.
 */
package com.zenvenix;

public class ClusterNotFoundException extends ClusterException {

    public ClusterNotFoundException(String s)  {
        super (s);
    }
    public ClusterNotFoundException(Database dbase, int sId, int cId)  {
        // Calls dbase.getPath(), so dbase must be non-null.
        super ("Cluster " + cId + " of Segment " + sId + 
            " was not found in the database \"" + dbase.getPath() + "\".");
    }
}
