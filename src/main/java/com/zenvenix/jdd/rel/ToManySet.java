package com.zenvenix.jdd.rel;

import com.zenvenix.jdd.Entity;

import java.util.Set;

/** in our toMany relationships we return a set which knows the
 * entity that owns it and the relationship it came from.
 */
public interface ToManySet extends Set {
    public Entity owner();
    public Relationship relationship();
    /**
     * Returns one element, or null when the set is empty.
     */
    public Entity pick();
}
