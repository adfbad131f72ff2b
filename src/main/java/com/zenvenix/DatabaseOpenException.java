package com.zenvenix;

/**
 * This class describes an exception thrown when an operation needs a
 * closed database but the database is open.
 *
 */
public final class DatabaseOpenException extends DatabaseException {
	/**
	 * Constructs an exception telling that the database aDb is open.
	 */
	public DatabaseOpenException(Database aDb) {
		// aDb must not be null, because its path is read for the message before the exception
		// exists.
		super(
		    "The database: "
		    + aDb.getPath()
		    + " is open, but the operation requires it to be closed.");
	}
}
