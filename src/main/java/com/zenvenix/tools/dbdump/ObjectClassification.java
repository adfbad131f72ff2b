/*
 * Classifies one object in its constructor to tell a traversal how to treat it. The flags record
 * whether its fields are walked, whether it is one of the listed set, bag or vector types, whether
 * it is one of the listed map types, and whether it is an OSDictionary. The flags can overlap: an
 * OSDictionary sets both isMap and isDictionary. The class-name test keeps every com.zenvenix
 * type, including these containers, out of subFields.
 */
package com.zenvenix.tools.dbdump;

import com.zenvenix.util.OSDictionary;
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
import com.zenvenix.util.OSTreeSet;
import com.zenvenix.util.OSVector;

/** Stores result of preprocess. */
public class ObjectClassification {

    boolean subFields = false;

    boolean isCollection = false;

    boolean isMap = false;

   

    boolean isDictionary = false;
    
    ObjectClassification(Object o) {
        this.subFields = checkSubObject(o);
        this.isCollection = checkSubCollection(o);
        this.isMap = checkSubMap(o);
        this.isDictionary = (o instanceof OSDictionary);
    }

    /**
     * Treats maps as collections too, while the isCollection field itself covers only the set, bag
     * and vector types.
     */
    boolean isCollection() {
        return isCollection || isMap;
    }

    /**
     * True for any non-null object whose class name does not start with java.lang., com.zenvenix or
     * "[", the array prefix. The com.zenvenix prefix also covers this tool's own package.
     */
    private boolean checkSubObject(Object value) {

        boolean result = false;
        if (value != null) {
            Class c = value.getClass();

            String name = c.getName();
            // For example, java.util.Date is walked because only the java.lang. prefix is
            // excluded, not the other java. packages.
            if (!(name.startsWith("java.lang.") || name.startsWith("com.zenvenix") || name.startsWith("["))) {
                result = true;
            }
        }
        return result;
    }

    private boolean checkSubMap(Object elem) {
        boolean result = true;

        // A null element matches no instanceof test, so it is never a map.
        if (!((elem instanceof OSSmallMap) || (elem instanceof OSHashMap) || (elem instanceof OSHashtable)
                || (elem instanceof OSDictionary) || (elem instanceof OSTreeMapByteArray)
                || (elem instanceof OSTreeMapDouble) || (elem instanceof OSTreeMapFloat)
                ||(elem instanceof OSTreeMapInteger) || (elem instanceof OSTreeMapLong) || (elem instanceof OSTreeMapString))) {
            result = false;
        }

        return result;
    }

    private boolean checkSubCollection(Object elem) {
        boolean result = true;

        // Like the map test, this matches exact listed types and their subclasses only; other
        // Collection types give false.
        if (!((elem instanceof OSTreeSet) || (elem instanceof OSHashSet)

        || (elem instanceof OSSmallSet) || (elem instanceof OSHashBag)  || (elem instanceof OSVector) )) {
            result = false;
        }

        return result;
    }


}
