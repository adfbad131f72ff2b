package com.zenvenix.util;

import com.zenvenix.imp.ObjectAccess;
import com.zenvenix.imp.ObjectManager;
import com.zenvenix.imp.ReferenceType;

/**
 * Encodes index keys as byte arrays that sort, compared as unsigned bytes, in the order of the
 * values: numbers big-endian with the sign bit flipped, floating point numbers by the IEEE sign
 * rule, strings as ObjectAccess.encodeString writes them. Decoders accept keys padded with
 * zero bytes.
 *
 * <p>Key type codes: 1 boolean, 2 char, 3 int (and byte, short), 4 float, 5 long, 6 double,
 * 7 String, 8 byte[]; 100 plus the enumerated value of a reference type for persistent objects.
 */
public final class MapKeys
{
    private static final int REFERENCE_KEY_TYPE_BASE = 100;

    private MapKeys() { }

    /**
     * The key type code for values of keyClass.
     */
    public static int keyType(Class keyClass, ObjectManager om)
    {
        if (keyClass == boolean.class || keyClass == Boolean.class)
            return 1;
        if (keyClass == char.class || keyClass == Character.class)
            return 2;
        if (keyClass == int.class || keyClass == Integer.class || keyClass == short.class
            || keyClass == Short.class || keyClass == byte.class || keyClass == Byte.class)
            return 3;
        if (keyClass == float.class || keyClass == Float.class)
            return 4;
        if (keyClass == long.class || keyClass == Long.class)
            return 5;
        if (keyClass == double.class || keyClass == Double.class)
            return 6;
        if (keyClass == String.class)
            return 7;
        if (keyClass == byte[].class)
            return 8;
        return REFERENCE_KEY_TYPE_BASE + ReferenceType.REF_8BYTE_LOCAL.getEnumeratedValue();
    }

    /**
     * The size of a key; for String and byte[] keys, which vary, the size of the fixed part.
     */
    public static int keySize(int keyType)
    {
        if (isReferenceType(keyType))
            return getReferenceType(keyType).size();
        return (keyType == 5 || keyType == 6 || keyType >= 7) ? 8 : 4;
    }

    public static boolean fixedSizeKeys(int keyType)
    {
        return keyType != 7 && keyType != 8;
    }

    public static boolean isReferenceType(int keyType)
    {
        return keyType > REFERENCE_KEY_TYPE_BASE;
    }

    public static ReferenceType getReferenceType(int keyType)
    {
        return ReferenceType.getReferenceType(keyType - REFERENCE_KEY_TYPE_BASE);
    }

    private static byte[] buffer(byte[] buf, int length)
    {
        return (buf != null && buf.length == length) ? buf : new byte[length];
    }

    public static byte[] intToByteArray(int v, byte[] buf)
    {
        buf = buffer(buf, 4);
        ObjectAccess.encodeInt(buf, 0, v ^ Integer.MIN_VALUE);
        return buf;
    }

    public static byte[] longToByteArray(long v, byte[] buf)
    {
        buf = buffer(buf, 8);
        ObjectAccess.encodeLong(buf, 0, v ^ Long.MIN_VALUE);
        return buf;
    }

    public static byte[] floatToByteArray(float v, byte[] buf)
    {
        int bits = Float.floatToIntBits(v);
        return intToByteArray(bits < 0 ? ~bits ^ Integer.MIN_VALUE : bits, buf);
    }

    public static byte[] doubleToByteArray(double v, byte[] buf)
    {
        long bits = Double.doubleToLongBits(v);
        return longToByteArray(bits < 0 ? ~bits ^ Long.MIN_VALUE : bits, buf);
    }

    /**
     * The first len chars; a null String (chars null) is the empty key.
     */
    public static byte[] stringToByteArray(char[] chars, int len, byte[] buf)
    {
        if (chars == null)
            return buffer(buf, 0);
        buf = buffer(buf, ObjectAccess.UTF8Length(chars, len));
        ObjectAccess.encodeString(buf, 0, chars, len);
        return buf;
    }

    /**
     * The bytes as a big-endian number of size bytes, missing bytes taken as zero.
     */
    private static long unsigned(byte[] bytes, int size)
    {
        long v = 0;
        for (int i = 0; i < size; i++)
            v = (v << 8) | (i < bytes.length ? bytes[i] & 0xFF : 0);
        return v;
    }

    public static int byteArrayToInt(byte[] bytes)
    {
        return (int)unsigned(bytes, 4) ^ Integer.MIN_VALUE;
    }

    public static long byteArrayToLong(byte[] bytes)
    {
        return unsigned(bytes, 8) ^ Long.MIN_VALUE;
    }

    public static float byteArrayToFloat(byte[] bytes)
    {
        int bits = byteArrayToInt(bytes);
        return Float.intBitsToFloat(bits < 0 ? ~(bits ^ Integer.MIN_VALUE) : bits);
    }

    public static double byteArrayToDouble(byte[] bytes)
    {
        long bits = byteArrayToLong(bytes);
        return Double.longBitsToDouble(bits < 0 ? ~(bits ^ Long.MIN_VALUE) : bits);
    }

    /**
     * Decodes a key written by stringToByteArray; trailing zero bytes are padding.
     */
    public static String byteArrayToString(byte[] bytes, char[] scratch)
    {
        int length = bytes.length;
        while (length > 0 && bytes[length - 1] == 0)
            length--;
        return ObjectAccess.decodeString(bytes, 0, length, scratch);
    }
}
