/*
 * Stores objects in a paged data file, with an undo log and a lock file beside it. Each object is
 * addressed by a dbkey that packs a page number and a slot. An object bigger than one page's free
 * space is split into a chain of fragments, and the lead fragment holds the class type and the
 * total length. Reads follow that chain through the page manager. Allocate, update and delete
 * change pages between getForWrite and doneUpdate, and only inside a transaction opened by begin.
 * Commit and rollback write the transaction number to the master page, and open compares that
 * number with the log's last one to decide whether to roll a transaction back.
 */
package com.bradetec.storage.impl;

import com.bradetec.storage.IObjectInfo;
import com.bradetec.storage.IPageTypes;
import com.bradetec.storage.IStorage;
import com.bradetec.storage.StorageFormatException;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

/**
 * Most public entry points are synchronized on the instance and share one guard: checkInCritical,
 * increment m_inCritical, do the work, decrement in finally, and pass any ThreadDeath to
 * handleThreadDeath.
 */
public final class Storage implements IStorage
{
    private static final boolean    CHECK_INTEGRITY                 =   false;

    /**
     * Zero means no transaction is active; doAllocate also reads a zero dbkey as no requested page
     * and slot.
     */
    static final long NO_TRANSACTION = 0;

    private static final String     NEWLINE = System.getProperty( "line.separator" );
    private static final String     FULL_PAGE_THRESHOLD_PARAMETER = "FULL_PAGE_THRESHOLD";
    private static final String     DATA_FILE_SUFFIX =  ".odb" ;
    private static final String     LOG_FILE_SUFFIX =  ".log" ;
    private static final String     LOCK_FILE_SUFFIX =  ".lck" ;
    /**
     * Used when the open parameters carry no FULL_PAGE_THRESHOLD value; either way the threshold
     * goes to the PageManager constructor.
     */
    private static final int        FULL_PAGE_THRESHOLD_DEFAULT =   Page.PAGE_LENGTH;
    
    private Logger                  m_logger;
    private PageManager             m_pageManager;
    /**
     * Number of the open transaction, or NO_TRANSACTION; begin sets it, and commit and rollback
     * clear it.
     */
    private long                    m_currentTransaction;
    /**
     * Highest transaction number issued so far, seeded by logger.open; begin pre-increments it and
     * nothing lowers it, so a rolled-back number is not handed out again.
     */
    private long                    m_lastTransactionNum;
    private boolean                 m_doSync;
   
    private String                  m_storageFileName;
    /**
     * Derived from the storage name by swapping its .odb suffix, e.g. data.odb gives data.log, and
     * data.lck for the lock file.
     */
    private String                  m_logFileName;
    private String                  m_lockFileName;

    private File                    m_lockFile;
    /**
     * Set by doLock when tryLock succeeds and cleared by doUnlock after a successful release; open
     * and doUnlock use its presence to tell whether this instance holds the lock.
     */
    private FileLock                m_fileLock;
    /**
     * Depth of guarded calls in progress; checkInCritical refuses entry while it is above zero.
     */
    private short m_inCritical      =   0;
    /**
     * Once set, every later call that runs checkInCritical closes the subsystems and throws.
     */
    private boolean m_threadDeath   =   false;
    

    public void getMetrics(Properties metrics, String keyPrefix)
    {
        // Each subsystem adds its metrics only if it exists, so this also works on a closed or
        // never-opened storage.
        if (m_pageManager != null) { m_pageManager.getMetrics(metrics, keyPrefix); }
        if (m_logger != null) { m_logger.getMetrics(metrics, keyPrefix); }
    }

    static int MIN(int a, int b)
    {
        return a<b?a:b;
		}

    /**
     * Returns the class type and length and fills dst from offset, or returns null when the dbkey
     * names no live object; the chain walk is in doGet.
     */
    public synchronized IObjectInfo get(long dbkey, byte[] dst, int offset) throws IOException
    {
		    try
        {
                checkInCritical();
                m_inCritical++;
		        return doGet(dbkey, dst, offset);
		    }
		    catch(ThreadDeath t)
		    {
		        handleThreadDeath(t);
		    }
		    finally
		    {
		        m_inCritical--;
		    }
		    // Reached only to satisfy the compiler: handleThreadDeath never returns normally.
		    return null;
    }

