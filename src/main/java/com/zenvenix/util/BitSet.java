package com.zenvenix.util;

/**
 * A growable set of bits, used by the runtime for sets of type codes (for example a type and its
 * subclasses). It is a java.util.BitSet under the name the runtime uses.
 */
public class BitSet extends java.util.BitSet
{
}
