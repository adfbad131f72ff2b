/*
 * Manages one page region of a byte array that holds up to 127 variable-length object fragments,
 * addressed by slot number, behind a header of flags, a transaction number, two 128-bit slot sets
 * and a table of per-slot offsets. The constructor computes absolute header positions, optionally
 * zeroes the header, then loads it into in-memory mirrors: the slot sets, the offset array and a
 * list of used slots sorted by offset. Each allocate, replace or delete writes to the buffer and
 * updates those mirrors together, and logged variants also write a note describing the prior state
 * to the logger. Fragments are kept packed back to back from the start of the object area, so
 * growing, shrinking or removing one shifts all later fragments. Blob pages defer removal by
 * marking slots pending delete until doReorg compacts them, and undo replays notes unlogged,
 * returning early when there is nothing left to undo.
 */
package com.bradetec.storage.impl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * This class handles the internal structure and manipulation of a page in the object store.
 *
 * Layout, starting at the offset start:
 * 1 byte - flags (bit 0 - needsReorg)
 * 8 bytes - transactionNum
 * 16 bytes - slots (bit set)
 * 16 bytes - slotsPendingDelete (bit set)
 * 254 bytes - object pointers (short, one per slot)
 * followed by the object fragments
 */
final class ObjectsBuffer {

    /**
     * Used only to build diagnostic text.
     */
    static private final String LINE_SEPARATOR = System.getProperty("line.separator");

    /**
     * Slot numbers 0 to 126 fit in a byte, 127 slots fit in the two longs of each slot bit set,
     * and the offset table holds 127 two-byte entries, 254 bytes.
     */
    private static final short NUM_SLOTS = 127;

    static private final boolean CHECK_INTEGRITY = false;
    static private final boolean DEBUG = false;

    static final private byte NEEDS_REORG_FLAG = 1; // 1st bit of ObjectsBuffer.flags

    /**
     * Header positions measured from offsetStart, each following the previous field; e.g. the
     * offset table at 41 plus 127 * 2 bytes puts the object area at 295.
     */
    private static final short FLAG_OFFSET = 0;
    private static final short TRANSACTION_NUM_OFFSET = 1;
    private static final short SLOTS_OFFSET = 9;
    private static final short SLOTS_PENDING_DELETE_OFFSET = 25;
    private static final short OBJECT_POINTERS_OFFSET = 41;
    private static final short OBJECTS_OFFSET = 295;

    /**
     * Shared page bytes; header and fragments are read and written in place at the positions
     * computed by calcOffsets.
     */
    private byte[] m_buffer;

    private short m_total_available; // total number of bytes available to read or write from m_buffer

    // the offset in m_buffer corresponding to the point of origin for the other offsets below...

    private short m_offset_start;

    /**
     * calcOffsets adds m_offset_start, so these fields hold indices that address m_buffer
     * directly.
     */
    private short m_flags_offset; // relative to point of origin
    private short m_transaction_num_offset; // relative to point of origin
    private short m_slots_offset; // relative to point of origin
    private short m_slots_pending_delete_offset; // relative to point of origin
    private short m_objects_pointers_offset; // relative to point of origin
    private short m_objects_offset; // relative to point of origin
    /**
     * When true, delete only marks the slot pending delete and leaves its bytes until doReorg;
     * when false, delete removes the fragment at once.
     */
    private boolean m_blobObjects;
 
    /**
     * Mirror of the header's transaction number; setTransactionNum updates both.
     */
    private long m_transactionNum;
    private long m_pageNum;

    private Logger m_logger;

    private BitSetUtil m_slots;
    private BitSetUtil m_slots_pending_delete;
    /**
     * Indexed by slot number; entries of cleared slots are 0.
     */
    private short[] m_objectOffsets;
    /**
     * Holds every slot whose bit is set, pending deletes included, so its size matches m_slots'
     * cardinality.
     */
    private ArrayList m_sortedOffsets; // list of ObjectOffset objects, sorted by offset

    /**
     * Sum of total fragment lengths (header plus data) of used slots that are not pending delete.
     */
    private short m_spaceUsed;

    /**
     * Note objects are reused: each logged operation reinitializes one with initNote before
     * writing it.
     */
    RecentTransactionNote m_transactionNote;
    DeleteNote m_deleteNote;
    DeleteBlobNote m_deleteBlobNote;
    CreateNote m_createNote;
    ReplaceNote m_replaceNote;

    void setBlobObjectsFlag(boolean blobObjects) {
    	m_blobObjects = blobObjects;
    }
    
    /**
     * Must run before any header access, which is why the constructor calls it before initValues
     * and updateMemory.
     */
    private void calcOffsets() {

        m_flags_offset = (short)(m_offset_start + FLAG_OFFSET); // relative to point of origin
        m_transaction_num_offset = (short)(m_offset_start + TRANSACTION_NUM_OFFSET); // relative to point of origin
        m_slots_offset = (short)(m_offset_start + SLOTS_OFFSET); // relative to point of origin
        m_slots_pending_delete_offset = (short)(m_offset_start + SLOTS_PENDING_DELETE_OFFSET); // relative to point of origin
        m_objects_pointers_offset = (short)(m_offset_start + OBJECT_POINTERS_OFFSET); // relative to point of origin
        m_objects_offset = (short)(m_offset_start + OBJECTS_OFFSET); // relative to point of origin
    } // calcOffsets

