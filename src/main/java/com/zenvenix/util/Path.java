package com.zenvenix.util;

import com.zenvenix.ClassInfo;
import com.zenvenix.GenericObject;
import com.zenvenix.IPersistent;
import com.zenvenix.ObjectStore;
import com.zenvenix.imp.ObjectReference;
import com.zenvenix.imp.Utilities;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * The way from an element of an indexed collection to its key: field names and method calls
 * joined by dots, such as <code>name</code>, <code>getOwner().age</code> or
 * <code>getIntByAttrId(5,false)</code>, followed from an instance of the element class.
 * Fields may be of any access; methods must be public. Method arguments are literals: whole
 * numbers (a trailing L makes a long), true and false, 'c' chars and "text" Strings. An empty
 * path yields the element itself.
 */
public class Path implements IPersistent
{
	/**
	 * Field numbers 1 and 2 in initializeContents and flushContents are resolved against this
	 * class info.
	 */
	private static final ClassInfo classinfo = ClassInfo.register(ClassInfo.getDynamic("com.zenvenix.util.Path"));

	private String elementClassName;
	private String pathString;

	/**
	 * A java.lang.reflect.Field or Method for each step, built from pathString when first
	 * needed.
	 */
	private transient Member[] steps;
	/**
	 * The arguments of each method step; null for a field step.
	 */
	private transient Object[][] arguments;
	private transient Class elementClass;
	/**
	 * The declared type of the last step.
	 */
	private transient Class keyType;

	private transient ObjectReference ref;

	public transient byte objectState;

	public void initializeContents(GenericObject source)
	{
		elementClassName = source.getStringField(1, classinfo);
		pathString = source.getStringField(2, classinfo);
	}

	public void flushContents(GenericObject dest)
	{
		dest.setStringField(1, elementClassName, classinfo);
		dest.setStringField(2, pathString, classinfo);
	}

	public void clearContents()
	{
		elementClassName = null;
		pathString = null;
		steps = null;
	}

	public final ObjectReference ODIgetRef()
	{return ref;}
	public final void ODIsetRef(ObjectReference nref)
	{ref=nref;}
	public final byte ODIgetState()
	{return objectState;}
	public final void ODIsetState(byte nstate)
	{objectState=nstate;}

	/**
	 * Used when the persistence layer instantiates the path. Fields are filled later by
	 * initializeContents.
	 */
	public Path(ClassInfo c)
	{}

	/**
	 * A path followed from instances of elementClass.
	 * @throws IndexException if a step names no field or public method of the class reached.
	 */
	public Path(Class elementClass, String pathString)
	{
		this.elementClassName = elementClass.getName();
		this.pathString = pathString;
		compile(elementClass);
	}

	/**
	 * The declared class of the keys this path yields; a primitive class for a primitive field
	 * or method result.
	 */
	public Class getKeyType()
	{
		prepare();
		return keyType;
	}

	/**
	 * Follows the path from element. A primitive key comes back boxed.
	 * @throws ClassCastException if element is not of the path's element class.
	 * @throws NullPointerException if element, or an object met on the way, is null.
	 */
	public Object getKey(Object element)
	{
		prepare();
		if(element == null)
			throw new NullPointerException("Path " + pathString + " followed from null");
		if(!elementClass.isInstance(element))
			throw new ClassCastException(element.getClass().getName() + " is not a " + elementClassName);

		Object value = element;
		for(int i = 0; i < steps.length; i++) {
			if(value == null)
				throw new NullPointerException("Path " + pathString + " meets null before step " + (i + 1));
			try
			{
				if(steps[i] instanceof Method)
					value = ((Method)steps[i]).invoke(value, arguments[i]);
				else {
					// The field is read directly, so a persistent object is fetched first.
					if(value instanceof IPersistent)
						ObjectStore.fetch(value);
					value = ((java.lang.reflect.Field)steps[i]).get(value);
				}
			}
			catch (IllegalAccessException e)
			{
				throw new IndexException("Path " + pathString + ": " + e.getMessage());
			}
			catch (InvocationTargetException e)
			{
				Throwable t = e.getTargetException();
				if(t instanceof RuntimeException)
					throw (RuntimeException)t;
				throw new IndexException("Path " + pathString + ": " + t);
			}
		}
		return value;
	}

	public String getPathString()
	{
		if (objectState < 0) ObjectStore.fetch(this);
		return pathString;
	}

	/**
	 * Fetches the path and compiles it once per loaded object.
	 */
	private void prepare()
	{
		if (objectState < 0) ObjectStore.fetch(this);
		if(steps == null) {
			try
			{
				compile(Utilities.findClass(elementClassName));
			}
			catch (ClassNotFoundException e)
			{
				throw new IndexException("Class " + elementClassName + " of path " + pathString + " not found");
			}
		}
	}

