/*
 * Command-line checker that opens each named database, builds classes from its stored schema where
 * possible, and writes the database check to standard output inside a transaction. All the work
 * runs in one joined session, which is terminated before exit. The exit status is 1 if any
 * database needed recovery but was opened without the recovery option.
 */
package com.zenvenix.tools;

import com.zenvenix.Database;
import com.zenvenix.DatabaseNeedsRecoveryException;
import com.zenvenix.ObjectStore;
import com.zenvenix.Session;
import com.zenvenix.Transaction;

/**

   CheckDB is a tool that checks the consistency of an object DB
   */
class CheckDB {

    // make sure BTreeNodeFactory is loaded
    static {
        try {
          Class.forName("com.zenvenix.util.BTreeNodeFactory");
        } catch (Exception e) {
          // ignore
        }
    };

    public static void main(String[] args) {
	Session s = Session.create(null,null);
	s.join();

	if (args.length < 1) {
	    if (ObjectStore.whichProduct() == 2) {
		System.err.println("usage: osjcheckdb [-openUpdateForRecovery] dbname.odb...");
	    } else {
		System.err.println("usage: osjcheckdb dbname.odb...");
	    }

	    s.terminate();
	    System.exit(1);
	}

	// The same flag drives auto-open mode, each open and each transaction. The recovery option
	// switches all of them to 7.
	int oflag = 6;
	ObjectStore.setAutoOpenMode(oflag);

	int i = 0;
	boolean openForRecovery = false;
	int exitStatus = 0; // If an error occurs, change this to 1
        // The option is recognized only as the first argument, and database names then start at
        // index 1.
        if (args[0].startsWith("-openUpdateForRecovery")) {
            openForRecovery = true;
            i = 1;
            oflag = 7;
            ObjectStore.setAutoOpenMode(oflag);
        }
        try {
            for (; i < args.length; i++) {
                Database db = null;
                try {
                    db = Database.open(args[i],oflag);
                } catch (DatabaseNeedsRecoveryException e) {
                    System.err.println("The database " + args[i] + " requires recovery but\n"
                        + "has only been opened for readonly by osjcheckdb.\n"
                        + "Use the -openUpdateForRecovery option to open it\n"
                        + "for update and recover the database.");

                    exitStatus = 1;
                    continue;
                }
                Transaction t = Transaction.begin(oflag);

		// Find all the schema classes if possible

                ClassBuilder.findAllClasses(db); /* ADOC_IGNORE */
		// Use default output option
		db.check(System.out);
  		t.commit();
		db.close();
            }
        } finally {
            // Terminates the session even if a check throws, before System.exit runs.
            s.terminate();
        }

        System.exit( exitStatus );
    }
};
