package com.bradetec.storage.impl;

/**
 * Rebuilds notes from log bytes. Type numbers must match the byte each note writes first.
 */
final class NoteFactory
{
   
  
  /* 
   Note Bytes: 
   one byte of type, then the type-specific data of the note,
   then a size integer, which is the size of the note including the size integer.
   
   1 - Chain Anchor
   2 - Create
   3 - Delete Blob
   4 - Delete
   5 - Page Allocation
   6 - Page Chain Prev
   7 - Page Chain Next
   8 - Page Type
   9 - Recent Transaction
   10 - Replace (or Update)
   */
  
  final static byte LAST_TYPE_NUM = 10;
  
  /**
   * The offset points just past the type byte. Any type outside 1..LAST_TYPE_NUM throws Error;
   * LogRecoveryUtility relies on that range to find the end of data.
   */
  static INote createNote(byte type, byte[] buffer, int offset)
  {
    INote note;
  
    switch (type)
    {
      case ChainAnchorNote.NOTE_TYPE:
          note = new ChainAnchorNote();
          break;
  
      case CreateNote.NOTE_TYPE:
          note = new CreateNote();
          break;
  
      case DeleteBlobNote.NOTE_TYPE:
          note = new DeleteBlobNote();
          break;
          
      case DeleteNote.NOTE_TYPE:
          note = new DeleteNote();
          break;
          
      case PageAllocationNote.NOTE_TYPE:
          note = new PageAllocationNote();
          break;
          
      case PageChainNextNote.NOTE_TYPE:
          note = new PageChainNextNote();
          break;
          
      case PageChainPrevNote.NOTE_TYPE:
          note = new PageChainPrevNote();
          break;
                  
      case PageTypeNote.NOTE_TYPE:
          note = new PageTypeNote();
          break;
  
      case RecentTransactionNote.NOTE_TYPE:
          note = new RecentTransactionNote();
          break;
  
      case ReplaceNote.NOTE_TYPE:
          note = new ReplaceNote();
          break;
      
      default:
          throw new Error("Unknown type " + type);
    }

    note.initNote(buffer, offset);
    return note;
  }
  
}
