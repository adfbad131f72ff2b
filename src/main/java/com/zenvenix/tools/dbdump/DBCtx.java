package com.zenvenix.tools.dbdump;

import com.zenvenix.Database;
import com.zenvenix.DatabaseRootEnumeration;
import com.zenvenix.Session;
import com.zenvenix.Transaction;

import java.io.File;
import java.util.Properties;

/** Support for accessing a database for copy/compact.
 *
 */
class DBCtx {

	/**
	 * Holds one database's session, transaction and handle. The commit flag decides whether
	 * cleanup commits or aborts the transaction.
	 */
	Transaction m_txn;
	Session m_sess;
	Database m_db;
	boolean commit;

	private String name;

	DBCtx(String aName) {
		name = aName;
	}

	/** Open the database, removing a stale lock file first. */
	void open() {
		setupSession();
		createTxn();
		deleteRelatedFile("lck");
		m_db = Database.open(name, 7);
	}

	void createTxn() {
		m_txn = Transaction.begin(7);
	}

	/** Create a new, empty database, replacing any existing one. */
	void create() {
		setupSession();
		deleteDatabase();
		m_db = Database.create(name, 0666);
	}

	/** Delete the database and its log and lock files. */
	void deleteDatabase() {
		deleteRelatedFile(null);
		deleteRelatedFile("log");
		deleteRelatedFile("lck");
	}

	DatabaseRootEnumeration getRoots() {
		return m_db.getRoots();
	}

	Object getRoot(String aName) {
		return m_db.getRoot(aName);
	}

	/** Release resources.  Optionally removes the transient .lck file. */
	void cleanup(boolean deleteLockFile) {

		// A transaction that has already ended, as after an earlier cleanup, is left alone.
		if (m_txn != null && m_txn.isActive()) {
			boolean failed = true;

			// failed stays true unless commit or abort returned normally, so after a failure the
			// finally block ends the session, which aborts the transaction, and the error is then
			// rethrown wrapped.
			try {

				if (commit) {
					m_txn.commit();
				}
				else {
					m_txn.abort();
				}
				failed = false;
			}
			catch (Throwable e) {
				throw new RuntimeException("Failed cleaning up source", e);
			}
			finally {
				if (failed)  {
					m_sess.terminate();
				}
			}
		}

		if (m_sess != null) {
			m_sess.terminate();
		}

		if (deleteLockFile) {
			deleteRelatedFile("lck");
		}

	}

	String getFileName() {
		return name;
	}

	private void setupSession() {
		Properties props = new Properties();
		props.setProperty("com.zenvenix.stringPoolSize", "0");
		m_sess = Session.create(null, props);
		m_sess.join();
	}

	private void deleteRelatedFile(String newExtension) {
		String fname = new File(name).getAbsolutePath();

		if (newExtension != null) {
			// Swaps the trailing .odb, in any case as the storage reads it, for the given extension,
			// e.g. /d/x.odb becomes /d/x.lck. A name without it has no such file.
			if (!fname.toLowerCase().endsWith(".odb"))
				return;
			fname = fname.substring(0, fname.length() - 3) + newExtension;
		}

		File f = new File(fname);

		if (f.exists()) {
			f.delete();
		}
	}

	/**
	 * A new transaction begins right after the commit, so m_txn is usable again once this returns.
	 */
	public void commit() {
		m_txn.commit(2);
		createTxn();
	}


	public void commit(int mode) {
		m_txn.commit(mode);
		createTxn();
		
	}

}
