/*
 * Contract for log notes: callers treat writeNote's result as the serialized byte count.
 */
package com.bradetec.storage.impl;

import java.io.IOException;

interface INote
{
  public int writeNote(INoteWriter noteWriter) throws IOException;
  public void initNote(byte[] buffer, int offset);
  public long getPageNum();
}
