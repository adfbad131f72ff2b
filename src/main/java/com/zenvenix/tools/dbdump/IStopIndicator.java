package com.zenvenix.tools.dbdump;

/** Used to stop DBCopy while it is running. 
 *
 */
public interface IStopIndicator {

    boolean shouldStop();    
    
    /**
     * DBCopy.copy throws this when shouldStop returns true, ending the copy mid-root.
     */
    class StoppedException extends RuntimeException {

        StoppedException(String msg) {
            super(msg);
        }

    }
    
}
