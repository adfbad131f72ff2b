/*
 * Walks an object graph depth-first with an explicit stack of traversal states, reporting each
 * object, field, collection element and map entry to an ObjectActor. startTraversal pushes the
 * root state, and each traverseNext call advances the top state by one element, which may push a
 * child state. Finished states are popped after their end callout. Persistent objects are keyed by
 * their ExternalReference location in the StateKeeper, which stores whatever the actor's start
 * callout returned. A value that already has stored state is reported but not descended into
 * unless traversePastObjects is set. Callout and reflection exceptions are printed and kept as the
 * last exception, and the walk goes on.
 */
package com.zenvenix.tools.dbdump;

import com.zenvenix.ClassInfo;
import com.zenvenix.ExternalReference;
import com.zenvenix.Field;
import com.zenvenix.IPersistent;
import com.zenvenix.ObjectStore;
import com.zenvenix.util.OSDictionary;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Stack;

class ObjectTraverser {

	ObjectActor actor;
	/**
	 * Incremented in addStep and decremented on each pop, so it counts the states on the stack;
	 * the root's own start callout sees 0 and its fields see 1.
	 */
	int depth = 0;
	Stack state = new Stack();
	// this field will record the last thrown exception;
	Throwable lastException;

	/**
	 * When true, values with recorded past state still get a child state pushed instead of only
	 * being logged.
	 */
	public boolean traversePastObjects = false;

	StateKeeper keeper;

	LogTarget logTarget;

	ObjectTraverser(ObjectActor actor, LogTarget logTarget) {
		this.actor = actor;
		this.keeper = actor.getStateKeepr();
		this.logTarget = logTarget;
	}

	/**
	 * Only persistent roots look up past state; a non-persistent collection root starts with none.
	 */
	public void startTraversal(Object obj) {
		Object past = null;
		if (obj instanceof IPersistent)
			past = getPastObject(obj);
		else if (!actor.createClassifier(obj).isCollection()) {
			// A root holding a plain value (null, a String, a wrapper, an array) has nothing to
			// walk, so only its value is reported.
			actor.rootValue(obj);
			return;
		}
		startTraversal(obj, past);
	}

	void startTraversal(Object obj, Object past) {
		ObjectClassification classification = actor.createClassifier(obj);
		TraversalState step = null;
		
		if (classification.isCollection())
			step = new CollectionTraversalState(obj, classification, null, past);
		else
			step = new ObjectTraversalState(obj, past);

		addStep(step);
	}

	void addStep(TraversalState step) {
		state.push(step);
		depth++;
	}

	/**
	 * Returns false only when the stack is already empty on entry. Because complete() fires the
	 * end callout as a side effect, each state is checked here and popped as soon as it reports
	 * completion, so every end callout fires once. Example with a root of two leaf fields: the
	 * first call reads field 0, the second reads field 1, the third pops the root, and the fourth
	 * returns false.
	 */
	public boolean traverseNext() {
		boolean popped = true;
		// While there are no more indexes to return from the top
		// of the state stack, go up the stack until there is an index to return.
		if (state.isEmpty())
			return false;

		while (true) {
			TraversalState step = (TraversalState) state.peek();
			boolean done = step.complete();
			if (!done) {
				step.nextElement(this);
				break;
			}
			state.pop();
			depth--;
			if (state.isEmpty())
				break;
			if (done)
				continue;
		}
		return popped;
	}

	private void updateLastException(Exception e, String detail) {
		if (e != null) {
			lastException = e;
		}
		e.printStackTrace();
	}

	/**
	 * The actor's start result is stored under the object's location without replacing existing
	 * state, so later visits see it as past state.
	 */
	private void recordObjectPast(Object current, Object pastObj) {
		Object id = buildObjectId(current);
		String state = "NO STATE RECORDED".intern();
		keeper.recordNewState(id, pastObj, state, false);
	}

	/**
	 * The same Long location key is used for recording and for lookup, so both must go through
	 * this method.
	 */
	private static Object buildObjectId(Object current) {
		ExternalReference ref = new ExternalReference(current);
		Object id = new Long(ref.getLocation());
		return id;
	}

	/**
	 * Callers treat a null result as no past state.
	 */
	public Object getPastObject(Object current) {
		Object currentID = buildObjectId(current);
		Object pastObj = keeper.retreiveState(currentID);
		return pastObj;
	}

	abstract class TraversalState {
		abstract boolean complete();

		abstract void nextElement(ObjectTraverser parent);
	}

	class ObjectTraversalState extends TraversalState {
		int fieldIndex;
		ClassInfo classInfo;
		Field[] fields;
		Object currentObject;
		boolean fsub;
		Object pastState;

		/**
		 * With no sub fields the state is left empty; complete() then returns true on its first
		 * check and no start or end callout is made.
		 */
		ObjectTraversalState(Object obj, Object pastState) {
			this.fsub = actor.createClassifier(obj).subFields;
			if (!fsub) {
				return;
			}
			this.classInfo = ClassInfo.get(obj.getClass());
			this.fields = this.classInfo.getFields();
			currentObject = obj;
			this.pastState = pastState;
			ObjectStore.deepFetch(obj);
			// Starts at -1 so the pre-increment in nextElement reads fields[0] first.
			fieldIndex = -1;
			Object pastCallback = null;
			try {
				pastCallback = actor.objectStart(this.currentObject, depth,
						fsub, pastState);
			} catch (Exception e) {
				ObjectTraverser.this.updateLastException(e,
						"Object start callout");
			}

			// Recorded even if objectStart threw, in which case null is stored.
			recordObjectPast(this.currentObject, pastCallback);

		}

