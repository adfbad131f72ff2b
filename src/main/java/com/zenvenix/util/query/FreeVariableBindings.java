package com.zenvenix.util.query;

/**
 * Binds the free variables of a query to values for one evaluation.
 */
public class FreeVariableBindings
{
	public FreeVariableBindings()
	{}
}
