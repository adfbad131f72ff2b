package com.zenvenix.util;

import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * This class provides a Map allows indexing two independent keys
 * in a HashMap-based data structure.
 * The first key is the outer map key because the first level of indexing
 * is done on this key. The second key is the inner map key.
 *
 * This class suffers from the everything that LazyMap does. It is possible to
 * use a much simpler single HashMap with as key a key array for two (or arbitrary number of
 * keys). We are using this alternate scheme because, the helps us avoid extra allocations and
 * also because, the two keys are used in different contexts (inner key during any operation,
 * and outer key only in the context of a getOrCreate more often then not).
 */

abstract class LazyMapMap extends LazyMap
{
    /**
     * Return the object associated with key or create a new one using the key and args.
     * Note that when an object is requested at the same with the same key, care must
     * be taken to pass the same 'args' in the get invocation.
     *
     * If an object exists for the key, its most likely that it will have been used to create
     * this object. So it might not be a problem if the 'args' passed to different invocations (with for
     * example, the same key) of this operation are different when the object already exists.
     * However this is risky good practice to follow. After all, such an assumption might lead to
     * bugs that are very hard to detect.
     */
    public Object get (Object key, Object subKey, Object[] args)
    {
	// The outer createNew ignores args, so null is passed. The cast holds because every outer
	// value is built as a LazyMap. The inner map receives the caller's args and creates the leaf.
	return ((LazyMap)super.get(key, null)).get(subKey, args);
    }

    // This operation should really only be invoked from the LazyMap super-class
    protected abstract Object createNew (Object key, Object subKey, Object[] args);

    /**
     * Final so that every outer value is a LazyMap bound to pkey. Subclasses supply the
     * three-argument createNew instead.
     */
    protected final Object createNew (final Object pkey, Object[] args)
    {
	return new LazyMap() {
	    public Object createNew (Object subKey, Object[] subargs)
	    {
		// The qualified call reaches the outer three-argument createNew, not this two-argument
		// one, and passes the pkey captured from the outer lookup.
		return LazyMapMap.this.createNew(pkey, subKey, subargs);
	    }
	};
    }

    /**
     * Return the size of this map table. This is obtained as the
     * sum of the sizes of the submaps.
     */
    public int size ()
    {	
	// Counts leaf values, not submaps. The outer HashMap size is only the number of distinct outer
	// keys.
	if(super.size() == 0)
	    return 0;

	int sz = 0;

	for(Iterator itr = values().iterator(); itr.hasNext();) {
	    Map submap = (Map)itr.next();
	    sz += submap.size();
	}

	return sz;
    }

    /**
     * Return an iterator over all values in this lazy hashtable.
     */
    public Iterator allValues ()
    {
	// Will need to go over each submap and en enumeration over it
	return new LeafIterator(this);
    }

    // Clear all values but *not* the nesting/indexing hashtables.
    public void clearValues ()
    {
	// Clear out each underlying hashtable
	for(Iterator itr = values().iterator(); itr.hasNext();) {
	    Map submap = (Map)itr.next();
	    // Submaps stay in the outer map after clearing, so later gets reuse them, and size and
	    // isEmpty must look inside each one.
	    submap.clear();
	}
    }

    public boolean isEmpty ()
    {
	if (super.isEmpty())
	    return true;

	// An outer map holding only emptied submaps still counts as empty.
	for(Iterator itr = values().iterator(); itr.hasNext();) {
	    Map submap = (Map)itr.next();
	    if (!submap.isEmpty())
		return false;
	}

	return true;
    }

    /**
     * Flattens the values of all submaps into one sequence. remove is not supported.
     */
    class LeafIterator implements Iterator
    {
	Iterator itrOverMaps;
	Iterator itrOverValues;

	public LeafIterator (Map entries)
	{
	    itrOverMaps = entries.values().iterator();
	    // With no submaps itrOverValues stays null, and hasNext then always returns false.
	    if (itrOverMaps.hasNext())
		itrOverValues = ((Map)itrOverMaps.next()).values().iterator();
	}

	public Object next ()
	{
	    if (!hasNext())
		throw new NoSuchElementException("No more elements");
	    
	    return itrOverValues.next();
	}

	public boolean hasNext ()
	{
	    if (itrOverValues == null)
		return false;

	    while ((itrOverValues.hasNext() == false) && (itrOverMaps.hasNext()))
		itrOverValues = ((Map)itrOverMaps.next()).values().iterator();

	    return itrOverValues.hasNext();
	}

	public void remove ()
	{
	    throw new UnsupportedOperationException("remove on LeafIterator not implemented");
	}
    }

    /**
     * Unit test.
     */
    public static void main (String args[])
    {
	LazyMapMap testMap = new LazyMapMap() {
	    public Object createNew (Object key, Object subKey, Object[] subArgs)
	    {
		String name = (String)key;
		Integer num = (Integer)subKey;

		return new TestObject(name, num);
	    }
	};

	int NUM_OBJS = 10000;

	if (args.length > 0)
	    NUM_OBJS = Integer.parseInt(args[0]);
	
	// Create NUM_OBJS objects in this map using get
	for (int i = 0; i < NUM_OBJS; i++) {
	    // The outer key is the decimal string and the inner key is the Integer, so every object
	    // gets its own submap. By default this runs across 10000 submaps.
	    TestObject curTestObj = (TestObject)testMap.get(""+i,new Integer(i),null);
	    System.err.print("Created object " + curTestObj + "\r");
	}
	System.err.println("testMap created successfully with " + NUM_OBJS +" elements");

	if (testMap.size() != NUM_OBJS)
	    throw new RuntimeException("Test FAILED: testMap.size() != 100");
	System.err.println("size() test PASSED");

	boolean visitedElements[] = new boolean[NUM_OBJS];
	Iterator itr = testMap.allValues();
	while(itr.hasNext()) {
	    TestObject curTestObj = (TestObject)(itr.next());
	    System.err.print("found element " + curTestObj + "\r");
	    // Indexes by i, so every created object must satisfy 0 <= i < NUM_OBJS.
	    visitedElements[curTestObj.i] = true;	
	}
	System.err.println();

	// Verify that every element of test was visited in the search above
	for (int i = 0; i < visitedElements.length; i++)
	    if (visitedElements[i] == false)
		throw new RuntimeException("TestFailed: Entry " + i + " was not visited during iteration");

	System.err.println("iterator() test PASSED");

	// After clearValues the submaps remain, so these checks exercise the summing size and the
	// submap scan in isEmpty.
	testMap.clearValues();
	if (testMap.size() > 0)
	    throw new RuntimeException("Test FAILED: testMap.size() after clearing != 0");
	System.err.println("clearValues() test PASSED");
	    
	if (testMap.isEmpty() != true)
	    throw new RuntimeException("Test FAILED: isEmpty() returns false when there are no entries");
	System.err.println("isEmpty() test PASSED");

	System.err.println("TEST SUCCESSFUL");
    }
}
