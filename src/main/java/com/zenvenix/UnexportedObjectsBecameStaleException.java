package com.zenvenix;

/**
 * A warning that unexported objects in the given segment have been
 * made stale.
 */

public class UnexportedObjectsBecameStaleException extends ObjectException {
	private Segment segment;

	/**
	 * Create the segment stale exception, indicating that the unexported
	 * objects in the segment were made stale for the given reason.
	 */
	public UnexportedObjectsBecameStaleException(Segment s, String reason) {
		// s must not be null; its database path and segment id are read for the message. The
		// reason should read as the end of a sentence.
		super(
		    "The unexported objects in database \""
		    + s.getDatabase().getPath()
		    + "\", segment "
		    + s.getSegmentId()
		    + " have been made stale because " + reason + ".");
		segment = s;
	}

	/**
	 * Return the segment whose unexported objects were marked stale.
	 */
	public Segment getSegment() {
		return segment;
	}
};
