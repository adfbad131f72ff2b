/*
 * Reads and writes one fragment of a stored object in place, inside a shared buffer at a given
 * offset. Every fragment starts with a 2-byte total length and a flag byte. A lead adds a 4-byte
 * class type, a fragment with a successor adds an 8-byte next-fragment dbkey, and a lead with
 * successors also adds the 8-byte object length. createHeader writes the length, flags and class
 * type; the constructor reads the flags back and caches the header and data lengths, and data
 * follows the header.
 */
package com.bradetec.storage.impl;

final class ObjectFragment
{
        private static final short FRAGMENT_SIZE_OFFSET     = 0;
        private static final short FLAGS_OFFSET             = 2;
        private static final short CLASS_TYPE_OFFSET        = 3;
        /**
         * Middle fragments leave the 4 class type bytes unused, so the next dbkey sits at offset 7
         * whether or not the fragment is a lead.
         */
        private static final short NEXT_FRAGMENT_OFFSET     = 7;
        private static final short TOTAL_OBJECT_SIZE_OFFSET = 15;

        private static final byte  LEAD_FLAG               = 0x01;
        private static final byte  LAST_FLAG               = 0x02;
        private static final byte  NOT_INITIALIZED_FLAG    = 0x04;
        

        /**
         * 23 bytes, the same as the lead-but-not-last header, which is the largest value
         * calcHeaderLength returns.
         */
        static final short MAX_HEADER = 2 + 1 + 4 + 8  + 8; // total frag size + flags + class type + next fragment + total object size

        private byte[] m_buffer;                    //parent buffer
        private short m_offset;                     //offset into buffer
        private short m_headerLength;               //length of the header

        private short m_fragmentLength;             //length of fragment data section
        private boolean m_lead;                     //whether this is the lead fragment of the object
        private boolean m_last;                     //whether this is the last fragment of the object
        private boolean m_notInitialized;

        /**
         * Header size follows from the two flags: lead and last gives 7, neither gives 15, lead
         * only gives 23, last only gives 3; the four branches cover every pair, so the final else
         * is never reached.
         */
        static short calcHeaderLength(boolean lead, boolean last)
        {
                // if it is both a last and lead fragment....
                if(lead && last)
                        return (short)(2+1+4); // total frag size + flags + class type
                                
                // if it is this is a data fragment...
                else if(!last && !lead)
                        return (short)(2+1+4+8); // total frag size + flags + class type slot + next dbkey
                        
                // it is just a lead fragment...
                else if (lead && !last)
                        return (short)(2+1+4+8+8); // total frag size + flags + class type + next dbkey + object size
                        
                // it is just a last fragment
                else if (!lead && last)
                        return (short)(2+1); // total frag size + flags
                
                else        
                        throw new Error();
        }

        static void createHeader(byte[] buffer, short offset, short totalLength, int classType, boolean lead, boolean last, boolean notInitialized)
        {
                // The whole fragment, header plus data, must fit in the buffer; offset 8000 with
                // totalLength 300 in an 8192-byte buffer fails here before anything is written.
                if(offset + totalLength > buffer.length)
                        throw new ArrayIndexOutOfBoundsException("Sanity test for Sonic00039190 failed");

                BitUtil.putShort(buffer, offset, totalLength);
                // The flag bits are disjoint, so adding them gives the same byte as OR-ing; the
                // next dbkey and object length are left for their setters.
                buffer[offset + FLAGS_OFFSET] = (byte)((lead?LEAD_FLAG:0)+(last?LAST_FLAG:0)+(notInitialized?NOT_INITIALIZED_FLAG:0));
                if(lead)
                        BitUtil.putInt(buffer, offset + CLASS_TYPE_OFFSET, classType); //write class type
        }

        ObjectFragment(byte[] buffer, short offset)
        {
                m_buffer = buffer;
                m_offset = offset;
                byte flags=m_buffer[m_offset+FLAGS_OFFSET];
                m_lead  = (flags & LEAD_FLAG)!=0;
                m_last = (flags & LAST_FLAG)!=0;

                m_notInitialized = (flags & NOT_INITIALIZED_FLAG)!=0;

                // The header length comes from the flags rather than from the buffer, so the flag
                // byte must already be written; a lead-only fragment with total length 100 holds
                // 100 - 23 = 77 data bytes.
                m_headerLength = calcHeaderLength(m_lead, m_last);
                m_fragmentLength   = (short)(getTotalFragmentLength()-m_headerLength);
        }