    /**
     * Writes the 128-bit set as two longs, the second 8 bytes after the first.
     */
    private void storeSlotBits(long bitset_0, long bitset_1) {

        BitUtil.putLong(m_buffer, m_slots_offset, bitset_0);
        BitUtil.putLong(m_buffer, m_slots_offset + 8, bitset_1);
    }

    private void storeSlotPendingDeleteBits(long bitset_0, long bitset_1) {

        BitUtil.putLong(m_buffer, m_slots_pending_delete_offset, bitset_0);
        BitUtil.putLong(m_buffer, m_slots_pending_delete_offset + 8, bitset_1);
    }

    /**
     * Copies the in-memory slot set back to the header; each change to m_slots is followed by this
     * call so buffer and mirror agree.
     */
    private void storeSlotBits() {
        
        long[] bitset = m_slots.getBitArray();
        this.storeSlotBits(bitset[0], bitset[1]);
    }

    private void storeSlotPendingDeleteBits() {
        
        long[] bitset = m_slots_pending_delete.getBitArray();
        this.storeSlotPendingDeleteBits(bitset[0], bitset[1]);
    }

    /**
     * Replaces m_slots with a fresh set read from the header, discarding any in-memory change not
     * yet stored.
     */
    void retrieveSlotBits() {
        
        long[] bitset = new long[2];
        
        bitset[0] = BitUtil.getLong(m_buffer, m_slots_offset);
        bitset[1] = BitUtil.getLong(m_buffer, m_slots_offset + 8);

        m_slots = new BitSetUtil(bitset);
    }

    void retrieveSlotPendingDeleteBits() {
        
        long[] bitset = new long[2];
        
        bitset[0] = BitUtil.getLong(m_buffer, m_slots_pending_delete_offset);
        bitset[1] = BitUtil.getLong(m_buffer, m_slots_pending_delete_offset + 8);

        m_slots_pending_delete = new BitSetUtil(bitset);
    }

    /**
     * Touches only bit 0 of the flags byte; other bits keep their values.
     */
    private void setNeedsReorg(boolean needsReorg) {

        if (needsReorg)
            m_buffer[m_flags_offset] |= NEEDS_REORG_FLAG;
        else
            m_buffer[m_flags_offset] = (byte) (m_buffer[m_flags_offset] & (~NEEDS_REORG_FLAG));
    }

    /**
     * True only when the page's transaction number is strictly lower than the argument; e.g. page
     * at 5 gives false for 5 and true for 6.
     */
    boolean canReorg(long transactionNum) {

        boolean allowed = false;
        
        if (m_transactionNum < transactionNum)
            allowed = true;
        return allowed;
    }
    
    boolean getNeedsReorg() {

        return (m_buffer[m_flags_offset] & NEEDS_REORG_FLAG) != 0;
    }

    /**
     * Copies the whole backing array and builds a new instance with init false, so its state is
     * reloaded from the copied bytes; it is given a null logger.
     */
    ObjectsBuffer cloneDEBUG(){

        byte[] deepCopy = new byte[m_buffer.length];

        System.arraycopy(m_buffer, 0, deepCopy, 0, m_buffer.length);

        return new ObjectsBuffer(deepCopy, m_pageNum, m_offset_start, m_total_available, null, m_blobObjects, false);
    }

    /**
     * Zeroes the flags, transaction number, both slot sets and all 127 offset entries; the object
     * area is left as is, but with no slot bit set none of it is reachable.
     */
    private void initValues() {

        m_buffer[m_flags_offset] = 0;

        BitUtil.putLong(m_buffer, m_transaction_num_offset, 0);
        
        this.storeSlotBits(0, 0);
        this.storeSlotPendingDeleteBits(0, 0);

        for (int i = 0; i < NUM_SLOTS; i++)
            BitUtil.putShort(m_buffer, m_objects_pointers_offset + 2 * i, (short) 0);
    }

    /**
     * Walks the sorted list from the highest offset down because each removal drops entry i from
     * m_sortedOffsets, leaving lower indices valid; the reorganizing delete skips slots that are
     * not pending and does not change m_spaceUsed, which blob delete already reduced.
     */
    void doReorg() throws IOException {

        // start at higher offsets
        for (int i = getNumUsedSlots(true) - 1; i >= 0; i--)
            delete(((ObjectOffset)m_sortedOffsets.get(i)).m_slotNum, false, true);
            
        setNeedsReorg(false);
    }

