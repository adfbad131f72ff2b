/*
 * Holds a database id and open mode as a pair; both are -1 until set stores them together.
 */
package com.zenvenix.imp;

public class DatabaseIdAndMode{
    private int databaseId = -1;
    private int openMode = -1;

    DatabaseIdAndMode() {}

    public void set(int dbid, int omode) {
        databaseId = dbid;
        openMode = omode;
    }

    public int getDatabaseId() {
        return databaseId;
    }

    public int getOpenMode() {
        return openMode;
    }
}
