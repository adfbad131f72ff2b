/*
 * Reverses the change that one log note records, as rollback needs.
 */
package com.bradetec.storage.impl;

import java.io.IOException;

interface IRollbackAble
{
  public void undo(INote note) throws IOException;
}
