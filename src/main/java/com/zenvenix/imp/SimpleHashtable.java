package com.zenvenix.imp;

/**
 * A hash table keyed by int values, with chained buckets.
 */
public class SimpleHashtable
{
    static class Entry
    {
        int key;
        Object value;
        Entry next;

        Entry(int key, Object value, Entry next)
        {
            this.key = key;
            this.value = value;
            this.next = next;
        }
    }

    private Entry table[];
    private int count;

    /**
     * Constructs an empty table with the given initial capacity (at least 1).
     */
    public SimpleHashtable(int initialCapacity)
    {
        table = new Entry[Math.max(initialCapacity, 1)];
    }

    /**
     * Returns the value of key, or null if there is none.
     */
    public Object get(int key)
    {
        for (Entry e = table[index(key, table.length)]; e != null; e = e.next) {
            if (e.key == key)
                return e.value;
        }
        return null;
    }

    /**
     * Sets the value of key, replacing any previous one.
     */
    public void put(int key, Object value)
    {
        int index = index(key, table.length);
        for (Entry e = table[index]; e != null; e = e.next) {
            if (e.key == key) {
                e.value = value;
                return;
            }
        }
        // Grows to 2n + 1 buckets once the table holds more entries than buckets.
        if (count >= table.length) {
            rehash();
            index = index(key, table.length);
        }
        table[index] = new Entry(key, value, table[index]);
        count++;
    }

    private static int index(int key, int length)
    {
        return (key & 0x7FFFFFFF) % length;
    }

    private void rehash()
    {
        Entry oldTable[] = table;
        Entry newTable[] = new Entry[oldTable.length * 2 + 1];
        for (int i = 0; i < oldTable.length; i++) {
            for (Entry old = oldTable[i]; old != null; ) {
                Entry e = old;
                old = old.next;
                int index = index(e.key, newTable.length);
                e.next = newTable[index];
                newTable[index] = e;
            }
        }
        table = newTable;
    }
}
