package com.zenvenix;

/**
 * This class describes an exception thrown when an operation needs an
 * open database but the database is not open.
 *
 */
public final class DatabaseNotOpenException extends DatabaseException {
	/**
	 * Constructs an exception telling that the database aDb is not open.
	 */
	public DatabaseNotOpenException(Database aDb) {
		// aDb must not be null, because its path is read for the message before the exception
		// exists.
		super(
		    "The database: "
		    + aDb.getPath()
		    + " is not open.");
	}

	/**
	 * Constructs an exception with the given error message.
	 */
	public DatabaseNotOpenException(String msg) {
		super(msg);
	}
}
