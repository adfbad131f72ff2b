package com.zenvenix.util.query;

import com.zenvenix.util.BTreeIndex;
import com.zenvenix.util.IndexDescriptor;
import com.zenvenix.util.IndexDescriptorSet;
import com.zenvenix.util.IndexIterator;
import com.zenvenix.util.OSTreeSet;
import com.zenvenix.util.Path;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * A query over a collection: a boolean expression evaluated against each element, the elements
 * being instances of the element type.
 *
 * <p>The expression compares paths with literals: <code>path op literal</code>, where op is one
 * of == != &lt; &lt;= &gt; &gt;=, a path is what an index is keyed by (fields and method calls
 * with literal arguments, joined by dots, such as <code>x</code> or
 * <code>getIntByAttrId(5,false)</code>), and a literal is a number, a string in quotes, true,
 * false or null. One character in single quotes compared with a char path is that character. A
 * free variable declared in the query's FreeVariables may stand where a literal may; it takes
 * its value from the bindings that iterator is given. Comparisons are combined with
 * &amp;&amp;, || and !, and grouped with parentheses.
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

	private Node root;

	private static final int EQ = 0, NE = 1, LT = 2, LE = 3, GT = 4, GE = 5;
	private static final String[] OPERATORS = { "==", "!=", "<", "<=", ">", ">=" };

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
	 * @throws IllegalArgumentException if the expression does not parse, or names a field or
	 * method that the element type lacks.
	 */
	public Query(Class elementType, String expression, FreeVariables freeVariables)
	{
		this.elementType = elementType;
		this.expression = expression;
		this.freeVariables = freeVariables;
		Parser parser = new Parser();
		root = parser.parseOr();
		parser.skipSpaces();
		if (parser.pos < expression.length())
			throw parser.error("unexpected text");
	}

	/**
	 * True when element satisfies the expression.
	 */
	public boolean matches(Object element)
	{
		return elementType.isInstance(element) && root.eval(element, null);
	}

	/**
	 * The indexes that would help evaluate the expression: one on the path of each comparison
	 * that every match must satisfy.
	 */
	public IndexDescriptorSet getDesirableIndexes()
	{
		IndexDescriptorSet indexes = new IndexDescriptorSet();
		ArrayList conjuncts = new ArrayList();
		root.addConjuncts(conjuncts);
		for (int i = 0; i < conjuncts.size(); i++) {
			Comparison c = (Comparison)conjuncts.get(i);
			if (c.op != NE)
				indexes.add(new IndexDescriptor(elementType, c.path.getPathString(), true, true));
		}
		return indexes;
	}

	/**
	 * The elements of collection that satisfy the expression.
	 *
	 * <p>When the collection is an OSTreeSet with an index on the path of a comparison that every
	 * match must satisfy (one that getDesirableIndexes names), only the part of the index that can
	 * hold matches is read: from the key on for ==, &gt; and &gt;=, from the first key for &lt;
	 * and &lt;=, up to the last entry whose key is not greater than the literal for ==, &lt; and
	 * &lt;=. A comparison with == is preferred. Each element read is still tested against the
	 * whole expression and for membership, so the result holds the same elements as without the
	 * index, in the index's key order.
	 * @throws IllegalArgumentException if the expression names a free variable that bindings does
	 * not bind.
	 */
	public Iterator iterator(Collection collection, FreeVariableBindings bindings)
	{
		if (collection instanceof OSTreeSet) {
			Iterator candidates = indexedCandidates((OSTreeSet)collection, bindings);
			if (candidates != null)
				return new MatchIterator(candidates, collection, bindings);
		}
		return new MatchIterator(collection.iterator(), null, bindings);
	}

	/**
	 * The elements of the set's index for one comparison every match must satisfy, or null when
	 * the set has no index that such a comparison can use.
	 */
	private Iterator indexedCandidates(OSTreeSet set, FreeVariableBindings bindings)
	{
		ArrayList conjuncts = new ArrayList();
		root.addConjuncts(conjuncts);
		Comparison chosen = null;
		BTreeIndex chosenIndex = null;
		Comparable chosenKey = null;
		for (int i = 0; i < conjuncts.size() && (chosen == null || chosen.op != EQ); i++) {
			Comparison c = (Comparison)conjuncts.get(i);
			Object literal = c.boundLiteral(bindings);
			// != excludes too little, and == null also holds for elements that the path cannot
			// key, which no index holds.
			if (c.op == NE || literal == null || (chosen != null && c.op != EQ))
				continue;
			BTreeIndex index = set.getIndex(elementType, c.path.getPathString());
			if (index == null)
				continue;
			Comparable key = indexKey(index.getPath().getKeyType(), literal);
			if (key == null)
				continue;
			chosen = c;
			chosenIndex = index;
			chosenKey = key;
		}
		if (chosen == null)
			return null;
		boolean fromKey = chosen.op == EQ || chosen.op == GT || chosen.op == GE;
		boolean toKey = chosen.op == EQ || chosen.op == LT || chosen.op == LE;
		return new RangeIterator(fromKey ? chosenIndex.iterator(chosenKey) : chosenIndex.iterator(), toKey ? chosenKey : null);
	}

	/**
	 * The literal as a key of an index whose path yields keyClass, or null when the index cannot
	 * be searched with it. A number is converted to the key class and clamped to its range. The
	 * conversion keeps the order of numbers, so a key-class value above (below) the literal is not
	 * below (above) the key, and the range read from the index holds every match.
	 */
	private static Comparable indexKey(Class keyClass, Object literal)
	{
		if (keyClass == String.class)
			return literal instanceof String ? (String)literal : null;
		if (keyClass == boolean.class || keyClass == Boolean.class)
			return literal instanceof Boolean ? (Boolean)literal : null;
		if (!(literal instanceof Number))
			return null;
		Number n = (Number)literal;
		if (keyClass == double.class || keyClass == Double.class)
			return Double.valueOf(n.doubleValue());
		if (keyClass == float.class || keyClass == Float.class)
			return Float.valueOf(n.floatValue());
		// Truncating a fraction keeps the key between the floor and the ceiling of the literal,
		// which bounds whole numbers from either side.
		long l = n instanceof Long ? n.longValue() : (long)n.doubleValue();
		if (keyClass == long.class || keyClass == Long.class)
			return Long.valueOf(l);
		if (keyClass == char.class || keyClass == Character.class)
			return Character.valueOf((char)Math.max(Character.MIN_VALUE, Math.min(Character.MAX_VALUE, l)));
		if (keyClass == int.class || keyClass == Integer.class || keyClass == short.class
				|| keyClass == Short.class || keyClass == byte.class || keyClass == Byte.class)
			return Integer.valueOf((int)Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, l)));
		return null;
	}

	/**
	 * The elements of an index iterator, up to the last one whose key is not greater than an
	 * upper key, when one is given.
	 */
	private static class RangeIterator implements Iterator
	{
		private final IndexIterator entries;
		private final Comparable upper;
		private Object next;
		private boolean hasNext;
		private boolean done;

		RangeIterator(IndexIterator entries, Comparable upper)
		{
			this.entries = entries;
			this.upper = upper;
		}

		public boolean hasNext()
		{
			if (!hasNext && !done) {
				if (!entries.hasNext())
					done = true;
				else {
					Object element = entries.next();
					if (upper != null && upper.compareTo(entries.currentKey()) < 0)
						done = true;
					else {
						next = element;
						hasNext = true;
					}
				}
			}
			return hasNext;
		}

		public Object next()
		{
			if (!hasNext())
				throw new NoSuchElementException();
			hasNext = false;
			return next;
		}

		public void remove()
		{
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * Returns the elements of another iterator that satisfy the expression and, when a
	 * collection is given, belong to it.
	 */
	private class MatchIterator implements Iterator
	{
		private final Iterator elements;
		private final Collection members;
		private final FreeVariableBindings bindings;
		private Object next;
		private boolean hasNext;

		MatchIterator(Iterator elements, Collection members, FreeVariableBindings bindings)
		{
			this.elements = elements;
			this.members = members;
			this.bindings = bindings;
		}

		public boolean hasNext()
		{
			while (!hasNext && elements.hasNext()) {
				Object element = elements.next();
				if (elementType.isInstance(element) && root.eval(element, bindings) && (members == null || members.contains(element))) {
					next = element;
					hasNext = true;
				}
			}
			return hasNext;
		}

		public Object next()
		{
			if (!hasNext())
				throw new NoSuchElementException();
			hasNext = false;
			return next;
		}

		public void remove()
		{
			throw new UnsupportedOperationException();
		}
	}

	/* ---------------------------------------------------------------------*/
	/* The expression                                                       */
	/* ---------------------------------------------------------------------*/

	private abstract static class Node
	{
		abstract boolean eval(Object element, FreeVariableBindings bindings);

		/**
		 * Adds the comparisons that every match must satisfy.
		 */
		void addConjuncts(ArrayList conjuncts)
		{
		}
	}

	private static class Or extends Node
	{
		final ArrayList terms = new ArrayList();

		boolean eval(Object element, FreeVariableBindings bindings)
		{
			for (int i = 0; i < terms.size(); i++)
				if (((Node)terms.get(i)).eval(element, bindings))
					return true;
			return false;
		}

		void addConjuncts(ArrayList conjuncts)
		{
			if (terms.size() == 1)
				((Node)terms.get(0)).addConjuncts(conjuncts);
		}
	}

	private static class And extends Node
	{
		final ArrayList terms = new ArrayList();

		boolean eval(Object element, FreeVariableBindings bindings)
		{
			for (int i = 0; i < terms.size(); i++)
				if (!((Node)terms.get(i)).eval(element, bindings))
					return false;
			return true;
		}

		void addConjuncts(ArrayList conjuncts)
		{
			for (int i = 0; i < terms.size(); i++)
				((Node)terms.get(i)).addConjuncts(conjuncts);
		}
	}

	private static class Not extends Node
	{
		final Node term;

		Not(Node term)
		{
			this.term = term;
		}

		boolean eval(Object element, FreeVariableBindings bindings)
		{
			return !term.eval(element, bindings);
		}
	}

	private static class Comparison extends Node
	{
		final Path path;
		final int op;
		final Object literal;

		Comparison(Path path, int op, Object literal)
		{
			this.path = path;
			this.op = op;
			this.literal = literal;
		}

		void addConjuncts(ArrayList conjuncts)
		{
			conjuncts.add(this);
		}

		/**
		 * The literal, or the value that bindings gives the free variable standing in its place.
		 */
		Object boundLiteral(FreeVariableBindings bindings)
		{
			if (!(literal instanceof Variable))
				return literal;
			String name = ((Variable)literal).name;
			if (bindings == null || !bindings.values.containsKey(name))
				throw new IllegalArgumentException("Free variable " + name + " of the query has no binding");
			return bindings.values.get(name);
		}

		boolean eval(Object element, FreeVariableBindings bindings)
		{
			Object literal = boundLiteral(bindings);
			Object value;
			try {
				value = path.getKey(element);
			} catch (NullPointerException e) {
				// The path met null on the way.
				value = null;
			}
			if (value == null || literal == null) {
				if (op == EQ)
					return value == literal;
				return op == NE && value != literal;
			}
			int order;
			if (isNumber(value) && isNumber(literal))
				order = compareNumbers(value, literal);
			else if (value instanceof Comparable && value.getClass() == literal.getClass())
				order = ((Comparable)value).compareTo(literal);
			else
				return (op == EQ || op == NE) && (op == EQ) == value.equals(literal);
			switch (op) {
				case EQ: return order == 0;
				case NE: return order != 0;
				case LT: return order < 0;
				case LE: return order <= 0;
				case GT: return order > 0;
				default: return order >= 0;
			}
		}

		private static boolean isNumber(Object o)
		{
			return o instanceof Number || o instanceof Character;
		}

		private static Number toNumber(Object o)
		{
			return (o instanceof Character) ? Integer.valueOf(((Character)o).charValue()) : (Number)o;
		}

		private static int compareNumbers(Object a, Object b)
		{
			Number x = toNumber(a), y = toNumber(b);
			if (x instanceof Double || x instanceof Float || y instanceof Double || y instanceof Float)
				return Double.compare(x.doubleValue(), y.doubleValue());
			return Long.compare(x.longValue(), y.longValue());
		}
	}

	/**
	 * A free variable named where a literal may stand.
	 */
	private static class Variable
	{
		final String name;

		Variable(String name)
		{
			this.name = name;
		}
	}

	/**
	 * Reads the expression: or := and ('||' and)*, and := unary ('&&' unary)*,
	 * unary := '!' unary | '(' or ')' | path op literal.
	 */
	private class Parser
	{
		int pos = 0;

		IllegalArgumentException error(String what)
		{
			return new IllegalArgumentException("Query expression \"" + expression + "\": " + what + " at position " + pos);
		}

		void skipSpaces()
		{
			while (pos < expression.length() && Character.isWhitespace(expression.charAt(pos)))
				pos++;
		}

		boolean take(String token)
		{
			skipSpaces();
			if (!expression.startsWith(token, pos))
				return false;
			pos += token.length();
			return true;
		}

		Node parseOr()
		{
			Or or = new Or();
			do
				or.terms.add(parseAnd());
			while (take("||"));
			return or;
		}

		Node parseAnd()
		{
			And and = new And();
			do
				and.terms.add(parseUnary());
			while (take("&&"));
			return and;
		}

		Node parseUnary()
		{
			if (take("!"))
				return new Not(parseUnary());
			if (take("(")) {
				Node inner = parseOr();
				if (!take(")"))
					throw error("missing )");
				return inner;
			}
			String pathString = parsePath();
			Path path;
			try {
				path = new Path(elementType, pathString);
			} catch (RuntimeException e) {
				throw new IllegalArgumentException("Query expression \"" + expression + "\": " + e.getMessage());
			}
			skipSpaces();
			int op = -1;
			for (int i = OPERATORS.length - 1; i >= 0; i--) {
				if (expression.startsWith(OPERATORS[i], pos) && (op < 0 || OPERATORS[i].length() > OPERATORS[op].length()))
					op = i;
			}
			if (op < 0)
				throw error("comparison operator expected");
			pos += OPERATORS[op].length();
			return new Comparison(path, op, parseLiteral(path.getKeyType()));
		}

		/**
		 * The text of a path, without spaces: names, dots, and argument lists in parentheses.
		 */
		String parsePath()
		{
			skipSpaces();
			StringBuffer path = new StringBuffer();
			int depth = 0;
			while (pos < expression.length()) {
				char c = expression.charAt(pos);
				if (c == '"' || c == '\'') {
					int end = expression.indexOf(c, pos + 1);
					if (end < 0)
						throw error("unterminated literal");
					path.append(expression.substring(pos, end + 1));
					pos = end + 1;
					continue;
				}
				if (c == '(')
					depth++;
				else if (c == ')') {
					if (depth == 0)
						break;
					depth--;
				} else if (depth == 0 && !(Character.isJavaIdentifierPart(c) || c == '.' || Character.isWhitespace(c)))
					break;
				if (!Character.isWhitespace(c))
					path.append(c);
				pos++;
			}
			if (path.length() == 0)
				throw error("path expected");
			return path.toString();
		}

		/**
		 * A literal, a Variable for a declared free variable, or a Character for one character in
		 * single quotes compared with a path of type keyType when that is char.
		 */
		Object parseLiteral(Class keyType)
		{
			skipSpaces();
			if (pos >= expression.length())
				throw error("literal expected");
			char c = expression.charAt(pos);
			if (c == '"' || c == '\'') {
				int end = expression.indexOf(c, pos + 1);
				if (end < 0)
					throw error("unterminated string");
				String s = expression.substring(pos + 1, end);
				pos = end + 1;
				if (c == '\'' && s.length() == 1 && (keyType == char.class || keyType == Character.class))
					return Character.valueOf(s.charAt(0));
				return s;
			}
			int start = pos;
			while (pos < expression.length() && (Character.isJavaIdentifierPart(expression.charAt(pos))
					|| "+-.".indexOf(expression.charAt(pos)) >= 0))
				pos++;
			String word = expression.substring(start, pos);
			if (word.equals("true") || word.equals("false"))
				return Boolean.valueOf(word);
			if (word.equals("null"))
				return null;
			if (freeVariables != null && freeVariables.types.containsKey(word))
				return new Variable(word);
			try {
				if (word.endsWith("L") || word.endsWith("l"))
					return Long.valueOf(word.substring(0, word.length() - 1));
				if (word.indexOf('.') >= 0 || word.indexOf('e') >= 0 || word.indexOf('E') >= 0)
					return Double.valueOf(word);
				return Long.valueOf(word);
			} catch (NumberFormatException e) {
				pos = start;
				throw error("literal expected");
			}
		}
	}
}
