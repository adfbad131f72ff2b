package com.zenvenix.util.query;

import java.util.HashMap;

/**
 * Binds the free variables of a query to values for one evaluation.
 */
public class FreeVariableBindings
{
	/**
	 * The value of each variable, by name.
	 */
	final HashMap values = new HashMap();

	public FreeVariableBindings()
	{}

	/**
	 * Binds the named variable to a value.
	 */
	public void put(String name, Object value)
	{
		values.put(name, value);
	}
}
