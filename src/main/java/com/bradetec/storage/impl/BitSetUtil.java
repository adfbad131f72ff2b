package com.bradetec.storage.impl;

/**
 * A fixed-size bit set over an array of longs: bits 0..63 in word 0, 64..127 in word 1.
 * The words are shared with the caller, who stores them back into the page after a change.
 */
final class BitSetUtil {

    private long[] m_words;

    BitSetUtil(long[] words) {
        m_words = words;
    }

    long[] getBitArray() {
        return m_words;
    }

    boolean get(int index) {
        return (m_words[index >> 6] & (1L << (index & 63))) != 0;
    }

    void set(int index) {
        m_words[index >> 6] |= 1L << (index & 63);
    }

    void set(int index, boolean value) {
        if (value)
            set(index);
        else
            m_words[index >> 6] &= ~(1L << (index & 63));
    }

    int cardinality() {
        int count = 0;
        for (int i = 0; i < m_words.length; i++)
            count += Long.bitCount(m_words[i]);
        return count;
    }

    /**
     * The lowest clear index at or above from; the size of the set when every bit above is set.
     */
    int nextClearBit(int from) {
        int size = m_words.length * 64;
        for (int i = from; i < size; i++) {
            if (!get(i))
                return i;
        }
        return size;
    }
}
