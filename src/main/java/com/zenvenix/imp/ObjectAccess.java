/*
 * Converts the values in an object's stored bytes to and from Java values. Static helpers write
 * primitives most significant byte first and strings as one to three bytes per char, and
 * UTF8Length gives a string's encoded size ahead of encodeString. Array helpers lay elements end
 * to end at a fixed stride: the primitive width, or the reference size for reference arrays. The
 * instance methods apply them to the rep of a GenericObject, and the engine subclass supplies
 * every reference encoding through the abstract methods.
 */
package com.zenvenix.imp;

/**
 * Encodes and decodes the values held in an object's representation: primitive fields
 * (big-endian), strings (UTF-8), embedded arrays and references. The layout of a reference is
 * left to the subclass of the storage engine.
 */
public abstract class ObjectAccess
{
  /**
   * The size in bytes of an encoded reference.
   */
  public byte referenceSize;

  protected Server server;

  protected ObjectAccess(Server sv, boolean bigEndian)
  {
    server = sv;
  }

  /* ---------------------------------------------------------------------*/
  /* Primitive values, most significant byte first                        */
  /* ---------------------------------------------------------------------*/

  public static byte decodeByte(byte[] b, int i) { return b[i]; }

  public static char decodeChar(byte[] b, int i)
  {
    // The & 0xFF masks stop the sign of a byte from spreading: bytes 0x12, 0xAB give 0x12AB, but
    // an unmasked 0xAB would widen to 0xFFFFFFAB and set every high bit.
    return (char)(((b[i] & 0xFF) << 8) | (b[i + 1] & 0xFF));
  }

  public static short decodeShort(byte[] b, int i)
  {
    // The cast to short brings the sign back, so bytes 0xFF, 0xFE decode to -2.
    return (short)(((b[i] & 0xFF) << 8) | (b[i + 1] & 0xFF));
  }

  public static int decode3ByteInt(byte[] b, int i)
  {
    // No cast follows, so the result always lies from 0 to 0xFFFFFF.
    return ((b[i] & 0xFF) << 16) | ((b[i + 1] & 0xFF) << 8) | (b[i + 2] & 0xFF);
  }

  public static int decodeInt(byte[] b, int i)
  {
    return ((b[i] & 0xFF) << 24) | ((b[i + 1] & 0xFF) << 16) | ((b[i + 2] & 0xFF) << 8) | (b[i + 3] & 0xFF);
  }

  public static long decodeLong(byte[] b, int i)
  {
    // The low half is masked to 32 bits so a negative low int such as 0x80000000 does not
    // sign-extend over the high half built from the first four bytes.
    return ((long)decodeInt(b, i) << 32) | (decodeInt(b, i + 4) & 0xFFFFFFFFL);
  }

  public static float decodeFloat(byte[] b, int i) { return Float.intBitsToFloat(decodeInt(b, i)); }

  public static double decodeDouble(byte[] b, int i) { return Double.longBitsToDouble(decodeLong(b, i)); }

  public static boolean decodeBoolean(byte[] b, int i) { return b[i] != 0; }

  public static void encodeByte(byte[] b, int i, byte x) { b[i] = x; }

  public static void encodeChar(byte[] b, int i, char x)
  {
    // Casting to byte keeps only the low 8 bits, so the high byte goes first and the low byte
    // second.
    b[i] = (byte)(x >> 8);
    b[i + 1] = (byte)x;
  }

  public static void encodeShort(byte[] b, int i, short x)
  {
    b[i] = (byte)(x >> 8);
    b[i + 1] = (byte)x;
  }

  public static void encode3ByteInt(byte[] b, int i, int x)
  {
    // Bits above the 24th are dropped: 0x01234567 is written as 23 45 67.
    b[i] = (byte)(x >> 16);
    b[i + 1] = (byte)(x >> 8);
    b[i + 2] = (byte)x;
  }

  public static void encodeInt(byte[] b, int i, int x)
  {
    b[i] = (byte)(x >> 24);
    b[i + 1] = (byte)(x >> 16);
    b[i + 2] = (byte)(x >> 8);
    b[i + 3] = (byte)x;
  }