        void setInitialized()
        {
                // Clears the bit in the buffer as well as the cached field, so the change stays
                // with the page bytes.
                m_buffer[m_offset+FLAGS_OFFSET] &= ~NOT_INITIALIZED_FLAG;
                m_notInitialized = false;
        }
        
        boolean isLeadFragment()
        {
                return m_lead;
        }
        
        boolean notInitialized()
        {
                return m_notInitialized;
        }

        boolean isLastFragment()
        {
                return m_last;
        }

        short getTotalFragmentLength()
        {
                return BitUtil.getShort(m_buffer, m_offset+FRAGMENT_SIZE_OFFSET);
        }

        short getFragmentLength()
        {
                return m_fragmentLength;
        }

        void setTotalFragmentLength(short totalLength)
        {
                BitUtil.putShort(m_buffer, m_offset+FRAGMENT_SIZE_OFFSET, totalLength);
                // The flags fix the header length, so only the cached data length has to follow
                // the new total.
                m_fragmentLength=(short)(totalLength-m_headerLength);
        }

        short getFragmentHeaderLength()
        {
                return m_headerLength;
        }

        long getObjectLength()
        {
                if(!m_lead)
                        throw new Error("Not Lead");
                // A lead that is also last stores no object length; the whole object is that
                // fragment's data.
                if(!m_last)
                        return BitUtil.getLong(m_buffer, m_offset+TOTAL_OBJECT_SIZE_OFFSET);
                else
                        return m_fragmentLength;
        }
        
        void setObjectLength(long objectLength)
        {
                if((!m_lead)||m_last)
                        throw new Error("setObjectLength can only be called on a lead of a multiple fragment object. ");
                BitUtil.putLong(m_buffer, m_offset+TOTAL_OBJECT_SIZE_OFFSET, objectLength);
      }
      
        long getNextFragmentDbkey()
        {
                // A last fragment's header has no next dbkey slot; for a last-only fragment this
                // offset would fall inside its data.
                if(m_last)
                        throw new Error("Last fragment");
                return BitUtil.getLong(m_buffer,m_offset+NEXT_FRAGMENT_OFFSET);
        }

        void setNextFragmentDbkey(long dbkey)
        {
                if(m_last)
                        throw new Error("Last fragment");
                BitUtil.putLong(m_buffer, m_offset+NEXT_FRAGMENT_OFFSET, dbkey);
        }

        int getClassType()
        {
                if(!m_lead)
                        throw new Error("Not lead fragment");
                return BitUtil.getInt(m_buffer, m_offset+CLASS_TYPE_OFFSET);
        }

        void updateData(byte[] src, int offset )
        {
                try
                {
                        // Copies exactly the cached data length, so src must hold that many bytes
                        // after offset; on overflow the positions are printed and the same
                        // exception is rethrown.
                        System.arraycopy(src, offset, m_buffer, m_offset+m_headerLength, m_fragmentLength);
                }
                catch(ArrayIndexOutOfBoundsException ae)
                {
                        System.out.println("ArrayIndexOutOfBoundsException at storage.impl.ObjectFragment: src.length "+src.length+" offset "+offset+" m_buffer.length "+m_buffer.length+" m_offset "+m_offset+" m_headerLength "+m_headerLength+" m_fragmentLength "+m_fragmentLength);
                        throw ae;
                }
        }

        int getData(byte[] dest, int destOffset )
        {
                // The count is Storage.MIN over the space left in dest and the data length; a
                // count of zero or less skips the copy and is still returned unchanged.
                int length = Storage.MIN((dest.length-destOffset), m_fragmentLength);
                if(length>0)
                      System.arraycopy(m_buffer, m_offset+m_headerLength, dest, destOffset, length); 
                return length;
        }
}
