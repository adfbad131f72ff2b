package com.zenvenix.util.query;

/**
 * A query over a collection: a boolean expression evaluated against each element, the elements
 * being instances of the element type.
 */
public class Query
{
	/**
	 * The class of the elements the expression is evaluated against.
	 */
	private Class elementType;
	/**
	 * The query expression, for example "x > 3".
	 */
	private String expression;
	/**
	 * The free variables the expression uses, or null when it uses none.
	 */
	private FreeVariables freeVariables;

	/**
	 * Creates a query without free variables.
	 * @param elementType the class of the elements to query.
	 * @param expression the query expression.
	 */
	public Query(Class elementType, String expression)
	{
		this(elementType, expression, null);
	}

	/**
	 * Creates a query.
	 * @param elementType the class of the elements to query.
	 * @param expression the query expression.
	 * @param freeVariables the free variables the expression uses and their types, or null.
	 */
	public Query(Class elementType, String expression, FreeVariables freeVariables)
	{
		this.elementType = elementType;
		this.expression = expression;
		this.freeVariables = freeVariables;
	}
}
