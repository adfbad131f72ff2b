/*
 * A note tied to one slot of a page, besides its page number.
 */
package com.bradetec.storage.impl;

interface IObjectsBufferNote extends INote
{
  public byte getSlotNum();
}