    /**
     * Reads only the lead fragment, giving class type and total length without copying the
     * object's bytes.
     */
    public synchronized IObjectInfo get(long dbkey) throws IOException
    {
        try
        {
            checkInCritical();
            m_inCritical++;
            DataPage dataPage = (DataPage) m_pageManager.getForRead( Dbkey.getPageNumber( dbkey ) );

            // page not found, no object
            if ( dataPage == null ) return null;

            // An empty slot and a slot holding a continuation fragment both count as no object;
            // only a lead fragment describes one.
            ObjectFragment objectFragment = dataPage.getObjectsBuffer().getObjectFragment( Dbkey.getSlot( dbkey ) );

            // slot not found, no object
            if ( objectFragment == null ) return null;

            // slot deleted, no object
            if ( !objectFragment.isLeadFragment() ) return null;

            return new ObjectInfo( objectFragment.getClassType(), (int) objectFragment.getObjectLength() );
        }
        catch(ThreadDeath t)
        {
            handleThreadDeath(t);
        }
        finally
        {
            m_inCritical--;
        }
        return null;
    }

    /**
     * Walks the chain from the lead fragment and copies each fragment's bytes right after the
     * previous ones, so the object ends up contiguous in dst from offset. A missing page or lead
     * gives null, but a missing later fragment is raised as an Error.
     */
    private IObjectInfo doGet(long dbkey, byte[] dst, int offset) throws IOException
    {
        ObjectFragment  objectFragment;
        DataPage        dataPage;
        long            pageNumber;
        byte            slot;
        long            nextFragmentDbkey = 0;
        ObjectInfo      objectInfo = null;
        boolean         endOfLoop = false;
        long            currentDbkey = dbkey;
        boolean         firstFragment = true;
        // Write position in dst; it starts at offset and grows by each fragment's length.
        int				bytesFilled = offset;
        
        do
        {
            pageNumber = Dbkey.getPageNumber( currentDbkey );
            slot = Dbkey.getSlot( currentDbkey );

            dataPage = (DataPage) m_pageManager.getForRead( pageNumber );

            // page not found, no object
            if ( dataPage == null ) return null;

            objectFragment = dataPage.getObjectsBuffer().getObjectFragment( slot );

            if ( objectFragment == null )
            {
                // slot not found, no object
                if ( firstFragment ) return null;

                // Only reachable after the lead: an earlier fragment's link points at an empty
                // slot.
                throw new Error( "Fragment is missing" );
            }

            // This unbraced if guards only the next if, so the lead-fragment check runs on the
            // first pass alone.
            if ( firstFragment )
            // lead fragment not found, no object
            if ( !objectFragment.isLeadFragment() ) return null;

            // can only check this condition after we locate the 1st fragment of the chain
            if ( firstFragment )
            {
                objectInfo = new ObjectInfo( objectFragment.getClassType(), (int) objectFragment.getObjectLength() );

                // Checked once, against the total length in the lead, before any byte is copied;
                // e.g. a 100-byte object with dst.length 120 and offset 30 has only 90 bytes of
                // room and fails.
                if( objectInfo.getSize() > ( dst.length - offset ) )
                {
                    throw new IOException( "The size of object " + dbkey + " exceeds the size of the buffer." );
                }
            }
				
				// check if there are more fragments
            if ( !objectFragment.isLastFragment() )
            {
					nextFragmentDbkey = objectFragment.getNextFragmentDbkey();
            }
            else
            {
                // this is the last fragment, terminate the loop
                endOfLoop = true;
            }
            
            // Copies this fragment at the current position; e.g. fragments of 4000 and 6000 bytes
            // with offset 0 fill dst[0..3999] and then dst[4000..9999].
            objectFragment.getData( dst, bytesFilled );
				
            // if this is not the last loop then move on to the chained fragment
            if ( !endOfLoop )
            {
                bytesFilled += objectFragment.getFragmentLength();
                currentDbkey = nextFragmentDbkey;
                firstFragment = false;
            }
        }
        while ( !endOfLoop );

        return objectInfo;
    }

    /**
     * Maps the object type to a page type and takes every page of that type from the page manager.
     * Each slot that getUsedSlots(true) reports becomes a dbkey, page by page in the order the
     * page manager returns them.
     */
    public synchronized long[] getList(byte objectType) throws IOException
    {
		    try
        {
                checkInCritical();
                m_inCritical++;
                ArrayList list = new ArrayList();

                long[] pageNumbers = m_pageManager.getList( Page.mapPageType( objectType ) );

                DataPage dataPage;

                for ( int dataPageNum = 0; dataPageNum < pageNumbers.length; dataPageNum++ )
                {
                    dataPage = (DataPage) m_pageManager.getForRead( pageNumbers[ dataPageNum ] );

                    ObjectsBuffer objectsBuffer = dataPage.getObjectsBuffer();

                    byte usedSlots[] = objectsBuffer.getUsedSlots( true );

                    for ( int i = 0; i < usedSlots.length; i++ )
                    {
                       // Dbkeys are boxed into a list because the total is unknown until all pages
                       // are scanned; they are then copied into a long array.
                       list.add( new Long( Dbkey.createDbkey( dataPage.getPageNum(), usedSlots[ i ] ) ) );
                    }
                }

                long dbArray[] = new long[ list.size() ];

                for ( int i = 0 ; i < dbArray.length ; i++ )
                {
                    dbArray[ i ] = ( (Long) list.get( i ) ).longValue();
                }

                return dbArray;
        }
		    catch(ThreadDeath t)
		    {
		        handleThreadDeath(t);
		    }
		    finally
		    {
		        m_inCritical--;
		    }
		    return null;
    }

