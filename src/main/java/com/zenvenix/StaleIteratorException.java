package com.zenvenix;

/**
 * A special type of <code>ObjectStoreException</code> that is thrown by
 * iterators if they are used when they have become stale.
 */
public class StaleIteratorException extends ObjectStoreException {
	/**
	 * Constructor with a kind.
	 * @param kind the kind of the iterator.
	 */
	public StaleIteratorException(String kind) {
		// The kind is inserted as a word; kind "map" gives "The map iterator is stale and can no
		// longer be used".
		super("The " + kind + " iterator is stale and can no longer be used");
	}

	/**
	 * Constructor without a kind.
	 */
	public StaleIteratorException() {
		super("The iterator is stale and can no longer be used");
	}
}
