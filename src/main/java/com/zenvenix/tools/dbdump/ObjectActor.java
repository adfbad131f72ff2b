package com.zenvenix.tools.dbdump;

import com.zenvenix.Field;

/** Interface used to handle object traversal callbacks. */
interface ObjectActor {

	/** Called when we begin traversing the fields of an object.
	 * @param object object being traversed
	 * @param pathLength length of traversal path from "root" of object graph
	 * @param subFields are the fields of this object walked?
	 * @param data extra traversal data
	 */
	Object objectStart(Object object, int pathLength, boolean subFields, Object data) throws Exception;

	/** Called when traverser encounters the value of a field.
	 * @param object object owning the field
	 * @param f field where value was found
	 * @param value field value
	 * @param pathLength length of object path
	 * @param subFields is the value an object whose fields are walked?
	 * @param isCollection is the value a collection?
	 * @param isMap   is the value a map? 
	 * @param  data returned by objectStart
	 */
	void fieldValue(Object object, Field f, Object value, int pathLength, boolean subFields, boolean isCollection, boolean isMap, Object data)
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
	 * @param subFields is the element an object whose fields are walked?
	 * @param data returned by collectionStart
	 */
	void collectionElement(Object collection, Object element, int pathLength, boolean subFields, Object data)
	throws Exception;

	/** Called to traverse an eligible map key/value pair.
	 * @param collection map being traversed
	 * @param key key of the entry
	 * @param value value of the entry
	 * @param pathLength length of traversal path from "root" of object graph
	 * @param subFields is the value an object whose fields are walked?
	 * @param data returned by collectionStart
	 */
	void mapElement(Object collection, Object key, Object value, int pathLength, boolean subFields, Object data)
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
