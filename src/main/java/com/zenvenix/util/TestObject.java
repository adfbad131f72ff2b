package com.zenvenix.util;

// This class is used in the testing of the LazyMapMap operation
class TestObject {
    String s;
    /**
     * The index the LazyMapMap test uses to mark each object as visited.
     */
    int i;
    
    TestObject (String s, Integer i) { this.s = s; this.i = i.intValue(); }
    public String toString () { return s + " = " + i; }
}
