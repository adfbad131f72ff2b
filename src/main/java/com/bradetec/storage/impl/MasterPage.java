/*
 * Reads and writes the fields of the database's page 0 directly in the page buffer: the
 * transaction number and timestamp, the database timestamp, the storage version, and the first and
 * last page of each of seven page chains. init fills a fresh master page with the current time as
 * the database timestamp, transaction number 0 and empty chains. Each field is kept at a fixed
 * offset derived from the one before it, so inserting a field moves every later one.
 */
package com.bradetec.storage.impl;

import com.bradetec.storage.IStorage;

final class MasterPage extends Page
{
  static final long MASTER_PAGE_NUM = 0;

  /**
   * Anchor numbers 0 to 6 index both the first-page table and the last-page table: the free chain,
   * then the full and used chains for index, header and blob pages.
   */
  static final short NUM_CHAINS = 7;
  static final byte FREE_CHAIN_ANCHOR = 0;
  static final byte FULL_INDEX_CHAIN_ANCHOR = 1;
  static final byte USED_INDEX_CHAIN_ANCHOR = 2;
  static final byte FULL_HEADER_CHAIN_ANCHOR = 3;
  static final byte USED_HEADER_CHAIN_ANCHOR = 4;
  static final byte FULL_BLOB_CHAIN_ANCHOR = 5;
  static final byte USED_BLOB_CHAIN_ANCHOR = 6;

  private static final short RESERVED_BYTE_OFFSET = 2;

  /**
   * The offsets are 3 for the transaction number, 11 for the transaction timestamp, 19 for the
   * reserved 8 bytes, 27 for the database timestamp and 35 for the version.
   */
  private static final short TRANSACTION_NUM_OFFSET = RESERVED_BYTE_OFFSET + 1;

  private static final short TRANSACTION_TIMESTAMP_OFFSET = TRANSACTION_NUM_OFFSET + 8; 

  /* Reserved 8 bytes. */
  private static final short RESERVED_8BYTES_OFFSET = TRANSACTION_TIMESTAMP_OFFSET + 8;

  private static final short DB_TIMESTAMP_OFFSET = RESERVED_8BYTES_OFFSET + 8;

  private static final short VERSION_OFFSET = DB_TIMESTAMP_OFFSET + 8;

  /**
   * The seven 8-byte first-page slots start at 39.
   */
  private static final short CHAIN_ANCHORS_OFFSET = VERSION_OFFSET + 4;

  /**
   * The last-page slots follow the 56 bytes of first-page slots: 39 + 7*8 = 95, and they end at
   * 151.
   */
  private static final short CHAIN_LAST_OFFSET = CHAIN_ANCHORS_OFFSET + NUM_CHAINS * 8;
  
  void init()
  {
    setPageNum(MASTER_PAGE_NUM);
    setPageType(MASTER_PAGE);
    // A new database is stamped with the current wall-clock time in milliseconds.
    setDBTimestamp(System.currentTimeMillis());
    setTransactionNum(0);
    setTransTimestamp(0);
    setVersion(IStorage.STORAGE_VERSION);
    for (byte i = 0; i < NUM_CHAINS; i++)
    {
      // A page number of 0 marks an empty chain, since page 0 is this master page.
      setChainFirst(i, 0);
      setChainLast(i, 0);
    }
  }

  long getTransactionNum()
  {
    return BitUtil.getLong(m_buffer, TRANSACTION_NUM_OFFSET);
  }

  void setTransactionNum(long num)
  {
    BitUtil.putLong(m_buffer, TRANSACTION_NUM_OFFSET, num);
  }

  int getVersion()
  {
    return BitUtil.getInt(m_buffer, VERSION_OFFSET);
  }

  void setVersion(int version)
  {
    BitUtil.putInt(m_buffer, VERSION_OFFSET, version);
  }
  
  long getTransTimestamp()
  {
    return BitUtil.getLong(m_buffer, TRANSACTION_TIMESTAMP_OFFSET);
  }
  
  void setTransTimestamp(long timestamp)
  {
    BitUtil.putLong(m_buffer, TRANSACTION_TIMESTAMP_OFFSET, timestamp);
  }
  
  long getDBTimestamp()
  {
    return BitUtil.getLong(m_buffer, DB_TIMESTAMP_OFFSET);
  }
  
  void setDBTimestamp(long timestamp)
  {
    BitUtil.putLong(m_buffer, DB_TIMESTAMP_OFFSET, timestamp);
  }
  

  
  long getChainFirst(byte anchorNum)
  {
    return BitUtil.getLong(m_buffer, getAnchorOffset(anchorNum));
  }

  void setChainFirst(byte anchorNum, long pageNum)
  {
    BitUtil.putLong(m_buffer, getAnchorOffset(anchorNum), pageNum);
  }

  /**
   * Anchor 5 maps to 39 + 5*8 = 79; anchorNum is not checked, so it must stay between 0 and 6,
   * because 7 and above reach into the last-page slots.
   */
  private static short getAnchorOffset(byte anchorNum)
  {
    return (short)(CHAIN_ANCHORS_OFFSET + anchorNum * 8);
  }

  long getChainLast(byte anchorNum)
  {
    return BitUtil.getLong(m_buffer, getChainLastOffset(anchorNum));
  }

  void setChainLast(byte anchorNum, long pageNum)
  {
    BitUtil.putLong(m_buffer, getChainLastOffset(anchorNum), pageNum);
  }

  /**
   * Anchor 5 maps to 95 + 5*8 = 135.
   */
  private static short getChainLastOffset(byte anchorNum)
  {
    return (short)(CHAIN_LAST_OFFSET + anchorNum * 8);

  }

}
