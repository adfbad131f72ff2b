/*
 * Prints the contents of the database files named on the command line, reading the arguments from
 * left to right. Arguments starting with -showO, -showD or -q set flags and a query that apply to
 * every database named after them. Any other argument is opened as a database, shown inside its
 * own transaction, then committed and closed. The session created at the start is terminated in
 * the finally block, and the process then exits with 0.
 */
package com.zenvenix.tools;

import com.zenvenix.Database;
import com.zenvenix.ObjectStore;
import com.zenvenix.Session;
import com.zenvenix.Transaction;
import com.zenvenix.util.query.Query;

class ShowDB {
    public static void main(String [] args) {
        Session session = null;
        Database db;
        Query query = null;
        boolean verbose = false;
        boolean showRaw = false;
        
        // With no arguments only the usage line is printed. Options without any database name
        // still run the loop, show nothing and exit with 0.
        if (args.length < 1) {
            System.err.println("usage: osjshowdb [-showObjs] [-showData] [-query \"elementType::expression\"] dbname.odb...");
            System.exit(1);
        }
        
        session = Session.create(null, null);
        session.join();
        
        ObjectStore.setAutoOpenMode(6);
        try {
            {
                for (int i = 0; i < args.length; i++) {
                    // Options match by prefix, so -showObjs, -showO and -showOther all set
                    // verbose. Any argument matching none of the prefixes is taken as a database
                    // name.
                    if (args[i].startsWith("-showO")) {
                        verbose = true;
                    } else if (args[i].startsWith("-showD")) {
                        showRaw = true;
                    } else if (args[i].startsWith("-q")) {
                        // The next argument is consumed as the query value. A query stays set for
                        // every later database, and a second -query replaces it.
                        i++;
                        if (i == args.length) {
                            System.err.println("-query needs a value: elementType::expression");
                            System.exit(1);
                        }
                        try {
                            // For example, "pkg.Part::weight > 10" gives the element class
                            // pkg.Part, loaded with Class.forName, and the expression "weight >
                            // 10".
                            String quer = args[i];
                            Class elementType = getElementType(quer);
                            String queryExpr = getQueryExpression(quer);
                            query = new Query(elementType, queryExpr);
                        } catch (StringIndexOutOfBoundsException e) {
                            System.err.println("Invalid Query String.  Needs \"::\"between the elementType and expression");
                            System.exit(1);
                        } catch (ClassNotFoundException e) {
                            System.err.println("Invalid element type threw exception: " + e);
                            System.exit(1);
                        }
                    } else {
                        // Each database is opened, shown, committed and closed before the next
                        // argument is read.
                        db = Database.open(args[i], 6);
                        Transaction txn = Transaction.begin(6);
                               
                           
                        ClassBuilder.findAllClasses(db);                       
                        if (query == null) {
                            db.show(System.out, verbose, showRaw);
                        } else {
                            db.show(System.out, verbose, showRaw, query);
                        }
                        txn.commit();
                        db.close();
                    }
                }
            }

        }
        finally {
            // The session is terminated even when showing a database throws.
            session.terminate();
        }
        System.exit(0);
    }

	/**
	 * Splits at the first "::". Without one, indexOf gives -1 and substring(0, -1) throws
	 * StringIndexOutOfBoundsException, which main reports.
	 */
	private static Class getElementType(String query) throws ClassNotFoundException, StringIndexOutOfBoundsException {
        String elementClass = query.substring(0, query.indexOf("::"));
        return Class.forName(elementClass);
    }
    /**
     * Called after getElementType, so the string is known to contain "::" by then. The expression
     * is everything after the first one and may be empty.
     */
    private static String getQueryExpression(String query) throws StringIndexOutOfBoundsException {
        return query.substring(query.indexOf("::") + 2);
    }
    
    static {
        // Preload the BTree node factory; if it is missing, it is simply skipped.
        try {
            Class.forName("com.zenvenix.util.BTreeNodeFactory");
        } catch (Exception ignored) {
        }
    }
}
