package com.zenvenix.util.query;

import java.util.HashMap;

/**
 * Describes the free variables that a query expression uses, and their types.
 */
public class FreeVariables
{
	/**
	 * The type of each variable, by name.
	 */
	final HashMap types = new HashMap();

	public FreeVariables()
	{}

	/**
	 * Declares a variable that the expression may name where a literal may stand.
	 */
	public void put(String name, Class type)
	{
		types.put(name, type);
	}
}
