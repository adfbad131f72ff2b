/*
 * Copies every root of one database into a new target database file. init opens the source, has a
 * CopyActor open the target and keep its state in the work directory, and wraps that actor in an
 * ObjectTraverser. copy runs init when needed, then walks each root's object graph through the
 * traverser, flushing the copier every chunkSize objects and at the end of each root, and finally
 * finishes the copier and releases the source. setLogger must be called before init, which hands
 * the logger to the copier and traverser; the stop indicator is checked on each object during
 * copy.
 */
package com.zenvenix.tools.dbdump;

import com.zenvenix.DatabaseRootEnumeration;

import java.io.File;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

public class DBCopy implements LogTarget, IStopIndicator {
    /**
     * Counts traversed objects across all roots between flushes; it must be nonzero because copy
     * uses it as a modulus.
     */
    private int chunkSize = 10000;
    private String fileName;
    private String workDir;

    DBCtx source;
    DBCtx target;

    CopyActor copier = null;
    ObjectTraverser traverser = null;

    IStopIndicator stopper;

    LogTarget logger;

    /**
     * Absolute target path, set by init; getCopiedDb needs init to have run, since a null path
     * makes the File constructor throw.
     */
    String targetFile = null;
    String targetFileName;
    
    boolean initted = false;

    public DBCopy(String fileName, String targetFile, String workDir) {
        this.fileName = fileName;
        this.targetFileName = targetFile;
        this.workDir = workDir;

        // By default the instance is its own logger, printing to standard output, and its own stop
        // indicator, which never stops.
        logger = this;
        stopper = this;
    }

    public void setChunkSize(int i) {
        this.chunkSize = i;
    }

    public void setLogger(LogTarget t) {
        this.logger = t;
    }

    public void setStopper(IStopIndicator stp) {
        this.stopper = stp;
    }

    public File getCopiedDb() {
        return new File(this.targetFile);
    }

    public void init() {
        File sf = new File(fileName);

        if (workDir == null) {
            // For example, a source of /data/x.odb puts the work directory in /data.
            workDir = sf.getParent();
        }

        File tf = new File(targetFileName);
        targetFile = tf.getAbsolutePath();

        source = new DBCtx(fileName);
        target = new DBCtx(targetFile);

        copier = new CopyActor(target, source, logger, workDir);

        source.open();

        copier.openTarget();

        traverser = new ObjectTraverser(copier, logger);
        
        this.initted = true;
    }

    public void copy() {
    	if (!initted) {
    		init();
    	}
        DatabaseRootEnumeration it = source.getRoots();

        // The sorted set gives an alphabetical copy order.
        Set roots = new TreeSet();
        while (it.hasMoreElements()) {
            roots.add(it.nextName());
        }

        long totalCounter = 0;
        Iterator i = roots.iterator();

        while (i.hasNext()) {
            String rName = (String) i.next();
            Object root = source.getRoot(rName);
            copier.setRootName(rName);
            traverser.startTraversal(root);

            while (traverser.traverseNext()) {
            	Throwable e = traverser.getLastExc();
            	if(e != null)
            		throw new RuntimeException("traversing error", e);
                if (stopper.shouldStop()) {
                    throw new IStopIndicator.StoppedException(
                            "Compact operation stopped.");
                }

                totalCounter++;
                // With a chunk size of 10000, the copier flushes after the 10000th and 20000th
                // objects overall, and once more at the end of each root.
                if (totalCounter % chunkSize == 0) {
                    copier.flsuhChunk();
                }

            }
            copier.flsuhChunk();

        }
        copier.done();
        // done() has closed the target and the state database, so cleanup leaves the copier alone.
        copier = null;
        source.cleanup(true);
    }

    public void cleanup() {

        source.cleanup(true);

        try {
            if (copier != null) {
                copier.cleanup();
            }
        } catch (Throwable t) {
            // A copier failure is logged here, not thrown.
            logger.log(LogTarget.RESULT, " caught exception during cleanup:"
                    + t.getClass().getName() + t.getMessage());
        }

    }

    public void log(String level, String message) {
        System.out.println(message);

    }
    
    static void error(String message) {
    	System.err.println(message);
    }

    public boolean shouldStop() {

        return false;
    }

    public static void main(String args[]) {
        String sourceFile = null;
        String destFile = null;
        Integer chunkSize = null;
        if (args.length >= 2) {
            sourceFile = args[0];
            destFile = args[1];
        } else {
        	error("Must specify at least source and target");
            return;
        }

        // A chunk size is read only when there are exactly three arguments; a non-numeric value
        // makes parseInt throw NumberFormatException.
        if (args.length == 3) {
            chunkSize = new Integer(Integer.parseInt(args[2]));
        }

        DBCopy dbcopy = new DBCopy(sourceFile, destFile, ".");

        if (chunkSize != null) {
            dbcopy.setChunkSize(chunkSize.intValue());
        }

        dbcopy.init();

        try {
            dbcopy.copy();
        } catch (RuntimeException e) {
            // A failed copy releases the source and removes the partial target and the state
            // database.
            dbcopy.cleanup();
            throw e;
        }

    }

}
