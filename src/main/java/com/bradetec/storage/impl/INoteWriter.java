/*
 * Byte sink that notes serialize into, such as Logger's paged buffer.
 */
package com.bradetec.storage.impl;

import java.io.IOException;

interface INoteWriter
{
  public void write(byte[] buffer, int offset, int length) throws IOException;
  public void write(byte b) throws IOException;
}