    /**
     * Concatenates index, immutable and headers objects in that order. Each getList(byte) is its
     * own guarded call, and this method adds nothing to the critical-section count.
     */
    public synchronized long[] getList() throws IOException
    {
        long[] dbs1    = getList( IPageTypes.INDEX_PAGE );
        long[] dbs2    = getList( IPageTypes.IMMUTABLE_PAGE );
				long[] dbs3		 = getList( IPageTypes.HEADERS_PAGE );

        long[] all_dbs = new long[ dbs1.length + dbs2.length + dbs3.length];
        int idx = 0;

        for ( int i = 0; i < dbs1.length; i++ )
        {
            all_dbs[ idx++ ] = dbs1[ i ];
        }

        for ( int i = 0; i < dbs2.length; i++ )
        {
            all_dbs[ idx++ ] = dbs2[ i ];
        }
				
				for ( int i = 0; i < dbs3.length; i++ )
        {
            all_dbs[ idx++ ] = dbs3[ i ];
        }

        return all_dbs;
    }

    public boolean hasTransaction()
    {
        return m_currentTransaction != NO_TRANSACTION;
    }

    /**
     * Needs an earlier begin, or validateTransactionStarted throws before anything is written.
     */
    public synchronized void commit() throws IOException
    {
        try
        {
		        checkInCritical();
		        m_inCritical++;
				    // Write the updated data pages, then the master page,
				    // then force everything to disk
				    validateTransactionStarted();
				    m_pageManager.forceToDisk(true);
				    ( (MasterPage) m_pageManager.getForWrite( MasterPage.MASTER_PAGE_NUM ) ) .setTransactionNum( m_currentTransaction );
				    
				    // The master page now carries this transaction's number, so open's comparison
				    // with the log's last number does not treat it as unfinished.
				    m_pageManager.forceToDisk( false );
				    // Start on the next transaction in the log file
				    m_logger.reset();
				    // Clearing the number ends the transaction; any further change needs another
				    // begin.
				    m_currentTransaction = NO_TRANSACTION;
				}
		    catch(ThreadDeath t)
		    {
		        handleThreadDeath(t);
		    }
		    finally
		    {
		        m_inCritical--;
		    }
    }

    public synchronized void begin() throws IOException
    {
				try
				{
						checkInCritical();
						m_inCritical++;
						// Pre-increment: if logger.open returned 7, this transaction is 8, and the
						// counter stays at 8 even if it is rolled back.
						m_currentTransaction = ++m_lastTransactionNum;
						
						MasterPage mp = (MasterPage) m_pageManager.getForWrite( MasterPage.MASTER_PAGE_NUM );
						// One timestamp goes both to the master page and to the log's transaction
						// start.
						long timestamp = System.currentTimeMillis();
						mp.setTransTimestamp( timestamp );
						m_logger.startTransaction( m_currentTransaction, timestamp );
				}
        catch(ThreadDeath t)
        {
            handleThreadDeath(t);
        }
        finally
        {
            m_inCritical--;
        }
    }

    /**
     * Aborts the current transaction. 
     * 
     * @throws IOException  if no transaction is active or the rollback fails
     */
    public synchronized void rollback() throws IOException
    {
        try
        {
            checkInCritical();
            m_inCritical++;
            // open also calls this during recovery, after setting m_currentTransaction; open does
            // not increment m_inCritical, so this nested call passes checkInCritical.
            validateTransactionStarted();

            try
            {
                // Any failure of the normal rollback, runtime errors included, switches to
                // rollbackRecover; a failure there propagates.
                m_logger.rollback();
            }
            catch (Throwable e)
            {
                // Fall back to recovery when the normal rollback fails
                m_logger.rollbackRecover();
            }

            // The restored pages are forced first; only then does the master page take this
            // transaction number, which brings it level with the log's number for the check in
            // open.
            m_pageManager.forceToDisk( false );
            ( (MasterPage) m_pageManager.getForWrite( MasterPage.MASTER_PAGE_NUM ) ).setTransactionNum( m_currentTransaction );
            // The second force writes the updated master page.
            m_pageManager.forceToDisk( false );
            m_logger.reset();
            m_currentTransaction = NO_TRANSACTION;
        }
        catch( ThreadDeath t )
        {
            handleThreadDeath( t );
        }
        finally
        {
            m_inCritical--;
        }
    }

