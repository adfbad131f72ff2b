/*
 * Packs object references into 13-byte slots and reads them back. Bytes 0-4 tell apart three
 * shapes: a null ref with bytes 0-3 all 0xFF, an immediate value or string carried inside the
 * slot, or a persistent ref holding a 64-bit location, a 24-bit type code and a 16-bit array
 * count. Readers test isNull and isImmediateObject or isImmediateString before calling the
 * matching decode method; writers call encodeNull, an encodeImm method or encodeObjRef. Array
 * counts too large for 16 bits are resolved through the ObjectTable, so setObjectTable must run
 * before such a count is decoded.
 */
package com.zenvenix.imp.sonic;

import com.zenvenix.FatalInternalException;
import com.zenvenix.imp.ObjectAccess;
import com.zenvenix.imp.ObjectReference;
import com.zenvenix.imp.ReferenceType;

public final class ObjectAccess8ByteObjRefFormat extends ObjectAccess
{
  /* ---------------------------------------------------------------------*/
  /* OOP Layout for Ordinary Objects and Arrays References                 */
  /* ---------------------------------------------------------------------*/

  /*
   *      bytes 0-2 and 8-12: location (OID)
   *      bytes 3-5:          type code
   *      bytes 6-7:          # of array elements for array instances
   *
   *      Immediate strings keep their characters in bytes 5-7 and 0-4,
   *      with the high bit of byte 4 flagging the immediate string.
   */

  public long decodeObjRefLocation(byte[] buffer, int base)
  {
    return getLong(buffer, base + OIDOffset);
  }

  public int decodeObjRefDatabaseId(byte[] buffer, int base)
  {
    // A ref carries no database id: the answer is the server's current database, whatever the
    // buffer holds.
    return sv.currentDatabase.getDatabaseId();
  }

  public int decodeObjRefSegmentId(byte[] buffer, int base)
  {
    // The buffer is ignored here and in decodeObjRefClusterId: the segment is always 0 and the
    // cluster always Cluster.THE_CLUSTER_ID.
    return 0;
  }

  public int decodeObjRefClusterId(byte[] buffer, int base)
  {
    return Cluster.THE_CLUSTER_ID;
  }

  public int decodeObjRefTypeCode(byte[] buffer, int base)
  {
    // An immediate ref keeps its type code in the low 8 bits of byte 3, the last byte of the int
    // tag written by the encodeImm methods. A persistent ref keeps a 24-bit code in bytes 3-5.
    return isImmediateObject(buffer, base) ? decodeByte(buffer, base
        + immTypeCodeOffset) & immTypeCodeMask
        : decode3ByteInt(buffer, base + typeCodeOffset)
            & typeCodeMask;
  }

  public int decodeObjRefArrayElementCount(byte[] buffer, int base)
  {
    // Handle -ve values for short.
    int result = (decodeShort(buffer, base + countOffset) >>> countShift) & countMask;

    // 65535 is the sentinel that encodeObjRef writes for counts of 65535 or more. A stored 0xFFFF
    // first decodes as -1 and is masked to 65535. For an array of 70000 elements, the true count
    // is then fetched from the object table by location and type code.
    if (result == countMax)
      result = objectTable.getArrayElementCount(decodeObjRefLocation(buffer,base),decodeObjRefTypeCode(buffer,base));
    
    return result;
  }

  public boolean isNull(byte[] buffer, int base)
  {
    // The AND of the four bytes is -1 only when each byte is 0xFF, the pattern encodeNull writes;
    // bytes 4-12 are not examined.
    return (buffer[base] & buffer[base + 1] & buffer[base + 2] & buffer[base + 3]) == -1;
  }

  static boolean isObject(int typeCode)
  {
    // 0x00FFFFFF is the largest value the 24-bit type code field can hold, and it is the one code
    // reported as not an object.
    return typeCode != 0x00FFFFFF;
  }

  public boolean isImmediateObject(byte[] buffer, int base)
  {
    // A set high bit in byte 4 marks an immediate string. Without it, an immediate value needs
    // bytes 0-2 all 0xFF and byte 3 not 0xFF, which separates it from a null ref, where byte 3 is
    // also 0xFF.
    if ((buffer[base + immStringFlagOffset] & immStringFlagMask) != 0)
      return true;
    else
      return ((buffer[base] & buffer[base + 1]) == -1 && buffer[base + 2] == -1 && buffer[base + 3] != -1);
  }

  public boolean isImmediateString(byte[] buffer, int base)
  {
    // This needs both the flag bit and bytes 0-2 not all 0xFF. encodeImmStringRef provides the
    // second: stored characters never exceed 0xFE, a 3-character string puts its 0 terminator in
    // byte 0, and shorter strings get byte 0 cleared.
    return ((buffer[base] & buffer[base + 1] & buffer[base + 2]) != -1 && (buffer[base + immStringFlagOffset] & immStringFlagMask) != 0);
  }