    /**
     * Sums header plus data lengths, skipping pending deletes; the skip also matters because
     * getObjectFragment returns null for those slots.
     */
    short calculateSpaceUsed() {

        short result = 0;
        int j = getNumUsedSlots(true);

        for (int i = 0; i < j; i++) {
            byte current = ((ObjectOffset)m_sortedOffsets.get(i)).m_slotNum;
            if (!m_slots_pending_delete.get(current))
                result += this.getObjectFragment(current).getTotalFragmentLength();
        }

        return result;
    }
    
    /**
     * Dump of page state plus the values allocate was working with, for the diagnostic message.
     */
    private String toStringDEBUG(short fragmentSize, short lastSlot, short lastFragStart, short newFragmentStart){
        
        String s = "ObjectsBuffer state START: " + LINE_SEPARATOR;
        s += "m_pageNum " + m_pageNum + LINE_SEPARATOR;
        s += "new fragmentSize " + fragmentSize + LINE_SEPARATOR;
        s += "getNeedsReorg() " + getNeedsReorg() + LINE_SEPARATOR;
        s += "m_slots_pending_delete.cardinality() " + m_slots_pending_delete.cardinality() + LINE_SEPARATOR;
        s += "numUsedSlots " + getNumUsedSlots(true) + LINE_SEPARATOR;
        s += "m_sortedOffsets.size() " + m_sortedOffsets.size() + LINE_SEPARATOR;
        s += "m_spaceUsed " + m_spaceUsed + LINE_SEPARATOR;
        
        s += "lastSlot: " + lastSlot + LINE_SEPARATOR; 
        s += "lastFragStart: " + lastFragStart + LINE_SEPARATOR; 
        s += "newFragmentStart: " + newFragmentStart + LINE_SEPARATOR;
                
        s += "ObjectsBuffer state END." + LINE_SEPARATOR;
        return s;
    }    
    
    private String toStringDEBUG(){
        
        String s = "ObjectsBuffer state START: " + LINE_SEPARATOR;
        s += "m_pageNum " + m_pageNum + LINE_SEPARATOR;
        s += "getNeedsReorg() " + getNeedsReorg() + LINE_SEPARATOR;
        s += "m_slots_pending_delete.cardinality() " + m_slots_pending_delete.cardinality() + LINE_SEPARATOR;
        s += "numUsedSlots " + getNumUsedSlots(true) + LINE_SEPARATOR;
        s += "m_sortedOffsets.size() " + m_sortedOffsets.size() + LINE_SEPARATOR;
        s += "m_spaceUsed " + m_spaceUsed + LINE_SEPARATOR;
                
        s += "ObjectsBuffer state END." + LINE_SEPARATOR;
        return s;
    }
    
    /**
     * Closing the writer flushes it into the byte stream before the stream is turned into a
     * string.
     */
    private String getThrowableStackDEBUG(Throwable t){
        
          ByteArrayOutputStream os = new ByteArrayOutputStream();
          PrintWriter pw = new PrintWriter(os);
          t.printStackTrace(pw);
          pw.close();

          return os.toString();    
    }
    
    /**
     * Checks the page invariants: pending deletes imply the reorg flag, the sorted list matches
     * the slot count and the offset array, and fragments sit back to back from m_objects_offset,
     * each starting where the previous one's total length ends.
     */
    private void checkIntegrityDEBUG() {

        if (!getNeedsReorg() && m_slots_pending_delete.cardinality() > 0)
            throw new Error("getNeedsReorg() is false but there are pending deletes");

        int numSlotsUsed = getNumUsedSlots(true);

        if (numSlotsUsed != m_sortedOffsets.size())
            throw new Error("checkIntegrity ");

        short[] lengths = new short[numSlotsUsed];

        // iterate through all slots and put lengths into this array
        for (int i = 0; i < numSlotsUsed; i++) {
            byte slot = ((ObjectOffset)m_sortedOffsets.get(i)).m_slotNum;
            if (m_objectOffsets[slot] != ((ObjectOffset)m_sortedOffsets.get(i)).m_offset)
                throw new Error("checkIntegrity ");

            lengths[i] = new ObjectFragment(m_buffer, ((ObjectOffset)m_sortedOffsets.get(i)).m_offset).getTotalFragmentLength();
        }

        // iterate through all sorted offsets and verify their 
        // location in memory using offset and lengths
        for (int i = 0; i < numSlotsUsed; i++) {

            if (i == 0) {

                if (((ObjectOffset)m_sortedOffsets.get(i)).m_offset != m_objects_offset)
                    throw new Error("checkIntegrity ");
            }
            else {

                if (((ObjectOffset)m_sortedOffsets.get(i)).m_offset != ((ObjectOffset)m_sortedOffsets.get(i - 1)).m_offset + lengths[i - 1])
                    throw new Error("checkIntegrity ");
            }
        }

        checkMemoryIntegrityDEBUG();
    }