  public static void encodeLong(byte[] b, int i, long x)
  {
    // The high int goes at i and the low int at i + 4, the order decodeLong reads them back in.
    encodeInt(b, i, (int)(x >> 32));
    encodeInt(b, i + 4, (int)x);
  }

  public static void encodeFloat(byte[] b, int i, float x) { encodeInt(b, i, Float.floatToIntBits(x)); }

  public static void encodeDouble(byte[] b, int i, double x) { encodeLong(b, i, Double.doubleToLongBits(x)); }

  /**
   * Only 1 or 0 is written, but decodeBoolean reads any non-zero byte as true.
   */
  public static void encodeBoolean(byte[] b, int i, boolean x) { b[i] = (byte)(x ? 1 : 0); }

  /* ---------------------------------------------------------------------*/
  /* Strings: one to three bytes per char, as in UTF-8                    */
  /* ---------------------------------------------------------------------*/

  /**
   * The number of bytes that encodeString writes for the first nChars of chars.
   */
  public static int UTF8Length(char[] chars, int nChars)
  {
    int length = 0;
    for (int i = 0; i < nChars; i++)
    {
      char c = chars[i];
      // This size rule must match encodeString exactly, since callers size the buffer with it. For
      // example, "a", 0xE9 and 0x20AC take 1 + 2 + 3 = 6 bytes. Each surrogate char counts as 3
      // bytes, so a character outside the 16-bit range takes 6 bytes.
      length += (c < 0x80) ? 1 : (c < 0x800) ? 2 : 3;
    }
    return length;
  }

  public static void encodeString(byte[] b, int off, char[] chars, int nChars)
  {
    for (int i = 0; i < nChars; i++)
    {
      char c = chars[i];
      if (c < 0x80)
        b[off++] = (byte)c;
      else if (c < 0x800)
      {
        // For 0xE9 the lead byte is 0xC0 | 0x03 = 0xC3 and the next is 0x80 | 0x29 = 0xA9.
        b[off++] = (byte)(0xC0 | (c >> 6));
        b[off++] = (byte)(0x80 | (c & 0x3F));
      }
      else
      {
        // For 0x20AC the bytes are 0xE0 | 0x2 = 0xE2, 0x80 | 0x02 = 0x82 and 0x80 | 0x2C = 0xAC.
        b[off++] = (byte)(0xE0 | (c >> 12));
        b[off++] = (byte)(0x80 | ((c >> 6) & 0x3F));
        b[off++] = (byte)(0x80 | (c & 0x3F));
      }
    }
  }

  /**
   * Decodes nBytes bytes written by encodeString; scratch must hold at least nBytes chars.
   */
  public static String decodeString(byte[] b, int off, int nBytes, char[] scratch)
  {
    // Each char uses at least one byte, so n never passes nBytes, and scratch needs no more than
    // nBytes chars.
    int end = off + nBytes, n = 0;
    while (off < end)
    {
      int c = b[off++] & 0xFF;
      // The 0xE0 test must come before the 0xC0 test, since a three-byte lead would also pass the
      // second. Any byte below 0xC0 is taken as one char. For example, E2 82 AC gives (2 << 12) |
      // (2 << 6) | 0x2C = 0x20AC.
      if (c >= 0xE0)
      {
        c = ((c & 0x0F) << 12) | ((b[off] & 0x3F) << 6) | (b[off + 1] & 0x3F);
        off += 2;
      }
      else if (c >= 0xC0)
        c = ((c & 0x1F) << 6) | (b[off++] & 0x3F);
      scratch[n++] = (char)c;
    }
    return new String(scratch, 0, n);
  }

  /* ---------------------------------------------------------------------*/
  /* Arrays                                                               */
  /* ---------------------------------------------------------------------*/

  /**
   * The size in bytes of one element of an array type. A String is stored as a one-dimensional
   * array of its encoded bytes; the elements of every other array that is not a one-dimensional
   * primitive array are references.
   */
  public int arrayElementSize(int AFTypeCode)
  {
    // Dimensions are checked first, so a two-dimensional array of primitives still returns
    // referenceSize. Element code 15 gives 1. Any other element code falls to primitiveSize, and a
    // result of 0 there means a reference-sized slot.
    int element = Utilities.arrayElementTypeCode(AFTypeCode);
    if (Utilities.arrayDimensions(AFTypeCode) > 1)
      return referenceSize;
    if (element == 15)
      return 1;
    int size = primitiveSize(element);
    return size == 0 ? referenceSize : size;
  }

