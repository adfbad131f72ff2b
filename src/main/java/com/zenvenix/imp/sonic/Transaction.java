/*
 * Binds the generic transaction lifecycle to one Server: begin starts a transaction on the
 * server's object table and assigns an id, and commit or abort ends it. A checkpoint commits and
 * then begins again with the same type. Static helpers check the current thread's transaction
 * state before an operation.
 */
package com.zenvenix.imp.sonic;

import com.zenvenix.FatalInternalException;
import com.zenvenix.NoTransactionInProgressException;
import com.zenvenix.ObjectStoreException;
import com.zenvenix.TransactionInProgressException;
import com.zenvenix.UpdateReadOnlyException;
import com.zenvenix.imp.ObjectManager;

import java.io.IOException;

public final class Transaction extends com.zenvenix.imp.Transaction
{
    Server sv;
    long currentTransactionId;
    
    public void serverBegin(){
        sv.objectTable.begin(type);
        currentTransactionId = sv.allocateTransactionId();
    }
    
    public void serverAfterBegin(){
        if (sv.currentDatabase != null)
            sv.currentDatabase.makeInUse();
    }
    /**
     * Always throws, so serverCommit(false) never reaches the table commit; only prepared true
     * commits.
     */
    public boolean serverPrepare(){
        throw new ObjectStoreException("two phase commit is not implemented");
    }
    
    public void serverCommit(boolean prepared){
        if (!prepared) serverPrepare();
        try {
            sv.objectTable.commit();
        } catch (IOException e) {
            // An I/O failure in commit is handed to the server rather than rethrown here.
            sv.IOFailure(e);
        }
    }
    
    public void serverAbort(){
        try {
            sv.objectTable.abort();
        } catch (IOException e) {
            throw new FatalInternalException("IOException inside abort");
        }
    }
    
    public void serverCheckpoint(){
        // Combined with serverAfterCheckpoint's new begin, the work continues under a fresh
        // transaction id.
        serverCommit(true);
    }
    
    public void serverAfterCheckpoint(){
        serverBegin();
        serverAfterBegin();
    }
    
    public boolean serverHasLockContention(){
        return false;
    }
    
    public long getCurrentTransactionId() {
        return currentTransactionId;
    }
    
    Transaction(Server sv, int type, ObjectManager om) {
        super(type, om);
        this.sv = sv;
    }
    
    static void assureNone(String op) {
        if (inTransaction()) {
            throw new TransactionInProgressException("Attempt to " + op + " with " +
                                                     "a transaction in progress.");
        }
    }
    
    static void assure(String op) {
        if (!inTransaction()) {
            throw new NoTransactionInProgressException("Attempt to " + op + " " +
                                                       "without a transaction in " +
                                                       "progress.");
        }
    }
    
    static void assureUpdate(String op) {
        assure(op);
        int type = com.zenvenix.Transaction.current().getType();
        // Only types 7 and 4 count as update, the same codes StorageObject locks for writing.
        if ((type != 7) &&
            (type != 4))
        {
            throw new UpdateReadOnlyException("Attempt to " + op + " without an " +
                                              "update transaction in progress.");
        }
    }
}