  public byte decodeImmByteRef(byte[] buffer, int base)
  {
    return decodeByte(buffer, base + immRefByteOffset);
  }

  public char decodeImmCharRef(byte[] buffer, int base)
  {
    return decodeChar(buffer, base + immRefCharOffset);
  }

  public short decodeImmShortRef(byte[] buffer, int base)
  {
    return decodeShort(buffer, base + immRefShortOffset);
  }

  public int decodeImmIntegerRef(byte[] buffer, int base)
  {
    return decodeInt(buffer, base + immRefIntOffset);
  }

  public long decodeImmLongRef(byte[] buffer, int base)
  {
    //
    // NOTE: This can never happen for this flavor.
    // 
    if (buffer != null)
      throw new FatalInternalException("Long immediate values are impossible.");
    else
      return 0; // For the compiler's benefit.
  }

  public float decodeImmFloatRef(byte[] buffer, int base)
  {
    return decodeFloat(buffer, base + immRefFloatOffset);
  }

  public double decodeImmDoubleRef(byte[] buffer, int base)
  {
    //
    // NOTE: This can never happen for this flavor.
    // 
    if (buffer != null)
      throw new FatalInternalException("Double immediate values are impossible.");
    else
      return 0; // For the compiler's benefit.
  }

  public boolean decodeImmBooleanRef(byte[] buffer, int base)
  {
    return decodeBoolean(buffer, base + immRefBooleanOffset);
  }

  protected boolean isImmRefEncodable(int typeCode)
  {
    // Only type codes 1-6 and 11-13 are accepted for immediate packing; any other code needs a
    // persistent ref.
    return (typeCode >= 1 && typeCode <= 6)
        || (typeCode >= 11 && typeCode <= 13);
  }

  protected boolean isImmRefEncodable(String s)
  {
    // Cases fall through from the string's length down to 1, so a 3-character string is tested at
    // indexes 2, 1 and 0. Each character is stored as char+1 in one byte, and the limit keeps that
    // byte at 0xFE or below. It therefore never wraps to the 0 terminator or becomes 0xFF. An
    // empty string is accepted; anything longer than 8 is refused.
    switch (s.length())
    {
      case 0:
        break;
      case 8:
        // Character 7 lands in byte 4, whose high bit is the immediate-string flag, so char+1 must
        // stay below 0x80.
        if (s.charAt(7) >= 127)
          return false;
      case 7:
        if (s.charAt(6) >= 254)
          return false;
      case 6:
        if (s.charAt(5) >= 254)
          return false;
      case 5:
        if (s.charAt(4) >= 254)
          return false;
      case 4:
        if (s.charAt(3) >= 254)
          return false;
      case 3:
        if (s.charAt(2) >= 254)
          return false;
      case 2:
        if (s.charAt(1) >= 254)
          return false;
      case 1:
        if (s.charAt(0) >= 254)
          return false;
        break;
      default:
        return false;

    }
    return true;
  }

  // The first four bytes of an immediate ref hold its tag.

  public void encodeImmByteRef(byte[] buffer, int base, byte x)
  {
    // The tag goes first, then the payload in the bytes after it. A reader later finds the tag's
    // last byte in byte 3 as the type code.
    encodeInt(buffer, base, -254);
    encodeByte(buffer, base + immRefByteOffset, x);
  }

  public void encodeImmCharRef(byte[] buffer, int base, char x)
  {
    encodeInt(buffer, base, -244);
    encodeChar(buffer, base + immRefCharOffset, x);
  }

  public void encodeImmShortRef(byte[] buffer, int base, short x)
  {
    encodeInt(buffer, base, -252);
    encodeShort(buffer, base + immRefShortOffset, x);
  }

  public void encodeImmIntegerRef(byte[] buffer, int base, int x)
  {
    encodeInt(buffer, base, -250);
    encodeInt(buffer, base + immRefIntOffset, x);
  }

  public void encodeImmLongRef(byte[] buffer, int base, long x)
  {
    throw new FatalInternalException(
        "Immediate OOP encoding of a long cannot be supported.");
  }

  public void encodeImmFloatRef(byte[] buffer, int base, float x)
  {
    encodeInt(buffer, base, -243);
    encodeFloat(buffer, base + immRefFloatOffset, x);
  }

  public void encodeImmDoubleRef(byte[] buffer, int base, double x)
  {
    throw new FatalInternalException(
        "Immediate OOP encoding of a long cannot be supported.");
  }

