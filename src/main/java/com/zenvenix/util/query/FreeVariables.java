package com.zenvenix.util.query;

/**
 * Describes the free variables that a query expression uses, and their types.
 */
public class FreeVariables
{
	public FreeVariables()
	{}
}
