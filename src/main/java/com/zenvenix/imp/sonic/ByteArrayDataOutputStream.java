/*
 * Writes primitive values through DataOutputStream into an in-memory buffer whose backing array
 * can be read directly, and which can be emptied for reuse.
 */
package com.zenvenix.imp.sonic;

import java.io.DataOutputStream;

public class ByteArrayDataOutputStream extends DataOutputStream
{
static class ByteArrayOutputStream extends java.io.ByteArrayOutputStream
    {
    ByteArrayOutputStream (int initialSize) { super (initialSize); }
    final byte[] getBytes () { return buf; }
    }

private ByteArrayOutputStream byteStream;

public ByteArrayDataOutputStream (int initialSize)
    {
    super (new ByteArrayOutputStream (initialSize));
    byteStream = (ByteArrayOutputStream) out;
    }
    
public void reset()
    {
    byteStream.reset ();
    // Clears the inherited count of written bytes as well, so size() restarts from zero along with
    // the buffer.
    written = 0;
    }

/**
 * Returns the live buffer, which may be longer than size(); only its first size() bytes hold
 * written data.
 */
public byte[] getBytes () { return byteStream.getBytes (); }
}