  public void encodeImmBooleanRef(byte[] buffer, int base, boolean x)
  {
    encodeInt(buffer, base, -245);
    encodeBoolean(buffer, base + immRefBooleanOffset, x);
  }

  public String decodeImmStringRef(byte[] buffer, int base)
  {
    if (!isImmediateString(buffer, base))
    {
      throw new FatalInternalException("Not an immediate string Ref");
    }
    int bufferIndex;
    int offset;
    byte c;

    // Characters start at byte 5 and wrap around to byte 0 after byte 7.
    for (bufferIndex = 0, offset = 5; bufferIndex < MAX_IMM_STRING_LENGTH; offset++)
    {
      // Offsets run 5, 6, 7, 0, 1, 2, 3, 4, the same order encodeImmStringRef writes. At most
      // eight characters are read, so an 8-character string needs no terminator.
      if (offset == 8)
        offset = 0;
      c = buffer[base + offset];
      // Byte 4 carries the flag bit, which is stripped before the byte is read as a character.
      if (offset == immStringFlagOffset)
        c &= ~immStringFlagMask;
      if (c == 0)
        break;

      // Undoes the +1 added on encoding: a stored 0x62 yields 'a'. Characters collect in the
      // instance's stringBuffer and are copied into a new String at the end.
      stringBuffer[bufferIndex++] = (char) (0xFF & (c - 1));
    }
    return new String(stringBuffer, 0, bufferIndex);
  }

  public void encodeImmStringRef(byte[] buffer, int base,
      String str)
  {
    // For "ab", 'a'+1 goes to byte 5, 'b'+1 to byte 6 and the 0 terminator to byte 7; the flag is
    // then set in byte 4 and byte 0 cleared. Length and character range are not checked here,
    // since isImmRefEncodable holds those rules.
    int stringLength = str.length();
    int bufferIndex = 0;
    int offset = 5;
    // Characters start at byte 5 and wrap around to byte 0 after byte 7.
    while (bufferIndex < stringLength)
    {
      if (offset == 8)
        offset = 0;
      // The char is cut to its low byte before 1 is added, so it round-trips only for the values
      // isImmRefEncodable accepts.
      encodeByte(buffer, base + offset, (byte) ((byte) str.charAt(bufferIndex) + 1));
      bufferIndex++;
      offset++;
    }
    // An 8-character string fills every slot through byte 4, so a terminator is written only for
    // shorter strings.
    if (stringLength < MAX_IMM_STRING_LENGTH)
    {
      if (offset == 8)
        offset = 0;
      encodeByte(buffer, base + offset, (byte) 0);
    }
    // Flag this Ref as an Immediate String Ref.
    buffer[base + immStringFlagOffset] |= immStringFlagMask;

    if (stringLength < 3)
    {
      // Short strings leave the leading bytes untouched; clear one so the ref cannot read as null.
      encodeByte(buffer, base, (byte) 0);
    }
  }

  public void encodeObjRef(byte[] buffer, int base, ObjectReference ref)
  {
    // Location goes to bytes 0-2 and 8-12, the type code to bytes 3-5 and the count to bytes 6-7,
    // so the three fields do not overlap.
    putLong(buffer, base + OIDOffset, ref.getLocation());

    encode3ByteInt(buffer, base + typeCodeOffset, ref.getAFTypeCode());

    int count = ref.getArrayElementCount();
    // Counts of 65535 and above are stored as the 65535 sentinel, which
    // decodeObjRefArrayElementCount resolves through the object table.
    if (count > countMax)
      count = countMax;

    encodeShort(buffer, base + countOffset, (short) count);
  }

  public void encodeNull(byte[] buffer, int base)
  {
    // Only bytes 0-3 are set, and isNull looks at no others.
    buffer[base++] = (byte) 0xFF;
    buffer[base++] = (byte) 0xFF;
    buffer[base++] = (byte) 0xFF;
    buffer[base] = (byte) 0xFF;
  }

  private static final int OIDOffset    = 0;
  private static final int OIDOffset2   = OIDOffset + 8;
  private static final int OIDMask      = 0x00ffffff;
  private static final int OIDShift     = 8;

  private static final int typeCodeOffset = 3;
  private static final int typeCodeMask = 0x00ffffff;
  private static final int typeCodeShift = 8;

  private static final int immStringFlagOffset = 4;
  private static final int immStringFlagMask = 0x00000080;

  private static final int immTypeCodeOffset = 3;
  private static final int immTypeCodeMask = 0x000000ff;

  private static final int countOffset = 6;
  private static final int countMask = 0xFFFF;
  private static final int countShift = 0;
  private static final int countMax = 0xFFFF;