    /**
     * Rebuilds the slot set, transaction number, offset table and sorted list from the raw header
     * bytes and throws Error on any mismatch with the in-memory mirrors.
     */
    private void checkMemoryIntegrityDEBUG() {

        long transactionNum = BitUtil.getLong(m_buffer, m_transaction_num_offset);

        long bitset_0 = BitUtil.getLong(m_buffer, m_slots_offset);
        long bitset_1 = BitUtil.getLong(m_buffer, m_slots_offset + 8);

        BitSetUtil slots = new BitSetUtil(new long[] { bitset_0, bitset_1 });

        short[] objectOffsets = new short[NUM_SLOTS];
        for (int i = 0; i < NUM_SLOTS; i++) {
            objectOffsets[i] = BitUtil.getShort(m_buffer, m_objects_pointers_offset + 2 * i);                
        }

        // iterate through objectOffsets and m_slots, building sorted version
        int count = 0;
        ObjectOffset[] tempSortedOffsets = new ObjectOffset[slots.cardinality()];
        for (int i = 0; i < NUM_SLOTS; i++) {

            if (slots.get(i))
                tempSortedOffsets[count++] = new ObjectOffset((byte)i, objectOffsets[i]);
        }

        Arrays.sort(tempSortedOffsets);

        ArrayList sortedOffsets = new ArrayList(tempSortedOffsets.length);
        for (int i = 0; i < tempSortedOffsets.length; i++)
            sortedOffsets.add(tempSortedOffsets[i]);

        if (getNumUsedSlots(true) != slots.cardinality())
            throw new Error("checkIntegrity ");

        if (transactionNum != m_transactionNum)
            throw new Error("checkIntegrity ");

        for (int i = 0; i < NUM_SLOTS; i++)
            if (objectOffsets[i] != m_objectOffsets[i])
                throw new Error("checkIntegrity ");

        if (m_sortedOffsets.size() != sortedOffsets.size())
            throw new Error("checkIntegrity ");

        int numUsedSlots = getNumUsedSlots(true);
        for (int i = 0; i < numUsedSlots; i++)
            if (((ObjectOffset)m_sortedOffsets.get(i)).m_offset != ((ObjectOffset)sortedOffsets.get(i)).m_offset)
                throw new Error("checkIntegrity ");            
    }

    /**
     * Order matters: slot bits must be read before getNumUsedSlots sizes the array, and the sorted
     * list and pending set must exist before calculateSpaceUsed runs.
     */
    private void updateMemory() {

        m_transactionNum = BitUtil.getLong(m_buffer, m_transaction_num_offset);

        // read m_slots from buffer
        this.retrieveSlotBits();
        this.retrieveSlotPendingDeleteBits();

        // get all 127 offsets
        m_objectOffsets = new short[NUM_SLOTS];
        for (int i = 0; i < NUM_SLOTS; i++) 
            m_objectOffsets[i] = BitUtil.getShort(m_buffer, m_objects_pointers_offset + 2 * i);

        // iterate through objectOffsets and m_slots, building sorted version
        int count = 0;
        // Sized by used slots including pending deletes, matching the set bits the loop visits.
        ObjectOffset[] tempSortedOffsets = new ObjectOffset[getNumUsedSlots(true)];
        for (int i = 0; i < NUM_SLOTS; i++) {

            if (m_slots.get(i))
                tempSortedOffsets[count++] = new ObjectOffset((byte)i, m_objectOffsets[i]);
        }
        // ObjectOffset compares by offset, so this orders slots by position in the object area.
        Arrays.sort(tempSortedOffsets);
        m_sortedOffsets = new ArrayList(tempSortedOffsets.length);
        for (int i = 0; i < tempSortedOffsets.length; i++)
            m_sortedOffsets.add(tempSortedOffsets[i]);

        m_spaceUsed = this.calculateSpaceUsed();
    }

    /**
     * Moves every fragment after the given slot by shiftAmount bytes as one block and updates
     * their offsets in the array, sorted list and header. Returns the slot's index in the sorted
     * list, which delete uses to drop its entry; when the slot is last, nothing moves.
     */
    private byte shiftFollowers(byte slot, short shiftAmount) {

        // are there any follower objects?
        byte follower = ObjectOffset.findSlot(m_sortedOffsets, slot);
        // The slot is the last entry, so it has no followers.
        if (follower + 1 >= m_sortedOffsets.size())
            return follower;

        // collect information about the followers
        short followOffset = ((ObjectOffset)m_sortedOffsets.get(follower + 1)).m_offset;
        short newFollowOffset = (short) (followOffset + shiftAmount);

        // calc the number of bytes in these followers
        byte lastObjSlot = ((ObjectOffset)m_sortedOffsets.get(m_sortedOffsets.size() - 1)).m_slotNum;
        short lastObjOffset = m_objectOffsets[lastObjSlot];
        short nBytes = new ObjectFragment(m_buffer, lastObjOffset).getTotalFragmentLength();
        // The block runs from the first follower to the end of the last fragment; e.g. followers
        // at 400 and 450 with the last 30 bytes long give 480 - 400 = 80 bytes.
        short followLength = (short) ((short) (lastObjOffset + nBytes - 1) - followOffset + 1);

        // System.arraycopy copies overlapping ranges as if through a temporary copy, so shifting
        // either way within the same array keeps the bytes intact.
        System.arraycopy(m_buffer, followOffset, m_buffer, newFollowOffset, followLength);

        // update the record to account for the followers' new locations
        for (int i = follower + 1; i < m_sortedOffsets.size(); i++) {
            byte followSlot = ((ObjectOffset)m_sortedOffsets.get(i)).m_slotNum;
            short newOffset = (short) (((ObjectOffset)m_sortedOffsets.get(i)).m_offset + shiftAmount);
            m_objectOffsets[followSlot] = newOffset;
            ((ObjectOffset)m_sortedOffsets.get(i)).m_offset = newOffset;

            BitUtil.putShort(m_buffer, m_objects_pointers_offset + 2 * followSlot, newOffset);
        }        
        
        return follower;
    }

