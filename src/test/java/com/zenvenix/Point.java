package com.zenvenix;

import com.zenvenix.util.DynamicPersistent;

/**
 * A small user class stored embedded in a Person.
 */
public class Point extends DynamicPersistent {
    int x;
    int y;

    public Point() {
    }

    public Point(ClassInfo ci) {
        super(ci);
    }
}
