package com.zenvenix.tools;

import com.zenvenix.ClassInfo;
import com.zenvenix.util.DynamicPersistent;

/**
 * A plain user class for databases that the tools read without it on their class path.
 */
public class Item extends DynamicPersistent {
    public String name;
    public int count;
    public Item[] parts;

    public Item(String name, int count) {
        this.name = name;
        this.count = count;
    }

    public Item(ClassInfo ci) {
        super(ci);
    }
}