    /**
     * With init true a fresh page header is written; with false the existing header is loaded.
     * Either way updateMemory builds the mirrors from the buffer.
     */
    ObjectsBuffer(byte[] buffer, long pageNum, short offsetStart, short totalAvailable, Logger logger, boolean blobObjects, boolean init) {

        m_buffer = buffer;
        m_pageNum = pageNum;
        m_total_available = totalAvailable;
        m_offset_start = offsetStart;
        m_logger = logger;
        m_blobObjects = blobObjects;

        m_transactionNote = new RecentTransactionNote();
        m_deleteNote = new DeleteNote();
        m_deleteBlobNote = new DeleteBlobNote();
        m_createNote = new CreateNote();
        m_replaceNote = new ReplaceNote();
        
        calcOffsets();
        
        if (init)
            initValues();

        updateMemory();
    }

    void setTransactionNum(long transactionNum) throws IOException {
        setTransactionNum(transactionNum, true);
    }
    
    /**
     * Does nothing when the number is unchanged. When logged, the note records the previous
     * transaction number, taken before the field is overwritten.
     */
    void setTransactionNum(long transactionNum, boolean logged) throws IOException {

        if (transactionNum != m_transactionNum) {

            if (logged) {
                m_transactionNote.initNote(m_pageNum, m_transactionNum);
                m_logger.writeNote(m_transactionNote);
            }

            m_transactionNum = transactionNum;
            BitUtil.putLong(m_buffer, m_transaction_num_offset, m_transactionNum);
        }
    }

    /**
     * Returns null for a slot that is unused or pending delete, so callers must pass only live
     * slots.
     */
    ObjectFragment getObjectFragment(byte slotNum) {
    
    	ObjectFragment result = null;
    	
        if (m_slots.get(slotNum) && !m_slots_pending_delete.get(slotNum))
            result = new ObjectFragment(m_buffer, m_objectOffsets[slotNum]);

        return result;
    }

    /**
     * The slot must be live, since getObjectFragment yields null otherwise. In blob mode the bytes
     * stay in place: space is released, the slot marked pending delete and the page flagged for
     * reorg, and the note is written after these changes.
     */
    void delete(byte slotNum) throws IOException {

    	if (m_blobObjects) {
            m_spaceUsed -= this.getObjectFragment(slotNum).getTotalFragmentLength();
            
            m_slots_pending_delete.set(slotNum, true);
            this.storeSlotPendingDeleteBits();

            this.setNeedsReorg(true);

            // write necessary information to Sonic Store log file
            m_deleteBlobNote.initNote(Dbkey.createDbkey(m_pageNum, slotNum));
            m_logger.writeNote(m_deleteBlobNote);
    	}
    	else
    		// process like a normal generic, non-Blob object...
    		delete(slotNum, true, false);
    }

    /**
     * Tries the note classes in the order shown and the first match wins; each undo runs unlogged
     * and checks the slot's state first, returning early when there is nothing left to undo.
     */
    public void undo(IObjectsBufferNote note) throws IOException {

        byte slotNum = note.getSlotNum();

        if (note instanceof CreateNote) {
            undoCreate(slotNum);
        }
        else if (note instanceof DeleteBlobNote) {
        	undoDeleteBlob(slotNum);
        }
        else if (note instanceof ReplaceNote) {
            undoReplace(slotNum, ((ReplaceNote)note).m_oldValue, ((ReplaceNote)note).m_offset, ((ReplaceNote)note).m_length);
        }
        else if (note instanceof DeleteNote) {
            undoDelete(slotNum, ((DeleteNote)note).m_oldValue, ((DeleteNote)note).m_offset, ((DeleteNote)note).m_length, ((DeleteNote)note).m_lead,
                ((DeleteNote)note).m_last, ((DeleteNote)note).m_classType, ((DeleteNote)note).m_totalObjectLength, ((DeleteNote)note).m_nextFragmentDbkey);
        }
        else {
            throw new Error("Unknown note");
        }
    }