  /**
   * The size of a primitive of the given field type code, 0 for any other code.
   */
  static int primitiveSize(int typeCode)
  {
    // Codes pair by width: 1 and 8 take one byte, 2 and 3 take two, 4 and 6 take four, 5 and 7
    // take eight. The 0 for any other code is what makes arrayElementSize use referenceSize.
    switch (typeCode)
    {
      case 1: case 8: return 1;
      case 2: case 3: return 2;
      case 4: case 6: return 4;
      case 5: case 7: return 8;
      default: return 0;
    }
  }

  /**
   * Copies an embedded primitive array out of the representation of go.
   */
  public void decodeArrayContents(GenericObject go, int off, Object array)
  {
    // The length of array sets how many elements are read from go.rep, starting at off.
    decodeArray(go.rep, off, array);
  }

  public void encodeArrayContents(GenericObject go, int off, Object array)
  {
    encodeArray(go.rep, off, array);
  }

  /**
   * Fills a primitive array from the bytes at off.
   */
  public static void decodeArray(byte[] b, int off, Object array)
  {
    // Reads array.length elements at the element's width, so b must hold at least that many bytes
    // after off. An array not matched above reaches the double[] cast, which throws
    // ClassCastException for any other type.
    if (array instanceof byte[])
    {
      byte[] a = (byte[])array;
      // Bytes need no conversion, so one bulk copy replaces the loop.
      System.arraycopy(b, off, a, 0, a.length);
    }
    else if (array instanceof boolean[])
    {
      boolean[] a = (boolean[])array;
      // Each boolean takes one byte, so the stride is 1.
      for (int i = 0; i < a.length; i++) a[i] = decodeBoolean(b, off + i);
    }
    else if (array instanceof char[])
    {
      char[] a = (char[])array;
      for (int i = 0; i < a.length; i++) a[i] = decodeChar(b, off + 2 * i);
    }
    else if (array instanceof short[])
    {
      short[] a = (short[])array;
      for (int i = 0; i < a.length; i++) a[i] = decodeShort(b, off + 2 * i);
    }
    else if (array instanceof int[])
    {
      int[] a = (int[])array;
      for (int i = 0; i < a.length; i++) a[i] = decodeInt(b, off + 4 * i);
    }
    else if (array instanceof float[])
    {
      float[] a = (float[])array;
      for (int i = 0; i < a.length; i++) a[i] = decodeFloat(b, off + 4 * i);
    }
    else if (array instanceof long[])
    {
      long[] a = (long[])array;
      // Longs and doubles use a stride of 8, matching the eight bytes decodeLong reads.
      for (int i = 0; i < a.length; i++) a[i] = decodeLong(b, off + 8 * i);
    }
    else
    {
      double[] a = (double[])array;
      for (int i = 0; i < a.length; i++) a[i] = decodeDouble(b, off + 8 * i);
    }
  }

  /**
   * Writes a primitive array to the bytes at off.
   */
  public static void encodeArray(byte[] b, int off, Object array)
  {
    // The same type order and strides as decodeArray, so bytes written here read back into an
    // array of the same type and length.
    if (array instanceof byte[])
    {
      byte[] a = (byte[])array;
      System.arraycopy(a, 0, b, off, a.length);
    }
    else if (array instanceof boolean[])
    {
      boolean[] a = (boolean[])array;
      for (int i = 0; i < a.length; i++) encodeBoolean(b, off + i, a[i]);
    }
    else if (array instanceof char[])
    {
      char[] a = (char[])array;
      for (int i = 0; i < a.length; i++) encodeChar(b, off + 2 * i, a[i]);
    }
    else if (array instanceof short[])
    {
      short[] a = (short[])array;
      for (int i = 0; i < a.length; i++) encodeShort(b, off + 2 * i, a[i]);
    }
    else if (array instanceof int[])
    {
      int[] a = (int[])array;
      for (int i = 0; i < a.length; i++) encodeInt(b, off + 4 * i, a[i]);
    }
    else if (array instanceof float[])
    {
      float[] a = (float[])array;
      for (int i = 0; i < a.length; i++) encodeFloat(b, off + 4 * i, a[i]);
    }
    else if (array instanceof long[])
    {
      long[] a = (long[])array;
      for (int i = 0; i < a.length; i++) encodeLong(b, off + 8 * i, a[i]);
    }
    else
    {
      double[] a = (double[])array;
      for (int i = 0; i < a.length; i++) encodeDouble(b, off + 8 * i, a[i]);
    }
  }

