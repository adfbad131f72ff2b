package com.zenvenix.tools.dbdump;

import com.zenvenix.ExternalReference;
import com.zenvenix.Field;

import java.lang.reflect.Array;
import java.util.HashMap;
import java.util.Map;

/** Outputs a text dump of an ObjectStore instance. */
class DumpActor extends BaseActor {

    /**
     * Prints one indented line per object, field, collection element and map entry, with two
     * spaces of indent per path step.
     */
    public DumpActor(LogTarget t) {
        super(t);
    }

    static class MutableInt {
        int value = 0;
    }

    Map collectionIdx = new HashMap();

    public void fieldValue(Object object, Field f, Object value, int pathLength, boolean subFields, boolean isCollection,
            boolean isMap, Object data) {
        StringBuffer indent = makePrefix(null, pathLength, "  ");

        indent.append(f.getName());

        // Fields holding an object, a collection or a map print only the field name.
        if (!subFields && !isCollection && !isMap) {
            // field type 17: array values are listed element by element
            if (f.getType() == 17 && value != null) {
                appendElements(indent, value);
            } else {
                indent.append(" value:").append(value);
            }

        }

        printResult(indent.toString());
    }

    /**
     * Prints "value:" and the value; an array is listed element by element, as in a field.
     */
    public void rootValue(Object value) {
        StringBuffer out = new StringBuffer("value:");
        printResult((value != null && value.getClass().isArray() ? appendElements(out, value) : out.append(value)).toString());
    }

    /**
     * Appends the first 2048 elements of an array, each followed by a comma.
     */
    static StringBuffer appendElements(StringBuffer out, Object array) {
        int len = Array.getLength(array);

        for (int i = 0; i < len && i < 2048; i++) {
            out.append(Array.get(array, i)).append(",");
        }
        return out;
    }

    public Object objectStart(Object object, int pathLength, boolean subFields, Object data) {
        StringBuffer indent = makePrefix(null, pathLength, "  ");
        indent.append("start:").append(elementValue(object, subFields));
        printResult(indent.toString());
        return null;
    }

    public void objectEnd(Object object) {
        // nothing to do here
    }

    public Object collectionStart(Object object, ObjectClassification cl, Object data) {

        // The element counter is keyed by an ExternalReference to the collection.
        // collectionElement finds it only between this call and collectionEnd for the same
        // collection.
        ExternalReference c = new ExternalReference(object);
        collectionIdx.put(c, new MutableInt());

        return null;
    }

    public void collectionElement(Object object, Object element, int pathLength, boolean subFields, Object data) {

        ExternalReference c = new ExternalReference(object);
        MutableInt i = (MutableInt) collectionIdx.get(c);

        StringBuffer indent = makePrefix(null, pathLength, "  ");
        // Element indexes count up from 0 within each collection.
        indent.append("[").append(i.value++).append("]").append(elementValue(element, subFields));

        printResult(indent.toString());
    }

    public void mapElement(Object object, Object key, Object value, int pathLength, boolean subFields, Object data) {

        StringBuffer indent = makePrefix(null, pathLength, "  ");
        indent.append("map [").append(key).append("] ");
        if (!subFields) {
            indent.append("value:").append(value);
        }
        printResult(indent.toString());

    }

    public void collectionEnd(Object object) {

        ExternalReference c = new ExternalReference(object);
        collectionIdx.remove(c);

    }

    String elementValue(Object element, boolean subFields) {
        String out = null;
        // An object whose fields are walked prints only its class name, not its toString.
        if (subFields)
            out = element.getClass().getName();
        else
            out = String.valueOf(element);

        return out;
    }

    /**
     * Appends pfx pathLength times to in, or to a new buffer when in is null. A pathLength of 3
     * with "  " gives six spaces.
     */
    static StringBuffer makePrefix(StringBuffer in, int pathLength, String pfx) {

        StringBuffer out = in;

        if (out == null) {
            out = new StringBuffer(pathLength);
        }

        for (int i = 0; i < pathLength; i++) {
            out.append(pfx);
        }

        return out;
    }

}