    private void undoDelete(byte slotNumToRestore, byte[] oldValue, int offset, short length, boolean lead, boolean last, int classType,
            long totalObjectLength, long nextFragmentDbkey) throws IOException {

        // has this object been reinstated by another undo?
        if (m_slots.get(slotNumToRestore))
            return;

        // redo the create and replace, then set the fragment's explicit
        // fields (not set by allocate and replace)
        try {
            // Recreates the fragment under the same slot number but appended after the last
            // fragment, not at its old position; allocate throws UndoFailure when the page needs
            // reorg or lacks room. The data length equals the old length, so the following replace
            // changes no size and shifts nothing.
            allocate(length, classType, lead, last, true, slotNumToRestore, false, false);
            replace(slotNumToRestore, oldValue, offset, length, false);

            ObjectFragment objectFragment = this.getObjectFragment(slotNumToRestore);

            if (!last)
                objectFragment.setNextFragmentDbkey(nextFragmentDbkey);

            if (lead && !last)
                objectFragment.setObjectLength(totalObjectLength);
        }
        catch (UndoFailure e) {
            // ignore this... all will be made right during page reorg...
        }                
    }

    private void undoReplace(byte slotNumToRestore, byte[] oldValue, int offset, short length) throws IOException {

        // has the object been removed?
        if (!m_slots.get(slotNumToRestore))
            return;

        // redo the replace
        try {
            // Unlogged, so replace throws UndoFailure when restoring the old length would not fit.
            replace(slotNumToRestore, oldValue, offset, length, false);
        }
        catch (UndoFailure e) {
            // ignore this... all will be made right during page reorg...
        }                
    }

    /**
     * The reorg check keeps this away from the unlogged delete, which throws Error on a
     * pending-delete slot; as pending deletes set the reorg flag, every create on such a page is
     * skipped.
     */
    private void undoCreate(byte slotNumToDelete) throws IOException {

        // has this object already been removed?
        if (!m_slots.get(slotNumToDelete) || this.getNeedsReorg())
            return;

        // delete the object (don't write to Sonic Store log file)
        delete(slotNumToDelete, false, false);
    }

    /**
     * Clearing the pending bit must come before getObjectFragment, which returns null for pending
     * slots; the reorg flag is cleared only once no pending deletes remain.
     */
    private void undoDeleteBlob(byte slotNum) throws IOException {
    	
        // has the DeleteBlob already been undone?
        if (!m_slots.get(slotNum) || !m_slots_pending_delete.get(slotNum))
        	return;
        
        // clear the slot's pending delete flag
        m_slots_pending_delete.set(slotNum, false);
        	
        // store the slots pending delete bitset
        storeSlotPendingDeleteBits();
        
        // update the space used (since it's no longer pending delete)
        m_spaceUsed += this.getObjectFragment(slotNum).getTotalFragmentLength();
        
        if (m_slots_pending_delete.cardinality() == 0)
        	setNeedsReorg(false);
    }

    /**
     * Normal mode refuses a pending slot with Error and reduces m_spaceUsed; reorganizing mode
     * handles only pending slots, clears their bit and leaves m_spaceUsed alone because blob
     * delete already subtracted it.
     */
    private void delete(byte slotNumToDelete, boolean logged, boolean reorganizing) throws IOException {

        // has this been deleted already?
        if (reorganizing && !m_slots_pending_delete.get(slotNumToDelete))
            return;            
        else if (!reorganizing && m_slots_pending_delete.get(slotNumToDelete))
            throw new Error("Has pending delete flag");
        
        if (reorganizing) {
            m_slots_pending_delete.set(slotNumToDelete, false);
            storeSlotPendingDeleteBits();
        }
        
        ObjectFragment objectFragment = new ObjectFragment(m_buffer, m_objectOffsets[slotNumToDelete]);

        // write necessary information to Sonic Store log file
        if (logged) {
        	// The note captures the data bytes after the header plus header fields that exist only
        	// for some fragments; class type and object length are sent as 0 for non-lead
        	// fragments and the next link as 0 for the last fragment.
        	m_deleteNote.initNote(Dbkey.createDbkey(m_pageNum, slotNumToDelete), m_buffer, 
                m_objectOffsets[slotNumToDelete] + objectFragment.getFragmentHeaderLength(),
                objectFragment.getFragmentLength(), objectFragment.isLeadFragment(), objectFragment.isLastFragment(),
                objectFragment.isLeadFragment() ? objectFragment.getClassType() : 0,
                objectFragment.isLeadFragment() ? objectFragment.getObjectLength() : 0,
                !objectFragment.isLastFragment() ? objectFragment.getNextFragmentDbkey() : 0);
        	m_logger.writeNote(m_deleteNote);
        }

        // move the objects that follow objectFragment back over it
        short totalFragmentLength = objectFragment.getTotalFragmentLength();
        // Followers shift before the slot is removed because shiftFollowers looks the slot up in
        // the sorted list; e.g. deleting a 40-byte fragment moves every later fragment 40 bytes
        // lower.
        byte follower = shiftFollowers(slotNumToDelete, (short) (-totalFragmentLength));

        // remove this object
        m_slots.set(slotNumToDelete, false);
        this.storeSlotBits();
        BitUtil.putShort(m_buffer, m_objects_pointers_offset + 2 * slotNumToDelete, (short)0);
        m_objectOffsets[slotNumToDelete] = 0;
        // follower is a byte, so this resolves to ArrayList.remove(int) and removes by index, not
        // by object.
        m_sortedOffsets.remove(follower);
        
        if (!reorganizing)
            m_spaceUsed -= totalFragmentLength;
    }