    /**
     *  Closes the storage instance and deletes the storage file
     * and the log file.
     * 
     */
    public synchronized void destroy() throws IOException
    {
        try
        {
            // Closing first releases the files before they are deleted; the results of File.delete
            // are not checked, and the lock file is removed by doUnlock.
            close();
            (new File(m_storageFileName)).delete();
            (new File(m_logFileName)).delete();

            // Do nothing with the log file if it cannot be deleted.
        }
        finally
        {

        }
    }

    /**
     * Closes the storage.
     */
    public synchronized void close() throws IOException
    {
        try
        {
            // close skips checkInCritical, so it still works after a ThreadDeath; the increment
            // makes any guarded call reached during closing fail.
            m_inCritical++;
            closeSubsystems();
        }
        catch(ThreadDeath t)
        {
            handleThreadDeath(t);
        }
        finally
        {
            m_inCritical--;
        }
    }
    
    /**
     * Closes the page manager, then the logger, then releases the lock. A null page manager makes
     * repeat calls do nothing; if pageManager.close throws, the field stays set and the logger and
     * lock are left for a later call.
     */
    private void closeSubsystems() throws IOException
    {
        if( m_pageManager == null )
        {
            return;
        }
        m_pageManager.close();

        // A null page manager marks the storage as closed
        m_pageManager = null;
        m_logger.close();
        
        doUnlock();
    }

    /**
     * Returns the needed storage size. 
     * 
     * @return the size of the data file plus the length of the log
     */
    public long getStorageSize() throws IOException
    {
        // Needs an open storage: both subsystems are read with no null check.
        return m_pageManager.getFileSize() + m_logger.getLogLength();
    }
    
    public boolean isOpen()
    {
        return m_pageManager != null ;
    }
    
    /* (non-Javadoc)
     * 
     * Opens the database storage specified by storageName, and an associated log file if it exists
     * If needed, It recovers after a system down/crash and rollsback to the previous database 
     * transaction state (snapshot)
     */
    public synchronized void open( String storageFileName, boolean createNew, HashMap params )
        throws IOException
    {
    	// Becomes true only after every check passes; the finally block uses it to undo a partial
    	// open.
    	boolean opened = false;
    	try 
    	{
	        m_currentTransaction = NO_TRANSACTION;
	        m_logger = new Logger();

	        // The params map must be non-null, and the threshold, if present, must be an Integer
	        // or the cast fails.
	        Integer fullPageThreshold = ( Integer ) params.get( FULL_PAGE_THRESHOLD_PARAMETER );
	        m_pageManager = new PageManager(

	        fullPageThreshold != null ? fullPageThreshold.intValue() : FULL_PAGE_THRESHOLD_DEFAULT );

	        m_storageFileName = storageFileName;
	        // Both names need a .odb suffix; this is checked before locking, so a bad name fails
	        // without touching any file.
	        m_logFileName = getAuxFilePathname( storageFileName, LOG_FILE_SUFFIX, true );
	        m_lockFileName = getAuxFilePathname( storageFileName, LOCK_FILE_SUFFIX, true );
	        // The lock is taken before the data file opens; if the page manager's open throws, the
	        // lock is released at once, and the finally block then only drops the page manager
	        // because m_fileLock is null.
	        doLock();
	        try 
	        {
	        	m_pageManager.open( storageFileName, m_logger, params, createNew );
	        } 
	        catch ( IOException ioe )
	        {
	        	doUnlock();
	        	throw ioe;
	        }
	        
	        // A null master page means the data file holds no pages.
	        MasterPage masterPage = (MasterPage) m_pageManager.getForWrite( MasterPage.MASTER_PAGE_NUM );
	
	        // check if total file size is zero
	        if ( masterPage == null )
	        {
	            close();
	            throw new StorageFormatException( "The storage file \"" + storageFileName + "\" is empty" );
	        }
	
	        // verify version number
	        if ( masterPage.getVersion() != STORAGE_VERSION )
	        {
	            close();
	            throw new StorageFormatException( "The storage version of file \"" +storageFileName + 
	                                "\" is " + masterPage.getVersion() + " - mismatches the software version - " + STORAGE_VERSION );
	        }
	
	        // The logger is opened with the master page's timestamps and transaction number; its
	        // result seeds transaction numbering and decides below whether recovery is needed.
	        m_lastTransactionNum = m_logger.open( m_logFileName,
		                                              masterPage.getDBTimestamp(),
		                                              masterPage.getTransTimestamp(),
		                                              masterPage.getTransactionNum(),
		                                              m_pageManager,
		                                              m_pageManager.getDoFileSync() );
	
	        // match time stamps
	        if ( m_logger.getDBTimestamp() != masterPage.getDBTimestamp() )
	        {
	            // A log whose DB timestamp differs from the master page's is rejected, and the
	            // storage is closed before throwing.
	            close();
	            throw new StorageFormatException( getMismatchErrorString( storageFileName, m_logFileName ) );
	        }
	
	
	        // roll-back the log file transactions that didn't match the data file
	        if ( m_lastTransactionNum > masterPage.getTransactionNum() )
	        {
	            // A log number above the master page's marks an unfinished transaction; making it
	            // current lets rollback undo it. E.g. master 41 and log 42 roll back 42, while
	            // master 42 and log 42 only reset the log.
	            m_currentTransaction = m_lastTransactionNum;
	            rollback();//rollback calls forceToDisk( false );
	        }
	        else
	        {
	            m_logger.reset();
	        }
	        opened = true;
    	}
    	finally 
    	{
    		// A failed open leaves the storage closed and unlocked. Only while the lock is held is
    		// the data file open; before that the page manager is just dropped.
    		if ( !opened )
    		{
    			if ( m_fileLock != null )
    				close();
    			else
    				m_pageManager = null;
    		}
    	}
    }
    
