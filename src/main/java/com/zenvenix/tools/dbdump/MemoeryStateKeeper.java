/*
 * Keeps copy state per object key in a HashMap that lasts as long as this instance.
 */
package com.zenvenix.tools.dbdump;

import java.util.HashMap;

/** Keeps track of object persistence identities in memory. 
 *
 */
public class MemoeryStateKeeper implements StateKeeper {
	
	HashMap pastObjects;
	
	public MemoeryStateKeeper() {
		pastObjects = new HashMap();
	}
	
    public void recordNewState(Object objKey, Object data, Object toAdd, boolean replaceState) {

        if (data != null) {
            toAdd = data;
        }

        // Non-null data replaces the default; an existing non-null entry is kept unless
        // replaceState is set.
        if (pastObjects.get(objKey) == null || replaceState) {
            pastObjects.put(objKey, toAdd);
        }
    }

    public Object retreiveState(Object objKey) {

        return pastObjects.get(objKey);
    }

}