	/**
	 * Resolves each step against the declared type that the step before it yields.
	 */
	private void compile(Class elementClass)
	{
		ArrayList members = new ArrayList();
		ArrayList args = new ArrayList();
		Class type = elementClass;
		String s = pathString;
		int pos = skipSpaces(s, 0);
		while(pos < s.length()) {
			int start = pos;
			while(pos < s.length() && Character.isJavaIdentifierPart(s.charAt(pos)))
				pos++;
			if(pos == start || !Character.isJavaIdentifierStart(s.charAt(start)))
				throw invalid(elementClass, "a name expected at " + start);
			String name = s.substring(start, pos);
			pos = skipSpaces(s, pos);
			if(pos < s.length() && s.charAt(pos) == '(') {
				ArrayList literals = new ArrayList();
				pos = parseArguments(s, pos + 1, literals, elementClass);
				Method m = findMethod(type, name, literals);
				if(m == null)
					throw invalid(elementClass, type.getName() + " has no public method " + name + " taking " + literals.size() + " such arguments");
				members.add(m);
				args.add(literals.toArray());
				type = m.getReturnType();
			} else {
				java.lang.reflect.Field f = findField(type, name);
				if(f == null)
					throw invalid(elementClass, type.getName() + " has no field " + name);
				members.add(f);
				args.add(null);
				type = f.getType();
			}
			pos = skipSpaces(s, pos);
			if(pos < s.length()) {
				if(s.charAt(pos) != '.')
					throw invalid(elementClass, "'.' expected at " + pos);
				pos = skipSpaces(s, pos + 1);
				if(pos == s.length())
					throw invalid(elementClass, "a name expected after the last '.'");
			}
		}
		this.elementClass = elementClass;
		this.keyType = type;
		this.arguments = (Object[][])args.toArray(new Object[args.size()][]);
		this.steps = (Member[])members.toArray(new Member[members.size()]);
	}

	private IndexException invalid(Class elementClass, String reason)
	{
		return new IndexException("Invalid path \"" + pathString + "\" for " + elementClass.getName() + ": " + reason);
	}

	private static int skipSpaces(String s, int pos)
	{
		while(pos < s.length() && Character.isWhitespace(s.charAt(pos)))
			pos++;
		return pos;
	}

	/**
	 * Reads the literal arguments that follow an opening parenthesis into literals, and returns
	 * the position after the closing one.
	 */
	private int parseArguments(String s, int pos, ArrayList literals, Class elementClass)
	{
		pos = skipSpaces(s, pos);
		if(pos < s.length() && s.charAt(pos) == ')')
			return pos + 1;
		while(true) {
			if(pos >= s.length())
				throw invalid(elementClass, "')' missing");
			char c = s.charAt(pos);
			int start = pos;
			if(c == '"' || c == '\'') {
				int end = s.indexOf(c, pos + 1);
				if(end < 0 || (c == '\'' && end != pos + 2))
					throw invalid(elementClass, "bad literal at " + start);
				String text = s.substring(pos + 1, end);
				literals.add(c == '"' ? text : new Character(text.charAt(0)));
				pos = end + 1;
			} else {
				while(pos < s.length() && (Character.isLetterOrDigit(s.charAt(pos)) || s.charAt(pos) == '-'))
					pos++;
				String text = s.substring(start, pos);
				if(text.equals("true") || text.equals("false"))
					literals.add(Boolean.valueOf(text));
				else {
					try
					{
						if(text.endsWith("L") || text.endsWith("l"))
							literals.add(new Long(Long.parseLong(text.substring(0, text.length() - 1))));
						else
							literals.add(new Integer(Integer.parseInt(text)));
					}
					catch (NumberFormatException e)
					{
						throw invalid(elementClass, "bad literal \"" + text + "\" at " + start);
					}
				}
			}
			pos = skipSpaces(s, pos);
			if(pos < s.length() && s.charAt(pos) == ')')
				return pos + 1;
			if(pos >= s.length() || s.charAt(pos) != ',')
				throw invalid(elementClass, "',' or ')' expected at " + pos);
			pos = skipSpaces(s, pos + 1);
		}
	}

	/**
	 * A public instance method of type named name whose parameters take the literals; an int
	 * literal given for a long parameter is widened in place.
	 */
	private static Method findMethod(Class type, String name, ArrayList literals)
	{
		Method[] methods = type.getMethods();
		for(int i = 0; i < methods.length; i++) {
			Method m = methods[i];
			Class[] params = m.getParameterTypes();
			if(!m.getName().equals(name) || params.length != literals.size()
			   || java.lang.reflect.Modifier.isStatic(m.getModifiers()))
				continue;
			boolean fits = true;
			for(int j = 0; j < params.length && fits; j++)
				fits = accepts(params[j], literals.get(j));
			if(!fits)
				continue;
			for(int j = 0; j < params.length; j++)
				if(params[j] == long.class && literals.get(j) instanceof Integer)
					literals.set(j, new Long(((Integer)literals.get(j)).longValue()));
			// A public method of a class that is not public is invoked only after this.
			m.setAccessible(true);
			return m;
		}
		return null;
	}

	private static boolean accepts(Class param, Object literal)
	{
		if(param == int.class)
			return literal instanceof Integer;
		if(param == long.class)
			return literal instanceof Integer || literal instanceof Long;
		if(param == boolean.class)
			return literal instanceof Boolean;
		if(param == char.class)
			return literal instanceof Character;
		return param.isInstance(literal);
	}

	/**
	 * A non-static field named name of type or of a superclass.
	 */
	private static java.lang.reflect.Field findField(Class type, String name)
	{
		for(Class c = type; c != null; c = c.getSuperclass()) {
			try
			{
				java.lang.reflect.Field f = c.getDeclaredField(name);
				if(java.lang.reflect.Modifier.isStatic(f.getModifiers()))
					return null;
				f.setAccessible(true);
				return f;
			}
			catch (NoSuchFieldException e)
			{
				// looked for in the superclass
			}
		}
		return null;
	}
}