  public void decodeReferenceArrayContents(GenericObject go, int off, Reference[] array, ReferenceType refType)
  {
    // The stride is refType.size(), not referenceSize. Each slot is decoded by refType, which is
    // given this access object for the engine's layout.
    for (int i = 0; i < array.length; i++)
      array[i] = refType.decode(go.rep, off + i * refType.size(), this);
  }

  public void encodeReferenceArrayContents(GenericObject go, int off, Reference[] array, ReferenceType refType)
  {
    // A slot for each element is written at the same stride that decodeReferenceArrayContents
    // reads.
    for (int i = 0; i < array.length; i++)
      refType.encode(go.rep, off + i * refType.size(), array[i], this);
  }

  /* ---------------------------------------------------------------------*/
  /* References, in the layout of the storage engine                      */
  /* ---------------------------------------------------------------------*/

  public abstract long decodeObjRefLocation(byte[] buffer, int base);
  /**
   * Each method below reads or writes one reference slot that starts at base in buffer. The bit
   * layout is left to the engine subclass.
   */
  public abstract int decodeObjRefDatabaseId(byte[] buffer, int base);
  public abstract int decodeObjRefSegmentId(byte[] buffer, int base);
  public abstract int decodeObjRefClusterId(byte[] buffer, int base);
  public abstract int decodeObjRefTypeCode(byte[] buffer, int base);
  public abstract int decodeObjRefArrayElementCount(byte[] buffer, int base);
  public abstract boolean isNull(byte[] buffer, int base);
  /**
   * An immediate reference holds its value in the slot itself and names no stored object. The
   * decodeImm methods below read that value.
   */
  public abstract boolean isImmediateObject(byte[] buffer, int base);
  public abstract boolean isImmediateString(byte[] buffer, int base);
  public abstract byte decodeImmByteRef(byte[] buffer, int base);
  public abstract char decodeImmCharRef(byte[] buffer, int base);
  public abstract short decodeImmShortRef(byte[] buffer, int base);
  public abstract int decodeImmIntegerRef(byte[] buffer, int base);
  public abstract long decodeImmLongRef(byte[] buffer, int base);
  public abstract float decodeImmFloatRef(byte[] buffer, int base);
  public abstract double decodeImmDoubleRef(byte[] buffer, int base);
  public abstract boolean decodeImmBooleanRef(byte[] buffer, int base);
  public abstract String decodeImmStringRef(byte[] buffer, int base);
  /**
   * These decide whether a value fits inside a reference slot; a string that does not fit must be
   * stored as its own object.
   */
  protected abstract boolean isImmRefEncodable(int typeCode);
  protected abstract boolean isImmRefEncodable(String s);
  public abstract void encodeImmByteRef(byte[] buffer, int base, byte x);
  public abstract void encodeImmCharRef(byte[] buffer, int base, char x);
  public abstract void encodeImmShortRef(byte[] buffer, int base, short x);
  public abstract void encodeImmIntegerRef(byte[] buffer, int base, int x);
  public abstract void encodeImmLongRef(byte[] buffer, int base, long x);
  public abstract void encodeImmFloatRef(byte[] buffer, int base, float x);
  public abstract void encodeImmDoubleRef(byte[] buffer, int base, double x);
  public abstract void encodeImmBooleanRef(byte[] buffer, int base, boolean x);
  public abstract void encodeImmStringRef(byte[] buffer, int base, String str);
  public abstract void encodeObjRef(byte[] buffer, int base, ObjectReference ref);
  /**
   * Writes the slot that isNull reports as true.
   */
  public abstract void encodeNull(byte[] buffer, int base);
}
