/*
 * Runs garbage collection on each database argument and reports how many unreferenced objects were
 * reclaimed. A -detail argument adds a listing of all returned statistics, but only for databases
 * named after it, since each earlier database has already been processed.
 */
package com.zenvenix.tools;

import com.zenvenix.ObjectStore;
import com.zenvenix.imp.Database;

import java.util.Properties;

/**
 * Perform Garbage Collection on the named databases
 */
class GCDB {

    // make sure BTreeNodeFactory is loaded
    static {
        try {
          Class.forName("com.zenvenix.util.BTreeNodeFactory");
        } catch (Exception e) {
          // ignore
        }
    };

    public static void main(String[] args) {
	if (args.length < 1) {
	    System.err.println("usage: [-detail] dbname.odb ...");
	    System.exit(1);
	}
	ObjectStore.initialize(null,null);

	boolean detail = false;
	for (int i = 0; i < args.length; i++) {
            if (args[i].startsWith("-detail")) {
		detail = true;
            } else {
                Database db = (Database)Database.open(args[i],7);
                db.close();

                // A null result means GC isn't available. Otherwise the statistics carry the
                // reclaimed count under the key Unreferenced Objects.
                Properties stats = db.GC(null);
                
                if (stats == null) {
                    System.err.println("GC is not available");
                } else {
              	    String count = stats.getProperty("Unreferenced Objects");
		    // If that key is missing, the outcome is reported as unknown, but the detail listing
		    // still prints.
		    if (count == null) {
			System.err.println("Unable to determine outcome of GC operation.");
		    } else {
			System.out.println("Reclaimed " + count + " unreachable objects.");
		    }
				
		    if (detail)
			stats.list(System.out);
		}
	    }
	}
    };
};