    /**
     * Pending-delete slots keep their bits until doReorg, so passing false subtracts them from the
     * count.
     */
    private int getNumUsedSlots(boolean includePendingDeletes) {

        int result;

        result = m_slots.cardinality();

        if (!includePendingDeletes)
            result -= m_slots_pending_delete.cardinality();

        return result;
    }

    boolean hasFreeSlots() {

        return getNumUsedSlots(false) < NUM_SLOTS;
    }

    boolean hasUsedSlots() {

        return getNumUsedSlots(false) > 0;
    }

    /**
     * Subtracts one maximum header so the result is the data bytes a new fragment could take; it
     * goes negative when less than a header's worth remains.
     */
    short getFreeSpace() {

        return (short) (m_total_available - OBJECTS_OFFSET - m_spaceUsed - ObjectFragment.MAX_HEADER);
    }
    
    /**
     * Unlike getFreeSpace, len already includes any header; exactly filling the remaining space
     * still counts as room.
     */
    private boolean hasRoom(short len) {

        return (m_total_available - OBJECTS_OFFSET - m_spaceUsed - len) >= 0;
    }

    /**
     * Logged entry point; logged allocation does not test hasRoom, only the unlogged path used by
     * undo does.
     */
    byte allocate(short fragmentLength, int classType, boolean lead, boolean last, boolean useSlot, byte slot, boolean needsHash) throws IOException {
        return allocate(fragmentLength, classType, lead, last, useSlot, slot, true, needsHash);
    }
    
    /**
     * Appends a fragment after the last one and binds it to a slot, returning the slot number. A
     * page needing reorg is refused, with Error when logged and UndoFailure during undo. The total
     * length adds a header whose size depends on lead and last.
     */
    private byte allocate(short fragmentLength, int classType, boolean lead, boolean last, boolean useSlot, 
            byte slot, boolean logged, boolean needsHash) throws IOException {
        
        // note: the fragmentLength field is the length of just the data bytes not including size of header

        short totalFragmentLength;
        byte position = -1;
        short offset = 0;
        
        short lastSlotUsed = 0; // just for debugging
        short lastOffsetUsed = 0; // just for debugging
        
        try {
        
            if (this.getNeedsReorg())
                if (logged)
                    throw new Error("Cannot allocate a fragment in a page that needs reorganization");
                else
                    throw new UndoFailure();
            
            totalFragmentLength = (short)(ObjectFragment.calcHeaderLength(lead, last) + fragmentLength);

            if (!logged && !hasRoom(totalFragmentLength))
                throw new UndoFailure();

            // compute the offset just past the last object in the page
            byte lastObjectSlot = -1;

            // The last sorted entry has the highest offset, so the new fragment starts right after
            // it, or at m_objects_offset on an empty page.
            if (m_sortedOffsets.size() > 0 )
                lastObjectSlot = ((ObjectOffset)m_sortedOffsets.get(m_sortedOffsets.size() - 1)).m_slotNum;

            offset = m_objects_offset;

            if (lastObjectSlot != -1) {

                short lastObjectOffset = m_objectOffsets[lastObjectSlot];
                offset = (short) (lastObjectOffset + new ObjectFragment(m_buffer, lastObjectOffset).getTotalFragmentLength());
                
                lastSlotUsed = lastObjectSlot;
                lastOffsetUsed = m_objectOffsets[lastObjectSlot];
            }
            else {
                lastSlotUsed = -1;
                lastOffsetUsed = -1;
            }

            // find next available slot
            byte newSlot;
            // nextClearBit returns the lowest unset slot; slots pending delete keep their bits, so
            // they are not handed out again before doReorg.
            if (useSlot)
                newSlot = slot;
            else
                newSlot = (byte)m_slots.nextClearBit(0);

            // The create note is written before the slot bits change.
            if (logged) {
                // note the fact that we're allocating a fragment
               m_createNote.initNote(Dbkey.createDbkey(m_pageNum, newSlot));
               m_logger.writeNote(m_createNote);
            }
            
            // update slots
            m_slots.set(newSlot);
            storeSlotBits();            

            // Appending keeps the list sorted since this offset lies past every existing fragment.
            m_sortedOffsets.add(new ObjectOffset(newSlot, offset));
            m_objectOffsets[newSlot] = offset;
            BitUtil.putShort(m_buffer, m_objects_pointers_offset + 2 * newSlot, offset);

            m_spaceUsed += totalFragmentLength;
            
            position = newSlot;
            
            ObjectFragment.createHeader(m_buffer, offset, totalFragmentLength, classType, lead, last, needsHash);
            
        } catch (ArrayIndexOutOfBoundsException e) {
            
            // rethrow with the buffer's diagnostic state
            StringBuffer b = new StringBuffer();
            // An index error inside is rethrown with its stack trace and page state in the message
            // text; it is not attached as the cause.
            b.append(LINE_SEPARATOR);
            b.append("************************ Sonic00039190 DIAGNOSTICS START ******************************");
            b.append(LINE_SEPARATOR);
            b.append(this.getThrowableStackDEBUG(e));
            b.append(LINE_SEPARATOR);
            b.append(this.toStringDEBUG(fragmentLength, lastSlotUsed, lastOffsetUsed, offset));
            b.append("*********************** Sonic00039190 DIAGNOSTICS END ********************************");
            throw new ArrayIndexOutOfBoundsException(b.toString());
        }
                        
        return position;
    }

