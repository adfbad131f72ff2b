package com.zenvenix.tools.dbdump;

/** Receiver for copy/dump operation log messages.
 */
public interface LogTarget {

    /**
     * Level strings passed to log. DBCopy's own log ignores the level.
     */
    String VERBOSE = "verbose";

    String RESULT = "result";

    String FATAL_ERROR = "fatal error";

    void log(String level, String msg);

    
}
