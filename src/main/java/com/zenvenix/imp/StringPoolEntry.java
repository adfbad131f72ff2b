package com.zenvenix.imp;

import com.zenvenix.Placement;

/**
 * An entry of the PersistentStringPool: a string value, the placement it
 * was stored in, and the reference of its persistent String object. Entries
 * are equal when their strings are equal and their placements are the same,
 * so a lookup key made with set(String, Placement) finds the stored entry.
 */
class StringPoolEntry
{
    String str;
    Placement placement;
    ObjectReference objRef;

    // Links of the pool's most-recently-used list.
    StringPoolEntry next, prev;

    StringPoolEntry() { }

    StringPoolEntry(String s, ObjectReference r)
    {
        str = s;
        objRef = r;
    }

    /**
     * Make this entry a lookup key for the string s in placement p.
     */
    void set(String s, Placement p)
    {
        str = s;
        placement = p;
    }

    /**
     * Fill a pooled entry with the string s and the reference r of its persistent copy. The
     * entry takes its placement from r.
     */
    void initialize(String s, ObjectReference r)
    {
        str = s;
        objRef = r;
        placement = r.getPlacement();
        next = null;
        prev = null;
    }

    public boolean equals(Object o)
    {
        if (this == o)
            return true;
        if (!(o instanceof StringPoolEntry))
            return false;
        StringPoolEntry other = (StringPoolEntry)o;
        if (placement != other.placement
            && (placement == null || !placement.equals(other.placement)))
            return false;
        return (str == null) ? other.str == null : str.equals(other.str);
    }

    public int hashCode()
    {
        int h = (str == null) ? 0 : str.hashCode();
        return (placement == null) ? h : h ^ placement.hashCode();
    }
}
