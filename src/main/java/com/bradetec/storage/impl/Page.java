/*
 * Base type for fixed-size pages: each instance owns a PAGE_LENGTH-byte buffer whose byte 0 holds
 * a magic number checked by validateNotCorrupt and whose byte 1 holds the page type. A page starts
 * free and unnumbered; setPageNum assigns both the number and the Long key that getPageKey
 * returns, and pages sort by that number.
 */
package com.bradetec.storage.impl;

import com.bradetec.storage.IPageTypes;

import java.io.IOException;

/**
 * Base class for indexes, header-pages and blob-pages.
 */
abstract class Page implements Comparable
{
  static final int PAGE_LENGTH;
  static
  {
          // Read once at class load from the _PSEPageSize system property, defaulting to 8192; a
          // non-numeric value makes the parse throw, and class initialization fails.
          PAGE_LENGTH = new Integer(System.getProperty("_PSEPageSize", "" + (8*1024))).intValue();
  }
        static final byte MAGIC_NUMBER = (byte)0x25;
        static final byte NO_CHAIN = (byte)0xFF;
        static final byte NO_TYPE_PAGE = (byte)0xFF;
        static final byte INDEX_PAGE   = (byte)0;
        static final byte BLOBS_PAGE   = (byte)1;
        static final byte HEADERS_PAGE = (byte)2;
        static final byte FREE_PAGE    = (byte)3;
        static final byte MASTER_PAGE    = (byte)4;

        private static final short MAGIC_NUMBER_OFFSET = 0;
        private static final short PAGE_TYPE_OFFSET    = 1;

        static final long UNKNOWN_PAGE_NUM=-1;

        protected byte[]   m_buffer;
        protected long     m_pageNum;
        private Long      m_pageKey;

        Page()
        {
                m_buffer = new byte[PAGE_LENGTH];
                initValues();
        }
        
        /**
         * Any code other than the three handled IPageTypes values throws an Error rather than
         * falling back to a type.
         */
        static byte mapPageType(byte pageType)
        {
                // maps the encoded type codes 100..102 to the index, blob and header page types
                switch(pageType)
                {
                        case IPageTypes.INDEX_PAGE:
                                return INDEX_PAGE;
                        case IPageTypes.IMMUTABLE_PAGE:
                                return BLOBS_PAGE;
                        case IPageTypes.HEADERS_PAGE:
                                return HEADERS_PAGE;
                        default:
                                throw new Error("Unknown page type");
                }
        }

        /**
         * Run from the constructor and callable again to reset a page: the number goes back to
         * UNKNOWN_PAGE_NUM and the type to FREE_PAGE.
         */
        void initValues()
        {
                m_buffer[MAGIC_NUMBER_OFFSET] = Page.MAGIC_NUMBER;
                setPageType(Page.FREE_PAGE);
                m_pageKey = null;
                // The key stays null until setPageNum is called.
                m_pageNum = UNKNOWN_PAGE_NUM;
        }

        /**
         * Only the magic byte is checked, so a page with a valid first byte passes whatever the
         * rest of the buffer holds.
         */
        void validateNotCorrupt() throws IOException
        {
                if(m_buffer[MAGIC_NUMBER_OFFSET] != Page.MAGIC_NUMBER )
                  throw new CorruptPageException(
                                "Page "
                                + m_pageNum
                                + " is corrupt."
                            );
        }

        /**
         * Casts without checking, so comparing with a non-Page throws ClassCastException; pages
         * with equal numbers compare as 0.
         */
        public int compareTo(Object o)
        {
                if(m_pageNum < ((Page)o).m_pageNum)
                  return -1;
                else if(m_pageNum > ((Page)o).m_pageNum)
                  return 1;
                else
                  return 0;
        }

        byte[] getBuffer()
        {
                return m_buffer;
        }

        long getPageNum()
        {
                return m_pageNum;
        }

        void setPageNum(long pageNum)
        {
                m_pageNum = pageNum;
                // The boxed key is built once here, so repeated getPageKey calls return the same
                // object.
                m_pageKey = new Long(pageNum);
        }

        Long getPageKey()
        {
                return m_pageKey;
        }

        byte getPageType(  )
        {
                return m_buffer[PAGE_TYPE_OFFSET];
        }

        void setPageType( byte type )
        {
                m_buffer[PAGE_TYPE_OFFSET] = type;
        }
}