    /**
     * Logs the current data, resizes the fragment, shifts followers by the size change, then
     * writes the new data. The shift must precede the write: growing from 20 to 30 data bytes
     * first moves later fragments 10 bytes up so the write does not overwrite them.
     */
    void replace(byte slot, byte[] newValue, int offset, short newLength, boolean logged) throws IOException {

        try {

            ObjectFragment objectFragment = new ObjectFragment(m_buffer, m_objectOffsets[slot]);

            // write necessary information to Sonic Store log file
            if (logged) {
                m_replaceNote.initNote(Dbkey.createDbkey(m_pageNum, slot), m_buffer, m_objectOffsets[slot] + objectFragment.getFragmentHeaderLength(), objectFragment.getFragmentLength());
                m_logger.writeNote(m_replaceNote);
            }

            // calculate the increment
            short newValueIncrement = (short) (newLength - objectFragment.getFragmentLength());

            // Only the unlogged undo path checks for room.
            if (!logged && !hasRoom(newValueIncrement))
                throw new UndoFailure();

            // Setting the length before shifting is safe: shiftFollowers reads the last fragment's
            // length only when this slot is not last, and then that fragment is another one.
            objectFragment.setTotalFragmentLength((short) (objectFragment.getFragmentHeaderLength() + newLength));

            m_spaceUsed += newValueIncrement;

            if (newValueIncrement != 0)
                shiftFollowers(slot, newValueIncrement);

            // write new object data
            objectFragment.updateData(newValue, offset);

        } catch (ArrayIndexOutOfBoundsException e) {
            
            // rethrow with the buffer's diagnostic state
            StringBuffer b = new StringBuffer();
            b.append(LINE_SEPARATOR);
            b.append("************************ Sonic00039190 DIAGNOSTICS START ******************************");
            b.append(LINE_SEPARATOR);
            b.append(this.getThrowableStackDEBUG(e));
            b.append(LINE_SEPARATOR);
            b.append(this.toStringDEBUG());
            b.append("*********************** Sonic00039190 DIAGNOSTICS END ********************************");
        
            throw new ArrayIndexOutOfBoundsException(b.toString());
        }
    }

    /**
     * Returns live slot numbers in ascending order. Without filtering the array is exactly full,
     * since its size is the live count; with lead-only filtering it is copied down to the cnt
     * entries kept.
     */
    byte[] getUsedSlots(boolean leadFragmentsOnly) {

        // collect the used slots, keeping only lead fragments when filtering
        byte[] usedSlots = new byte[getNumUsedSlots(false)];
        int cnt = 0;
                
        for (int i = 0; i < NUM_SLOTS; i++) {
            
            if (m_slots.get(i) && !m_slots_pending_delete.get(i)) {
                
                boolean filterSlot = false;
            
                if (!leadFragmentsOnly)
                    filterSlot = true;
                else if (new ObjectFragment(m_buffer, m_objectOffsets[i]).isLeadFragment())
                    filterSlot = true;
                    
                if (filterSlot)
                    usedSlots[cnt++] = (byte)i;
            }
        }

        // compact usedSlots
        if (!leadFragmentsOnly)
            return usedSlots;

        byte[] temp = new byte[cnt];
        for (int i = 0; i < temp.length; i++)
            temp[i] = usedSlots[i];
        return temp;
    }

    /**
     * Pairs a slot with its offset; ordering by offset keeps m_sortedOffsets in physical order,
     * and equal offsets compare as 0.
     */
    private static class ObjectOffset implements Comparable {

        byte m_slotNum;
        short m_offset;

        ObjectOffset(byte slotNum, short offset) {

            m_slotNum = slotNum;
            m_offset = offset;
        }

        /**
         * Linear search returning the list index, at most 126 so it fits a byte; a slot absent
         * from the list is an Error.
         */
        static byte findSlot(ArrayList offsetsList, byte targetSlotNum) {

            for (int i = 0; i < offsetsList.size(); i++)
                if (((ObjectOffset)offsetsList.get(i)).m_slotNum == targetSlotNum)
                    return (byte)i;

            // should never get here
            throw new Error("Slot not found.");
        }

        public int compareTo(Object o) {

            if (m_offset < ((ObjectOffset)o).m_offset)
                return -1;
            if (m_offset > ((ObjectOffset)o).m_offset)
                return 1;
            return 0;
        }
    }
} // ObjectsBuffer
