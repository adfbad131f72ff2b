package com.zenvenix.util;

import java.util.HashMap;

/**
 * Class implementing a map table for storing Objects that are created lazily. The class is abstract and each
 * user of the class must provide an implementation of the 'createNew' function. For example, a
 * simple use of the class might look like:
 *  <pre>
 *  Number n = (Number)(new LazyMap() {
 *     public Object createNew (Object key, Object[] args)
 *     {
 *        return new Integer((String)key);
 *     }
 *   }).get("3");
 * </pre>
 * The first time a number for the key "3" is required, one is created with the help of
 * 'createNew'. Subsequent accesses retrieve the value from this cache, and no new object is created.
 */

abstract class LazyMap extends HashMap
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
    public Object get (Object key, Object[] args)
    {
	// createNew runs with the args of the first call for a key. A stored value makes later args
	// irrelevant. A null value reads as absent, so a null result is created again on every call.
	synchronized (this) {
	    Object ret = super.get(key);

	    if (ret == null) {
		// Create and store atomically
		ret = createNew(key, args);
		super.put(key, ret);
	    }

	    return ret;
	}
    }

    /**
     * This is an overloading of get that is not supported by this
     * map, since we support argument-dependent creation of elements.
     * This operation throws an UnsupportedOperation exception if
     * invoked.
     */
    public Object get (Object key)
    {
	// Always throws, so every lookup goes through get(key, args) and can create the value.
	throw new UnsupportedOperationException("Use the get(Object,Object[]) overloading instead");
    }

    // Create a new object of the nature being cached by this map
    protected abstract Object createNew (Object key, Object[] args);
}