		/**
		 * Example with 3 fields: after reading index 2, 2 >= 2 makes it complete. A class with no
		 * fields gives -1 >= -1, so it completes at once. A non-null past state ends the object
		 * before any field is read.
		 */
		boolean complete() {
			boolean complete;
			complete = (!fsub) || (this.fieldIndex >= this.fields.length - 1)
					|| (this.pastState != null);
			if (complete && fsub) {
				try {
					actor.objectEnd(this.currentObject);
				} catch (Exception e) {
					updateLastException(e, "object end callout");
				}

			}
			return complete;
		}

		void nextElement(ObjectTraverser parent) {

			Exception ex = null;
			try {
				Field field = this.fields[++this.fieldIndex];
				java.lang.reflect.Field fld = this.currentObject.getClass()
						.getDeclaredField(field.getName());
				fld.setAccessible(true);
				Object value = fld.get(this.currentObject);
				Object pastValue = null;
				if (value instanceof IPersistent)
					pastValue = getPastObject(value);

				ObjectClassification classification = actor
						.createClassifier(value);
				// Every field is reported before deciding whether to descend, so the actor sees
				// leaves and skipped past values too.
				parent.actor.fieldValue(this.currentObject, field, value,
						parent.depth, classification.subFields,
						classification.isCollection, classification.isMap,
						pastValue);
				TraversalState state = null;
				// The keeper returns what objectStart produced: a CopiedObjectInfo for CopyActor and
				// XmlActor, the default state for DumpActor.
				if ((pastValue != null) && (!traversePastObjects)) {
					logTarget
							.log(
									"verbose",
									"Skiping past state for:"
											+ field.getName()
											+ (pastValue instanceof CopiedObjectInfo ? ((CopiedObjectInfo) pastValue).origLocation : -1L));

				} else {
					if (classification.isCollection()) {
						state = new CollectionTraversalState(value,
								classification, field, pastValue);
					} else {
						// A leaf value pushes no state.
						if (classification.subFields)
							state = new ObjectTraversalState(value, pastValue);
					}
				}
				if (state != null) {
					addStep(state);
				}
			} catch (SecurityException e) {
				ex = e;
			} catch (NoSuchFieldException e) {
				ex = e;
			} catch (IllegalArgumentException e) {
				ex = e;
			} catch (IllegalAccessException e) {
				ex = e;
			} catch (Exception e) {
				ex = e;
			}
			// The index was already advanced, so a failing field is skipped and the next call
			// moves to the following one.
			if (ex != null) {
				updateLastException(ex, "field access");
			}
		}

	}

	class CollectionTraversalState extends TraversalState {
		Iterator iter;
		int idx;
		Object col;
		Object pastState;
		ObjectClassification collectionClassifier;

		CollectionTraversalState(Object obj, ObjectClassification classifiction,
				Field fld, Object pastState) {
			this.col = obj;
			this.pastState = pastState;
			this.collectionClassifier = classifiction;

			ObjectStore.deepFetch(obj);
			
			// Arrays are wrapped as a list, plain collections are iterated directly, and maps or
			// OSDictionary are iterated by entry.
			if (obj instanceof Object[])
				this.iter = Arrays.asList((Object[]) obj).iterator();
			else if (!classifiction.isMap)
				this.iter = ((Collection) obj).iterator();
			else {
				if (this.collectionClassifier.isDictionary)
					this.iter = ((OSDictionary) obj).entrySet().iterator();
				else
					this.iter = ((Map) obj).entrySet().iterator();
			}
			Object past = null;
			try {
				past = actor.collectionStart(this.col, null, pastState);
			} catch (Exception e) {
				ObjectTraverser.this.updateLastException(e,
						"Collection start callout");
			}
			recordObjectPast(this.col, past);
		}

		boolean complete() {
			boolean complete;
			// An empty collection completes on its first check, so collectionEnd follows
			// collectionStart directly.
			complete = !this.iter.hasNext();
			if (complete) {
				try {
					actor.collectionEnd(this.col);
				} catch (Exception e) {
					ObjectTraverser.this.updateLastException(e,
							"collection end callout");
				}
			}
			return complete;
		}

		void nextElement(ObjectTraverser parent) {
			Object element = iter.next();
			Object key = null;
			Object pastObject = null;
			
			if (this.collectionClassifier.isMap) {
				Map.Entry mapEntry = (Map.Entry) element;
				key = mapEntry.getKey();
				element = mapEntry.getValue();
			}
			// As in startTraversal, only persistent objects have past state.
			if (element instanceof IPersistent)
				pastObject = getPastObject(element);

			ObjectClassification classification = actor.createClassifier(element);
			logTarget
					.log(
							"verbose",
							"processing  element:"
									+ ((pastObject instanceof CopiedObjectInfo) ? ((CopiedObjectInfo) pastObject).origLocation
											: -1L));

			try {
				if (!this.collectionClassifier.isMap) {
					actor.collectionElement(this.col, element, depth,
							classification.subFields, pastObject);
				} else {
					actor.mapElement(this.col, key, element, depth,
							classification.subFields, pastObject);
				}
			} catch (Exception e) {
				updateLastException(e, "collection element callout");
			}
			// Elements go through startTraversal, which always pushes a state, even for a leaf
			// that completes on its next check.
			if ((pastObject == null) || (traversePastObjects))
				startTraversal(element, pastObject);
		}

	}

	public Throwable getLastExc() {
		return lastException;
	}

}