    // Use the existence of m_fileLock to determine if storage is locked -- if we
    //  have a reference to it then it is our lock.
    private void doLock() throws IOException
    {
        boolean gotLock;
        
        m_lockFile = new File(m_lockFileName);
        // tryLock returns null when another process holds the lock and throws
        // OverlappingFileLockException when this JVM already holds it. The file stays open through
        // its channel, which doUnlock closes. A channel that got no lock is closed here, except
        // after OverlappingFileLockException, since closing it would also drop this JVM's lock.
        FileChannel channel = (new RandomAccessFile(m_lockFile, "rw")).getChannel();
        try
        {
            // tryLock does not block; a null result means another process holds the lock.
            m_fileLock = channel.tryLock();
        }
        catch (IOException e)
        {
            channel.close();
            throw e;
        }
         
        gotLock =  (m_fileLock!= null);
       
        if( ! gotLock )
        {
            channel.close();
            throw new IOException( m_storageFileName + " is locked by another process" );
        }
    }
    
    /**
     * Does nothing unless this instance holds the lock. It releases the lock, closes its channel
     * and deletes the lock file in finally even if those steps fail; an IOException is only
     * printed.
     */
    private void doUnlock()
    {
        if( m_fileLock == null )
        {
            return;
        }
        try
        {
            m_fileLock.release();
            FileChannel ch  = m_fileLock.channel();
            if( ch != null )
            {
                ch.close();
            }
            // Reached only after release and close succeed; otherwise m_fileLock stays set.
            m_fileLock = null;
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            if( m_lockFile != null )
            {
                m_lockFile.delete();
            }
            
        }
    }
    
    private static String getMismatchErrorString( String storageFile, String logFile )
    {
        return "The log file \"" +  logFile + "\" mismatches the storage file \"" + storageFile + "\"";
    }
    
    /**
     * Checks case-insensitively that the name ends in .odb, then swaps those last four characters
     * for the extension; e.g. db/Shop.ODB with .lck gives db/Shop.lck. A name shorter than the
     * suffix fails the check.
     */
    private String getAuxFilePathname( String storageFileName, String extension, boolean required )
        throws IOException
    {
        int pos = storageFileName.length() -( DATA_FILE_SUFFIX ).length() ;
        if ( required
             && ( pos < 0 || !storageFileName.substring( pos ).equalsIgnoreCase( DATA_FILE_SUFFIX ) ) )
        {
            throw new IOException( "Storage pathnames require a .odb extension." );

        }
        return storageFileName.substring( 0, pos ) + extension;
    }
        
    void validateTransactionNotStarted() throws IOException
    {
        if ( m_currentTransaction != NO_TRANSACTION )
        {
            throw new IOException( "There is already an active transaction" );
        }
    }
    
    /**
     * Every change path calls this first: commit, rollback, allocate, delete and update.
     */
    void validateTransactionStarted() throws IOException
    {
        if ( m_currentTransaction == NO_TRANSACTION )
        {
            throw new IOException( "The storage cannot be modified without starting a transaction" );
        }
    }
    
     /**
     * Allocates an object in a data page and returns its dbkey.
     * 
     */
    public synchronized long allocate(int classType, byte objectType, int objectSize) throws IOException
    {
        try
        {
            checkInCritical();
            m_inCritical++;

            validateTransactionStarted();
            // The public object type is mapped to a page type here, because doAllocate takes page
            // types only. No source bytes are given, so nothing is copied in, and the zero dbkey
            // lets the page manager choose the pages.
            return doAllocate(classType, Page.mapPageType(objectType), objectSize, null , 0, NO_TRANSACTION, true);
        }
        catch(ThreadDeath t)
        {
            handleThreadDeath(t);
        }
        finally
        {
            m_inCritical--;
        }
        return NO_TRANSACTION;
    }
    
