package com.zenvenix.tools.dbdump;

import com.zenvenix.Field;

/** Interface used to handle object traversal callbacks. */
interface ObjectActor {

	/** Called when we begin traversing the fields of an object.
	 * @param object object being traversed
	 * @param pathLength length of traversal path from "root" of object graph
	 * @param cyclical has this object been encountered before in traversal?
	 * @param data extra traversal data
	 */
	Object objectStart(Object object, int pathLength, boolean cyclical, Object data) throws Exception;

	/** Called when traverser encounters the value of a field.
	 * @param object object owning the field
	 * @param f field where value was found
	 * @param value field value
	 * @param pathLength length of object path
	 * @param replaced has the value been replaced?
	 * @param cyclical has this value been encountered before in traversal?
	 * @param isTransient   is the field defined as transient? 
	 * @param  data returned by objectStart
	 */
	void fieldValue(Object object, Field f, Object value, int pathLength, boolean replaced, boolean cyclical, boolean isTransient, Object data)
	throws Exception;
	
	/** Called when object is done being traversed.
	 * @param object object that had been traversed for fields
	 */
	void objectEnd(Object object)
	throws Exception;

	/** Called at begin of collection traversal.
	 * @param object Object(Collection, Map) being traversed
	 * @param cl object classification
	 * @param data extra traversal data
	 */
	Object collectionStart(Object object, ObjectClassification cl, Object data)
	throws Exception;

	/** Called to traverse collection element.
	 * @param collection Object(Collection, Map) being traversed
	 * @param element element being traversed
	 * @param pathLength length of traversal path from "root" of object graph
	 * @param cyclical has this object been encountered before in traversal?
	 * @param data returned by collectionStart
	 */
	void collectionElement(Object collection, Object element, int pathLength, boolean cyclical, Object data)
	throws Exception;

	/** Called to traverse an eligible map key/value pair.
	 * @param collection map being traversed
	 * @param key key of the entry
	 * @param value value of the entry
	 * @param pathLength length of traversal path from "root" of object graph
	 * @param replaced has the value been replaced?
	 * @param data returned by collectionStart
	 */
	void mapElement(Object collection, Object key, Object value, int pathLength, boolean replaced, Object data)
	throws Exception;
	
	
	
	/** Called at end of collection traversal.
	 * @param collection Object(Collection, Map) being traversed
	 */
	void collectionEnd(Object collection) throws Exception;

	/** Called for a root whose value is not walked: null, a String, a wrapper or an array.
	 * @param value value of the root
	 */
	void rootValue(Object value);

	/** Do preprocessing on object before pass on to traverse() */
	ObjectClassification createClassifier(Object o);
	
	/** Return the StateKeeper used to store copy state, for copy actor only
	 * 
	 * @return the state keeper
	 */
	StateKeeper getStateKeepr();
	
	/** Clean up: close sessions, flush,...
	 */
	void done();


}
