package com.zenvenix;

/**
 * This class describes an exception thrown when an attempt was made to
 * update a database that was not opened for update.
 *
 */
public final class UpdateReadOnlyException extends DatabaseException {
	/**
	 * Constructs an exception telling that the database aDb was
	 * not opened for update.
	 */
	public UpdateReadOnlyException(Database aDb) {
		// aDb must not be null, because its path is read for the message before the exception
		// exists.
		super(
		    "An attempt was made to modify the contents of database: "
		    + aDb.getPath()
		    + " even though the database was not opened for update.");
	}

	/**
	 * Constructs an exception with the given error message.
	 */
	public UpdateReadOnlyException(String msg) {
		super(msg);
	}
}
