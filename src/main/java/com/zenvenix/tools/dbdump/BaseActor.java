/*
 * Shared base for object-walk actors, holding a reflective field cache, an optional log target and
 * a stack of CopiedObjectInfo entries for the objects being walked. Subclasses use
 * createCollectionCopy to get an empty collection of the same kind as a source collection.
 * getClassForFieldType turns a field type code into a class. getValueWithField and
 * setValueWithField read and write fields by name through the cache. Here done does nothing, and
 * createClassifier and getStateKeepr return fresh default objects, which CopyActor overrides.
 */
package com.zenvenix.tools.dbdump;

import com.zenvenix.ClassInfo;
import com.zenvenix.Field;
import com.zenvenix.util.OSHashBag;
import com.zenvenix.util.OSHashMap;
import com.zenvenix.util.OSHashSet;
import com.zenvenix.util.OSHashtable;
import com.zenvenix.util.OSSmallMap;
import com.zenvenix.util.OSSmallSet;
import com.zenvenix.util.OSTreeMapByteArray;
import com.zenvenix.util.OSTreeMapDouble;
import com.zenvenix.util.OSTreeMapFloat;
import com.zenvenix.util.OSTreeMapInteger;
import com.zenvenix.util.OSTreeMapLong;
import com.zenvenix.util.OSTreeMapString;
import com.zenvenix.util.OSVector;

import java.lang.reflect.Array;
import java.util.Stack;

public abstract class BaseActor implements ObjectActor {
	ClassInfoCache 		classCache;
	private LogTarget 		logTarget;
	/**
	 * Holds CopiedObjectInfo entries, with the innermost object being walked on top. Subclasses
	 * push and pop it.
	 */
	protected Stack 		copyStack = new Stack();


	public BaseActor(LogTarget target) {
		classCache = new ClassInfoCache();
		logTarget = target;
	}

	/**
	 * Returns null on an empty stack, so a caller at the outermost level gets no parent.
	 */
	protected CopiedObjectInfo getStackTop() {
		return copyStack.empty() ? null : (CopiedObjectInfo) copyStack.peek();
	}

	/**
	 * The first matching instanceof branch decides the type. An array copy gets the same component
	 * type and length with null slots, which are filled later by index. Any other type gives null.
	 */
	protected Object createCollectionCopy(Object origCol) {
	    Object copy = null;
        if (origCol instanceof Object[]) {
            copy = Array.newInstance(origCol.getClass().getComponentType(), Array.getLength(origCol));
        } else if (origCol instanceof OSSmallMap) {
            copy = new OSSmallMap();
        } else  if (origCol instanceof OSVector) {
            copy = new OSVector();
        } else if (origCol instanceof OSHashBag) {
            copy = new OSHashBag();
        } else if (origCol instanceof OSHashMap) {
            copy = new OSHashMap();
        } else if (origCol instanceof OSHashSet) {
            copy = new OSHashSet();
        } else if (origCol instanceof OSSmallSet) {
            copy = new OSSmallSet();
        } else if (origCol instanceof OSHashtable) {
            copy = new OSHashtable();
        } else if (origCol instanceof OSTreeMapByteArray) {
            // Tree maps are created with a null ClassInfo.
            copy = new OSTreeMapByteArray((ClassInfo)null);
        } else if (origCol instanceof OSTreeMapDouble) {
            copy = new OSTreeMapDouble((ClassInfo)null);
        } else if (origCol instanceof OSTreeMapFloat) {
            copy = new OSTreeMapFloat((ClassInfo)null);
        } else if (origCol instanceof OSTreeMapInteger) {
            copy = new OSTreeMapInteger((ClassInfo)null);
        } else if (origCol instanceof OSTreeMapLong) {
            copy = new OSTreeMapLong((ClassInfo)null);
        } else if (origCol instanceof OSTreeMapString) {
            copy = new OSTreeMapString((ClassInfo)null);
        }
        return copy;
    }

	/**
	 * Maps the numeric field type codes handled by the switch to classes. Any other code returns
	 * null.
	 */
	public Class getClassForFieldType(int t) {
		Class ret = null;
		switch(t) {
			case 1:        ret = byte.class;	 	break;
			case 2:        ret = char.class;  		break;
			case 7:    ret = double.class; 	break;
			case 6:       ret = float.class; 	break;
			case 4:     ret = int.class;     	break;
			case 5:        ret = long.class;  		break;
			case 3:	ret = short.class; 	break;
			case 8:     ret = boolean.class;	break;
			case 9:	ret = String.class;	break;
		}
		return ret;
	}

	public ObjectClassification createClassifier(Object obj) {
		return new ObjectClassification(obj);
	}

	/**
	 * Each call gives a new MemoeryStateKeeper, while CopyActor returns its one shared keeper
	 * instead.
	 */
	public StateKeeper getStateKeepr() {
		return new MemoeryStateKeeper();
	}

	public void done() {
	}

	/**
	 * The field is looked up by name on enclosingCls through the cache, which reads only the
	 * fields declared by that class itself. Of f, only its name is used.
	 */
	Object getValueWithField(Object target, Field f, Class enclosingCls) throws Exception {
                Object ret = classCache.getField(enclosingCls, f.getName()).get(target);
		return ret;
	}

	void setValueWithField(Object target, String fname, Class enclosingCls, Object value) throws Exception {
		java.lang.reflect.Field f = classCache.getField(enclosingCls, fname);
                f.setAccessible(true);
                f.set(target, value);
	}

	/**
	 * Messages are dropped when no log target was given. printResult follows the same rule under
	 * the "result" level.
	 */
	void printVerbose(String msg) {
		if (logTarget != null) {
			logTarget.log("verbose", msg);
		}
	}

	void printResult(String msg) {
		if (logTarget != null) {
			logTarget.log("result", msg);
		}
        }

}