    /**
     * Lays out objectSize bytes as a chain of fragments, each as large as its page's free space
     * allows, and returns the lead's dbkey. A non-zero dbkey puts the lead into that exact page
     * and slot, so a resized object keeps its dbkey.
     */
    private long doAllocate( 
        int classType, byte objectType, int objectSize, byte src[], int offset, long dbkey, boolean newFragment )
        throws IOException
    {
        boolean     	endLoop = false;
        ObjectsBuffer   objectsBuffer;
        int         	remainingSize   = objectSize;
        ObjectFragment  objectFragment;
        DataPage        dataPage     	= null;
        DataPage        prevDataPage  	= null;
        long        	rootDbkey       = 0;
        boolean         firstFragment   = true;

		short bufferUnallocated;
		short bufferSize;
		long pageNumber = -1;
        byte slot = 0 ;
        byte prevSlot = 0 ;
        int srcOffset = offset;

        do
        {
			dataPage = null;
			
			// Get the data page only if the dbkey is provided, and that this is the 1st insert operation
			if ( firstFragment && dbkey != NO_TRANSACTION )
			// always read this page for write
			{
				dataPage = (DataPage) m_pageManager.getForWrite(Dbkey.getPageNumber( dbkey ) );
			}
			else
			{
				// Later fragments, and the lead when no dbkey is given, go into a page the page
				// manager picks for the bytes still left.
				dataPage = m_pageManager.getAvailablePage( objectType, remainingSize, m_currentTransaction );
			}
			
			pageNumber = dataPage.getPageNum();
			objectsBuffer = dataPage.getObjectsBuffer();
			bufferUnallocated = objectsBuffer.getFreeSpace();
			// E.g. 10000 bytes with 4000 free gives a 4000-byte lead; a next page with 8000 free
			// takes the remaining 6000 as the last fragment.
			bufferSize = (short) MIN( remainingSize, bufferUnallocated );

			boolean requestedSlotUsed = false;
			byte requestedSlot = 0;

			if ( firstFragment )
			{
				if ( dbkey != NO_TRANSACTION )
				// this method call is part of an update operation where
				// the fragment must be added to a particular slot
				{
					requestedSlotUsed = true;
					requestedSlot = Dbkey.getSlot( dbkey );
				}
			}
			
			// Passes size, class type, lead flag, whether this fragment ends the object, the
			// requested slot if any, and firstFragment && newFragment; update passes newFragment
			// as false.
			slot = objectsBuffer.allocate(bufferSize, classType, firstFragment,
										  bufferSize >= remainingSize, requestedSlotUsed, requestedSlot,
										  firstFragment && newFragment);
			
			objectFragment = objectsBuffer.getObjectFragment(slot);

			if ( src != null )
			{
				objectFragment.updateData( src, srcOffset ); ;
			}

			if( firstFragment )
			{
				if( bufferSize < remainingSize )
				{
					// The total length is set on the lead here only when the object continues past
					// this fragment.
					objectFragment.setObjectLength( objectSize );
				
				}
			}

			dbkey = Dbkey.createDbkey( pageNumber, slot );
			
			if ( firstFragment )
			{
				rootDbkey = dbkey;
			}
				
			m_pageManager.doneUpdate(dataPage, objectType, m_currentTransaction);

			// chain the new fragment to the previous one
			if ( prevDataPage != null )
			{
				// The previous page is fetched for write again after this page's doneUpdate, and
				// its fragment is linked to the new dbkey; each link is written only once the next
				// fragment exists.
				prevDataPage = (DataPage) m_pageManager.getForWrite( prevDataPage.getPageNum() );
				prevDataPage.getObjectsBuffer().getObjectFragment( prevSlot ).setNextFragmentDbkey( dbkey );
				m_pageManager.doneUpdate(prevDataPage, objectType, m_currentTransaction);
			}

			if ( remainingSize - bufferSize <= 0 )
				// check for last fragment condition
			{
				endLoop = true;
			}
			
			srcOffset += bufferSize;
			remainingSize -= bufferSize;
			prevDataPage = dataPage;
			prevSlot = slot;
			firstFragment = false;
        }
        while ( !endLoop );

        return rootDbkey;
    }

