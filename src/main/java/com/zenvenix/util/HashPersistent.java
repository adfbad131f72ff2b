package com.zenvenix.util;

import java.util.Random;

/**
 * Supplies the persistent hash codes of persistent objects. A persistent object keeps the value
 * it gets here in a persistent field, so its hash code stays the same from one transaction or
 * session to the next, unlike the identity hash code of the Java object that holds it.
 */
public class HashPersistent
{
	/**
	 * Created on first use. When com.zenvenix.debugJDD is set it is seeded with 1, so the hash
	 * codes repeat from run to run.
	 */
	private static Random hashCodeGenerator;

	/**
	 * Returns the next persistent hash code. nextInt can return any int, negative or duplicate;
	 * equality of persistent objects is by identity, not by hash code.
	 */
	public static synchronized int getNextHashCode()
	{
		if(hashCodeGenerator == null) {
			// Read the property itself rather than jdd.SchemaElement.debugging, so that this class
			// does not initialize the jdd schema classes.
			if(Boolean.getBoolean("com.zenvenix.debugJDD"))
				hashCodeGenerator = new Random(1);
			else
				hashCodeGenerator = new Random();
		}
		return hashCodeGenerator.nextInt();
	}
}
