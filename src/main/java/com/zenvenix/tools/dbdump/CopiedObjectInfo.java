/*
 * Pairs a source object with its copy during the copy walk, together with their database
 * locations, so that both can be dropped from memory and reloaded later. computeReffs records the
 * locations; with evict true it also nulls the references and marks them evicted. The load methods
 * then fetch the object again by location and deep-fetch it.
 */
package com.zenvenix.tools.dbdump;

import com.zenvenix.ExternalReference;
import com.zenvenix.Field;
import com.zenvenix.ObjectStore;

class  CopiedObjectInfo {
	Object 			origObj;
	Object      copiedObj;
        /**
         * A location of -1 means it has not been recorded yet.
         */
        long origLocation = -1;
        long copyLocation = -1;
        /**
         * The map key and the field name that the next pending child is stored under on this
         * parent. CopyActor reads them when that child ends.
         */
        Object currentMapKey;
	boolean previouslyCopied;
	String origFieldName;
	// The next slot of a copied array to fill.
	int elementCount;
        private boolean copyEvicted;
        private boolean origEvicted;

	CopiedObjectInfo(Object orign, Object copy) {
                this.origObj   =orign;
                this.copiedObj = copy;
        	computeReffs(false);
	}

        /**
         * Only the locations are known here, so both sides start evicted and the first load
         * fetches them.
         */
        public CopiedObjectInfo(long orign, long copy) {
                this.copyLocation = copy;
                this.origLocation = orign;
                origEvicted = true;
                copyEvicted = true;
        }
        
        void evictObjects() {
                computeReffs(true);
        }

        /**
         * Does nothing unless the copy was evicted, and then loads it by location from the
         * database of the given context.
         */
        void loadCopiedObject(DBCtx target) {
                if (!copyEvicted) return;
                copiedObj =  (new ExternalReference(target.m_db.getDatabase(), 0, 0,copyLocation)).getObject();
		ObjectStore.deepFetch(copiedObj);
                copyEvicted = false;
        }

        /**
         * Loads from the database of the DBCtx passed in, which CopyActor gives as the source
         * context.
         */
        void loadOrigObject(DBCtx target) {
                if (!origEvicted) return;
                origObj =  (new ExternalReference(target.m_db.getDatabase(), 0, 0,origLocation)).getObject();
                ObjectStore.deepFetch(origObj);
                origEvicted = false;
        }

        void computeReffs(boolean evict) {
            if (origObj!=null) {
                    if (origLocation==-1) {
                            origLocation = (new ExternalReference(origObj)).getLocation();
                    }
                    if (evict) {
                        origEvicted = true;
                        origObj = null;
                    }
            }
            // A copy is recorded and evicted only once it is persistent. An unstored copy has no
            // location, so it keeps its reference and stays loaded.
            if (copiedObj!=null && ObjectStore.isPersistent(copiedObj)) {
                    if (copyLocation==-1) {
                            copyLocation = (new ExternalReference(copiedObj)).getLocation();
                    }
                    if (evict) {
                        copyEvicted = true;
                        copiedObj = null;
                    }
            }
        }

        long getLocation(boolean isOrig) {
                return isOrig ? origLocation : copyLocation;
        }

        /**
         * Shares the copy's reference, location and evicted flag, so loading this entry loads the
         * same stored copy.
         */
        public void getRefferenceToCopiedObject(CopiedObjectInfo info) {
                copiedObj = info.copiedObj;
                copyEvicted = info.copyEvicted;
                copyLocation = info.copyLocation;
        }

        void setOrigField(Field f) {
            	origFieldName =  f.getName();
        }

        String getOrigField() {
            return origFieldName;
        }
}