    /**
     * Overwrites an object of unchanged size in place, fragment by fragment, taking as many bytes
     * from src as each fragment holds; the chain's layout stays as it is. A missing page or
     * fragment is raised as an Error.
     */
    private boolean doUpdate(long dbkey, byte src[], int offset ) throws IOException
    {
        boolean         endLoop = false;
        DataPage        dataPage;
        ObjectsBuffer   objectsBuffer;
        long            nextFragmentDbkey = 0;
        ObjectFragment  objectFragment;
        short           bufferSize;
        long            currentDbkey = dbkey;
        boolean       		firstFragment = true;
        int srcOffset = offset;
        boolean requiresInitialization = false;
            
        do
        {
            dataPage = (DataPage) m_pageManager.getForWrite(Dbkey.getPageNumber( currentDbkey ));

            if (  dataPage == null )
                throw new Error( "Page " + Dbkey.getPageNumber( currentDbkey ) + " is missing. ");

            objectsBuffer = dataPage.getObjectsBuffer();
            objectFragment = objectsBuffer.getObjectFragment( Dbkey.getSlot( currentDbkey ) );

            if ( objectFragment == null )
                throw new Error( "Fragment " + Dbkey.getSlot( currentDbkey ) + " is missing.");

            if ( objectFragment.isLastFragment() )
                endLoop = true;
            else
                nextFragmentDbkey = objectFragment.getNextFragmentDbkey();
			
			if ( objectFragment.isLeadFragment() )
			{
   			    //The objectInitialized flag is only set on the lead fragment.
   			    requiresInitialization = objectFragment.notInitialized();
			    // The lead's initialized state, read before it is set here, decides the last
			    // replace argument for this fragment and every later one in the chain.
			    objectFragment.setInitialized();
			}
			
			bufferSize = objectFragment.getFragmentLength();

			// Direct update the fragment in place
		    objectsBuffer.replace(Dbkey.getSlot( currentDbkey ), src, srcOffset, bufferSize, !requiresInitialization );

		    m_pageManager.doneUpdate(dataPage, dataPage.getPageType(), m_currentTransaction);

		    if ( !endLoop )
		    {
		        srcOffset += bufferSize;
		        currentDbkey = nextFragmentDbkey;
		        firstFragment = false;
		    }
        }
        while ( !endLoop );

        return true;
    }
    
    /**
     * Frees every fragment of the chain and returns the total length read from the lead.
     * preserveLog goes to doneUpdate for each page: delete passes true and update's reallocation
     * passes false.
     */
    private long doDelete( long dbkey, boolean preserveLog ) throws IOException 
    {
        boolean        endLoop = false;
        DataPage       dataPage;
        ObjectsBuffer  objectsBuffer;
        long           nextFragmentDbkey = 0;
        ObjectFragment objectFragment;
        boolean        firstFragment = true;
        long			objectSize = 0;
        long            currentDbkey = dbkey;

        do
        {
            dataPage = (DataPage) m_pageManager.getForWrite(Dbkey.getPageNumber( currentDbkey ));

            if ( dataPage == null  )
                throw new IOException( dbkey + " was not found" );

            objectsBuffer = dataPage.getObjectsBuffer();
            objectFragment = objectsBuffer.getObjectFragment( Dbkey.getSlot( currentDbkey ) );

            if ( objectFragment == null || ( firstFragment && !objectFragment.isLeadFragment() ) )
            {
                // The page taken for write is handed back through doneUpdate before the throw.
                m_pageManager.doneUpdate(dataPage, dataPage.getPageType(), m_currentTransaction);
                throw new IOException( dbkey + " was not found" );
            }
            
            if( firstFragment )
            {
            	objectSize = objectFragment.getObjectLength();
            }
            
            if ( objectFragment.isLastFragment() )
                endLoop = true;
            else
                nextFragmentDbkey = objectFragment.getNextFragmentDbkey();
            
            objectsBuffer.delete( Dbkey.getSlot( currentDbkey ) );
            m_pageManager.doneUpdate(dataPage, dataPage.getPageType(), m_currentTransaction, preserveLog );
            
            if ( !endLoop )
            {
                currentDbkey = nextFragmentDbkey;
                firstFragment = false;
            }
        }
        while ( !endLoop );

        return objectSize;
    }
    
    public synchronized long delete( long dbkey ) throws IOException
    {
	    try
	    {		
            checkInCritical();
            m_inCritical++;
            validateTransactionStarted();
            // Returns the deleted object's total length.
            return doDelete( dbkey, true );
    	}
	    catch(ThreadDeath t)
	    {
	        handleThreadDeath(t);
	    }
		finally
		{
            m_inCritical--;
		}
	    return NO_TRANSACTION;
    }

