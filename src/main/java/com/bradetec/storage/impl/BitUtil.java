package com.bradetec.storage.impl;

/**
 * Utility to get data from byte array addressed by indexes.
 * Big Endian.
 */
final class BitUtil
{
    /**
     * Get a boolean from a byte array.
     * @param b the byte array source
     * @param i the index of the element
     * @return A boolean value represented by the byte at index i.
     */
    static boolean getBoolean( byte[] b, int i )
    {
        // Any nonzero byte reads as true, not only the 1 that putBoolean writes.
        return( b[i] != 0 );
    }

    /**
     * Get a char from a byte array.
     * @param b the byte array source
     * @param i the index of the element
     * @return the char value represented by the byte array.
     */
    static char getChar( byte[] b, int i )
    {
        // The 0xFF mask stops a negative byte from sign-extending into the high bits; bytes
        // 0x12,0x34 give 0x1234.
        char ch = (char)(
                ( ( ( b[ i + 0 ] ) & 0xFF ) << 8 ) +
                ( ( ( b[ i + 1 ] ) & 0xFF ) << 0 ) );
        return ch;
    }

    /**
     * Get a short from a byte array.
     * @param b the byte array source
     * @param i the index of the element
     * @return the short value represented by the byte array.
     */
    static short getShort( byte[] b, int i )
    {
        // Combined as an int and then narrowed, so bytes 0xFF,0xFE give (short)0xFFFE, which is
        // -2.
        short sh = (short)(
                ( ( ( b[ i + 0 ] ) & 0xFF ) << 8 ) +
                ( ( ( b[ i + 1 ] ) & 0xFF ) << 0 ) );
        return sh;
    }
    
    /**
     * Get an int from a byte array.
     * @param b the byte array source
     * @param i the index of the element
     * @return the int value represented by the byte array. 
     */
    static int getInt( byte[] b, int i )
    {
        // Each byte is masked before shifting so a byte such as 0x80 cannot spread ones into
        // higher bytes; 0x00,0x00,0x01,0x00 gives 256.
        int val = (
                ( ( ( b[ i + 0 ] ) & 0xFF ) << 24 ) +
                ( ( ( b[ i + 1 ] ) & 0xFF ) << 16 ) +
                ( ( ( b[ i + 2 ] ) & 0xFF ) << 8 ) +
                ( ( ( b[ i + 3 ] ) & 0xFF ) << 0 ) );
        return val;
    }
    
    /**
     * Get a long from a byte array stating at index 'offset'
     * into the array.
     * @param b the byte array source
     * @param offset the index of the element
     * @return the long value represented by the byte array.
    */
    static long getLong( byte[] b, int offset ) {
        // The mask is 0xFFL so the shifts are done in long arithmetic; an int shift of 56 would be
        // taken mod 32 and land in the wrong place.
        return ( ( ( ( b[ offset + 0 ] ) & 0xFFL ) << 56 ) +
                 ( ( ( b[ offset + 1 ] ) & 0xFFL ) << 48 ) +
                 ( ( ( b[ offset + 2 ] ) & 0xFFL ) << 40 ) +
                 ( ( ( b[ offset + 3 ] ) & 0xFFL ) << 32 ) +
                 ( ( ( b[ offset + 4 ] ) & 0xFFL ) << 24 ) +
                 ( ( ( b[ offset + 5 ] ) & 0xFFL ) << 16 ) +
                 ( ( ( b[ offset + 6 ] ) & 0xFFL ) << 8 ) +
                 ( ( ( b[ offset + 7 ] ) & 0xFFL ) << 0 ) );
    }
    
    /**
     * Put a boolean in a byte array at index position 'i'.
     * @param b The array to put the value into
     * @param i the index to put the value into
     * @param val The boolean
     */
    static void putBoolean( byte[] b, int i, boolean val )
    {
        b[i] = (byte)( val ? 1 : 0 );
    }

    /**
     * Put a char in a byte array at index position 'offset'.
     * @param dest The array to put the ke into
     * @param offset the index to put the key into
     * @param key The key
     */
    static void putChar( byte[] dest, int offset, char key )
    {
        // Most significant byte goes at offset, matching getChar.
        dest[ offset + 1 ] = (byte) ( key >>> 0 );
        dest[ offset + 0 ] = (byte) ( key >>> 8 );
    }

    /**
     * Put a short in a byte array at index position 'offset'.
     * @param dest The array to put the ke into
     * @param offset the index to put the key into
     * @param key The key
     */
    static void putShort( byte[] dest, int offset, short key )
    {
        dest[ offset + 1 ] = (byte) ( key >>> 0 );
        dest[ offset + 0 ] = (byte) ( key >>> 8 );
    }
    
    /**
     * Put an int in a byte array at index position 'offset'.
     * @param dest The array to put the ke into
     * @param offset the index to put the key into
     * @param key The key
     */
    static void putInt( byte[] dest, int offset, int key )
    {
        // The (byte) cast keeps the low 8 bits of each shifted value, so 0x01020304 is stored as
        // 01 02 03 04.
        dest[ offset + 3 ] = (byte) ( key >>> 0 );
        dest[ offset + 2 ] = (byte) ( key >>> 8 );
        dest[ offset + 1 ] = (byte) ( key >>> 16 );
        dest[ offset + 0 ] = (byte) ( key >>> 24 );
    }

    /**
     * Put a long in a byte array at index position 'offset'.
     * @param dest The array to put the ke into
     * @param offset the index to put the key into
     * @param key The key
     */
    static void putLong( byte[] dest, int offset, long key )
    {
        // Big-endian, with the top byte at offset, so getLong at the same offset returns the value
        // unchanged.
        dest[offset + 7] = (byte)( key >>> 0 );
        dest[offset + 6] = (byte)( key >>> 8 );
        dest[offset + 5] = (byte)( key >>> 16 );
        dest[offset + 4] = (byte)( key >>> 24 );
        dest[offset + 3] = (byte)( key >>> 32 );
        dest[offset + 2] = (byte)( key >>> 40 );
        dest[offset + 1] = (byte)( key >>> 48 );
        dest[offset + 0] = (byte)( key >>> 56 );
    }

}