  private static final int immValueOffset = 4;

  // Memory layout info for Persistent Refs.
  private static final byte proReferenceSize = 13;

  // Memory layout info for Immediate Refs.
  private static final int immValueWidth = 4;

  /**
   * Immediate payloads sit after the 4-byte tag and end at byte 7: byte and boolean in byte 7,
   * char and short in bytes 6-7, int and float in bytes 4-7.
   */
  private static final int immRefByteOffset = 7;

  private static final int immRefShortOffset = 6;

  private static final int immRefCharOffset = 6;

  private static final int immRefIntOffset = 4;

  private static final int immRefLongOffset = 0; // CANNOT BE SUPPORTED.

  private static final int immRefFloatOffset = 4;

  private static final int immRefDoubleOffset = 0; // CANNOT BE SUPPORTED.

  private static final int immRefBooleanOffset = 7;


  /**
   * Eight characters fit: three in bytes 5-7 and five in bytes 0-4.
   */
  private static final int MAX_IMM_STRING_LENGTH = 8;
  /**
   * Scratch space for decodeImmStringRef, shared by every call on this instance.
   */
  final char[] stringBuffer = new char[MAX_IMM_STRING_LENGTH];

  Server sv;
  byte[] typeSizes;
  /**
   * Set through setObjectTable and consulted only for array counts stored as the 65535 sentinel.
   */
  ObjectTable objectTable;
  
  ObjectAccess8ByteObjRefFormat(Server sv)
  {
    super(sv,true);
    this.sv = sv;

    // A reference is 13 bytes: bytes 0-7 as laid out above plus the five low location bytes at
    // 8-12.
    referenceSize = proReferenceSize;

    // The table has 111 entries. Six take the 13-byte reference size, indexes 75-78 take the sizes
    // of ReferenceType 1-4, eight more take 1, 2, 4 or 8, and every other index stays 0.
    typeSizes = new byte[111];
    typeSizes[83] = referenceSize;
    typeSizes[84] = referenceSize;
    typeSizes[79] = referenceSize;
    typeSizes[80] = referenceSize;
    typeSizes[87] = referenceSize;
    typeSizes[91] = referenceSize;
    for (int i=1; i <= 4;i++) {
      ReferenceType refType = ReferenceType.getReferenceType(i);
      typeSizes[i+74] = (byte)refType.size();
    }
    typeSizes[98] = 1;
    typeSizes[100] = 2;
    typeSizes[102] = 4;
    typeSizes[104] = 8;
    typeSizes[107] = 1;
    typeSizes[108] = 2;
    typeSizes[109] = 4;
    typeSizes[110] = 8;
  }

  public void setObjectTable(ObjectTable objectTable) {
    this.objectTable = objectTable;
  }

  // The location is spread over bytes 0-2 (most significant) and 8-12.
  private static long getLong(byte[] buf, int pos)
  {
    // Bytes 0-2 give bits 63-40 and bytes 8-12 give bits 39-0. Location 0x0102030405060708 is
    // stored as 01 02 03 in bytes 0-2 and 04 05 06 07 08 in bytes 8-12. Masking with 0xFF stops a
    // negative byte from sign-extending into higher bits.
    return
        ((buf[pos+OIDOffset2+4] & 0xFFL) << 0) +
        ((buf[pos+OIDOffset2+3] & 0xFFL) << 8) +
        ((buf[pos+OIDOffset2+2] & 0xFFL) << 16) +
        ((buf[pos+OIDOffset2+1] & 0xFFL) << 24) +
        ((buf[pos+OIDOffset2] & 0xFFL) << 32) +
        ((buf[pos+OIDOffset+2] & 0xFFL) << 40) +
        ((buf[pos+OIDOffset+1] & 0xFFL) << 48) +
        ((buf[pos+OIDOffset+0] & 0xFFL) << 56);

  }

  private static void putLong(byte[] buf, int pos, long value)
  {
    // This is the inverse of getLong: each unsigned shift brings the wanted eight bits to the
    // bottom before the byte cast drops the rest.
    buf[pos+OIDOffset2+4] = (byte)(value >>> 0);
    buf[pos+OIDOffset2+3] = (byte)(value >>> 8);
    buf[pos+OIDOffset2+2] = (byte)(value >>> 16);
    buf[pos+OIDOffset2+1] = (byte)(value >>> 24);
    buf[pos+OIDOffset2+0] = (byte)(value >>> 32);
    buf[pos+OIDOffset+2] = (byte)(value >>> 40);
    buf[pos+OIDOffset+1] = (byte)(value >>> 48);
    buf[pos+OIDOffset+0] = (byte)(value >>> 56);
  }

}
