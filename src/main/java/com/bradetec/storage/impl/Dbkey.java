package com.bradetec.storage.impl;

/**
 * Class used to make created and used objectKey.
 * objectKey consisted of 2 parts: page number && slot number.
 * The representation in used is a 64 bits values where:<br>
 * bits 56 to 64 are reserved.
 * bits 48 to 56 is slot number
 * bits 0 to 48 is page number
 */
final class Dbkey {

    private final static long PAGE_MASK = 0x0000FFFFFFFFFFFFL;
    private final static long SLOT_MASK = 0x00FF000000000000L;
    private final static long RESERVED_MASK = 0xFF00000000000000L;
    
    static long getPageNumber( long dbkey )
    {
        return ( dbkey & PAGE_MASK );
    }

    static byte getSlot( long dbkey )
    {
        // The cast keeps the 8 slot bits, so slots 128 to 255 come back negative.
        return (byte) ( ( dbkey & SLOT_MASK ) >> 48 );
    }
    
    static long createDbkey( long pageNumber, byte slot ) 
    {
        // The slot is sign-extended, so a negative slot also fills the reserved top byte. The page
        // number must fit in 48 bits. Page 5, slot 2 gives 0x0002000000000005.
        return ( pageNumber | ( (long)slot << 48 ) );
    }
    

}