    /**
     * Picks one of three paths. A single-fragment object is rewritten in its own page when the new
     * length fits there. A longer chain keeps its layout when the length is unchanged. Otherwise
     * the object is deleted and reallocated at the same dbkey.
     */
    public synchronized void update(long dbkey, byte src[], int offset, int length) throws IOException
    {
        DataPage dataPage;
        boolean immutable;
        boolean fitsInPlace;
        boolean sameSize;
        boolean preserveLog;
        byte slot;
        ObjectFragment objectFragment;
        ObjectsBuffer objectsBuffer;
        ObjectInfo objectInfo;
        
        try
        {
            checkInCritical();
            m_inCritical++;
            validateTransactionStarted();

            dataPage = (DataPage) m_pageManager.getForRead( Dbkey.getPageNumber( dbkey ) );

            if ( dataPage == null )
                throw new IOException( dbkey + " was not found " );

        	byte pageType = dataPage.getPageType();
        	
            objectsBuffer = dataPage.getObjectsBuffer();
            objectFragment = objectsBuffer.getObjectFragment( Dbkey.getSlot( dbkey ) );
            
            if ( dataPage.getPageType() == Page.BLOBS_PAGE )
            {
                immutable = true;
            }
            else
            {
                immutable = false;
            }
            
            if ( objectFragment == null || !objectFragment.isLeadFragment() ) 
            {
                throw new IOException( dbkey + " was not found " );
            }
            
            // Read before any write below marks the object initialized.
            boolean firstTimeForObject = objectFragment.notInitialized();
            
            objectInfo = new ObjectInfo( objectFragment.getClassType(), (int) objectFragment.getObjectLength() );
            
            // The object's own fragment counts as free space: e.g. 200 free plus a 300-byte
            // fragment allows up to 500 bytes. The next line limits this to objects whose lead is
            // also the last fragment.
            fitsInPlace = objectsBuffer.getFreeSpace() + objectFragment.getFragmentLength() >= length;
            fitsInPlace = objectFragment.isLastFragment() && fitsInPlace;
            sameSize = ( length == objectFragment.getObjectLength() );
            // The log is skipped only for the first write of an object at its allocated size.
            preserveLog = (!firstTimeForObject || !sameSize );
            
            // Immutable pages cannot change in size, but ok if first time
            if ( !firstTimeForObject && immutable  && !sameSize)
            	throw new Error( "Cannot update objects in immutable pages" );
            
            if ( fitsInPlace )
            // Direct update the fragment in place
            {
                // Fetched again for write; the earlier read served only the checks above.
                dataPage = (DataPage) m_pageManager.getForWrite( Dbkey.getPageNumber( dbkey ) ); 
                objectsBuffer = dataPage.getObjectsBuffer();
                slot = Dbkey.getSlot( dbkey );
                objectsBuffer.replace(slot, src, offset, (short) length, preserveLog );
                objectsBuffer.getObjectFragment( slot ).setInitialized();
                m_pageManager.doneUpdate(dataPage, dataPage.getPageType(), m_currentTransaction);
            }
            else
            {
                if ( sameSize )
                // same size fragmented object
                {
                    // An unchanged length that does not fit in place means several fragments,
                    // since a single fragment of the same length always fits.
                    doUpdate( dbkey, src, offset );
                }
                else
                {
                    // Deletes without preserving the log, then reallocates from the same page and
                    // slot with the old class type; pageType is already a page type, so it is not
                    // mapped.
                    doDelete( dbkey, false );
                    doAllocate( objectInfo.getClassType(), pageType, length, src, offset, dbkey, false );
                }
            }
        }
        catch ( ArrayIndexOutOfBoundsException e )
        {
            // Prints the dbkey and bounds for diagnosis, then rethrows unchanged.
            System.out.println( "ArrayIndexOutOfBoundsException at storage.impl.Storage:"+
								" dbkey "+ dbkey+
								" offset "+ offset+
								" src.length "+ src.length+
								" length "+ length);
            throw e;
        }
        catch(ThreadDeath t)
        {
            handleThreadDeath(t);
        }
        finally
        {
            m_inCritical--;
        }
    }

    /**
     * We get here when either (a) the user is attempting to use the Storage
     * object in the process of being shutdown or (b) the thread
     * has been hit by a ThreadDeath.
     * @throws IOException 
     */
    private void checkInCritical() throws IOException
    {
        // Passes only if no ThreadDeath was seen and no guarded call is running. Since the guarded
        // methods are synchronized, only a nested call on the thread already inside can find the
        // count positive. A refusal closes the subsystems before throwing.
        if (!m_threadDeath && m_inCritical <= 0)
            return;

        try { closeSubsystems(); } catch (IOException e) {} // okay if fails

        throw new IOException( "Tried to access database " + m_storageFileName + 
                                " during the shutdown sequence." );                
    }
    
	private void handleThreadDeath(ThreadDeath t)
	{
		// Closes the subsystems and ignores I/O errors, then marks the instance so later guarded
		// calls fail, and rethrows so the thread still ends.
		try { closeSubsystems(); } catch (IOException e) {} // okay if fails
		m_threadDeath = true;
		
		throw t;
	}

}
