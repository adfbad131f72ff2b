package com.bradetec.storage.impl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

/**
 * Handles data base front end functionality Keeps a header page in cache plus a
 * parameterizable number of regular pages. Tries to reuse pages by maintaining
 * the FULL and NOT FULL page chains. Uses a write ahead log to guarantee
 * durability, and allows undo via the interface methods. Allows caller to select
 * a page for the latest update and doneUpdate completes the process, updating
 * the page FULL and NON FULL chains.
 * 
 * 
 */
final class PageManager implements IRollbackAble {
	// Parameter keys for the optional map passed to open
	public static final String WRITE_DIRTY_PAGES_THRESHOLD_PARAMETER = "WRITE_DIRTY_PAGES_THRESHOLD";

	public static final String DO_FILE_SYNC_PARAMETER = "DO_FILE_SYNC";

	public static final String INDEX_CACHE_SIZE_PARAMETER = "INDEX_CACHE_SIZE";

	public static final String BLOBS_CACHE_SIZE_PARAMETER = "BLOBS_CACHE_SIZE";

	public static final String HEADERS_CACHE_SIZE_PARAMETER = "HEADERS_CACHE_SIZE";

	public static final String FREE_PAGES_CACHE_SIZE_PARAMETER = "FREE_PAGES_CACHE_SIZE";

	public static final String REUSE_PAGE_THRESHOLD_PARAMETER = "REUSE_PAGE_THRESHOLD";

	public static final String USE_MORE_FREE_PAGES_FOR_HEADER_OBJECTS_PARAMETER =
			"USE_MORE_FREE_PAGES_FOR_HEADER_OBJECTS";

	// Defaults for parameters
	private static final int WRITE_DIRTY_PAGES_THRESHOLD_DEFAULT = 100;

	private static final boolean DO_FILE_SYNC_DEFAULT = true;

	public static final int REUSE_PAGE_THRESHOLD_DEFAULT = 0;

	// Number of separate page caches
	private static final int NUMBER_OF_CACHES = 4;

	private static final int INDEX_CACHE_SIZE_DEFAULT = 1000;

	private static final int BLOBS_CACHE_SIZE_DEFAULT = 500;

	private static final int HEADERS_CACHE_SIZE_DEFAULT = 500;

	private static final int FREE_PAGES_CACHE_SIZE_DEFAULT = 500;

	// Provides page level file access semantics
	private CachedPagesFile m_cachedPagesFile;

	// True if forces to disk are flushed to disk
	private boolean m_doFileSync;

	// Handles storage of update information notes for rollback
	private Logger m_logger;

	// Reused notes for write to log
	private PageChainNextNote m_pageChainNextNote;

	private PageChainPrevNote m_pageChainPrevNote;

	private PageTypeNote m_pageTypeNote;

	private ChainAnchorNote m_chainAnchorNote;

	// Threshold used to determine USED/FULL page chains
	private int m_fullPageThreshold;

	// Threshold used to determine how full a page must be before we reuse it
	private int m_reusePageThreshold;

	// Keeps track of the last header page (dbkey) used for storage
	private long m_lastHeaderPageUsed;
	
	// _UseMoreFreePagesExperiment is no longer supported, we will use
	// this boolean param instead
	// this means:
	// we will used the last page used for headers until its full then we'll
	// switch to free pages
	private boolean m_useMoreFreePagesForHeaderObjects;

	/**
	 * Creates PageManager and initializes data structures
	 * 
	 * @param fullThreshold
	 *            threshold which determines the USED and FULL page chains
	 */
	PageManager(int fullThreshold) {
		// _UseMoreFreePagesExperiment is no longer supported
		if (System.getProperty("_UseMoreFreePagesExperiment") != null) {
			// Any value of this system property stops construction with an Error; the setting now
			// comes only through the open parameters.
			throw new Error(
					"_UseMoreFreePagesExperiment is not supported, " +
					"use the " + 
					USE_MORE_FREE_PAGES_FOR_HEADER_OBJECTS_PARAMETER +
					" boolean db parameter.");
		}
		
		// Values whose size reaches this threshold skip the used chains in getAvailablePage and
		// take a free page.
		m_fullPageThreshold = fullThreshold;
		m_cachedPagesFile = new CachedPagesFile();
		m_pageChainNextNote = new PageChainNextNote();
		m_pageChainPrevNote = new PageChainPrevNote();
		m_pageTypeNote = new PageTypeNote();
		m_chainAnchorNote = new ChainAnchorNote();

		// -1 matches no page number, so header requests skip the used chain until getAvailablePage
		// hands out a header page.
		m_lastHeaderPageUsed = Page.UNKNOWN_PAGE_NUM;
		// Stays in force unless open receives the USE_MORE_FREE_PAGES_FOR_HEADER_OBJECTS
		// parameter.
		m_useMoreFreePagesForHeaderObjects = true;
	}

	/**
	 * Retrieves file system specific metrics at the IO level
	 * 
	 * @param result
	 *            properties collection to fill in
	 * @param prefix
	 *            prefix for each property key
	 */
	void getMetrics(Properties result, String prefix) {
		m_cachedPagesFile.getMetrics(result, prefix);
	}

	/**
	 * Undoes modifications to the managed pages
	 * 
	 * @param rollbackInfo
	 *            information allowing page level undo
	 * @throws IOException
	 *             for IO errors in writing and reading the log file Exceptions
	 *             in this routine are handled to allow for recovery on startup
	 *             after a corrupted close.
	 */
	public void undo(INote rollbackInfo) throws java.io.IOException {
		try {
			IObjectsBufferNote note;
			IPageNote pageNote;
			DataPage page = null;
			boolean bufferNote = rollbackInfo instanceof IObjectsBufferNote;
			// Only page notes and objects buffer notes need a data page; anchor notes change the
			// master page instead.
			if (rollbackInfo instanceof IPageNote || bufferNote) {
				page = (DataPage) m_cachedPagesFile.get(true, rollbackInfo
						.getPageNum());
				// If the page cannot be fetched for write, the note is dropped and that change
				// stays in place.
				if (page == null) {
					// we can't fix this page
					return;
				}
			}

			if (bufferNote) {
				note = (IObjectsBufferNote) rollbackInfo;
				page.getObjectsBuffer().undo(note);
			} else if (rollbackInfo instanceof IPageNote) {
				pageNote = (IPageNote) rollbackInfo;
				undo(pageNote, page);
			} else if (rollbackInfo instanceof ChainAnchorNote) {
				ChainAnchorNote chainAnchor = (ChainAnchorNote) rollbackInfo;
				undoAnchorModification(chainAnchor);
			} else
				// Assume programmer error in this case
				throw new Error("Unknwon note");
		} catch (CorruptPageException cex) {
			// A corrupted page cannot be undone, the note is skipped
		}
	}

	/**
	 * Changes page chain anchor values
	 * 
	 * @param note
	 *            containing the old anchor value the anchor is set back to the
	 *            stored value
	 * @throws IOException
	 *             for file access errors
	 */
	void undoAnchorModification(ChainAnchorNote note) throws IOException {
		// Page 0 is the master page, which holds the first and last anchor of every chain.
		MasterPage master = (MasterPage) m_cachedPagesFile.get(true, MasterPage.MASTER_PAGE_NUM);
		// m_prevPageNumber holds the anchor value from before the change, either the first or the
		// last anchor as m_first says.
		if (note.m_first)
			master.setChainFirst(note.m_anchorNumber, note.m_prevPageNumber);
		else
			master.setChainLast(note.m_anchorNumber, note.m_prevPageNumber);
	}

	/**
	 * Undos changes to a page
	 * 
	 * @param note
	 *            contains information about the update
	 * @param page
	 *            to be modified
	 * @throws IOException
	 *             for file access errors
	 */
	private void undo(IPageNote note, DataPage page) throws IOException {
		// Chain notes also restore the chain number, because putFirstOnChain and putLastOnChain
		// change the links and the chain number together.
		if (note instanceof PageChainNextNote) {
			PageChainNextNote pageChainNextNote = (PageChainNextNote) note;
			page.setChainNext(pageChainNextNote.m_oldNextPage);
			page.setChainNum(pageChainNextNote.m_chainNumber);
		} else if (note instanceof PageChainPrevNote) {
			PageChainPrevNote pageChainPrevNote = (PageChainPrevNote) note;
			page.setChainPrev(pageChainPrevNote.m_oldPrevPage);
			page.setChainNum(pageChainPrevNote.m_chainNumber);
		} else if (note instanceof PageTypeNote) {
			page.setPageType(((PageTypeNote) note).m_pageType);
		} else if (note instanceof RecentTransactionNote) {
			RecentTransactionNote tranNote = (RecentTransactionNote) note;
			page.getObjectsBuffer().setTransactionNum(
					tranNote.m_oldTransactionNum, false);
		} else
			throw new Error("Unknown note");
	}

	/**
	 * Used to remove a range of pages from the data base. Usually used to
	 * remove a partially allocated range used during the allocation of
	 * contiguous blobs byte ranges. The pages must be initially on the free
	 * chain
	 * 
	 * @param pageNum
	 *            start page for the range
	 * @param lastPageNum
	 *            last page of the range
	 * @throws IOException
	 *             for IO level file access errors
	 */
	void deallocate(long pageNum, long lastPageNum) throws IOException {
		m_cachedPagesFile.deallocate(pageNum, lastPageNum);
	}

	/**
	 * Opens the database, initializing the set of pages and reading the master
	 * record If necessary allocates the MasterPage from the file system
	 * 
	 * @param fileName
	 *            file system name of the data base
	 * @param logger
	 *            for rollback information
	 * @param param
	 *            optional set containing tuning parameters for the managers
	 *            algorithm
	 * @param createNew
	 *            true if this is a new data base
	 * @throws IOException
	 *             for io errors accessing files
	 */
	void open(String fileName, Logger logger, HashMap param, boolean createNew)
			throws IOException {
		// param must not be null, but every key is optional; a value of the wrong type fails the
		// cast with ClassCastException.
		Integer dirtyThresholdParam = (Integer) param
				.get(WRITE_DIRTY_PAGES_THRESHOLD_PARAMETER);
		Boolean fileSyncParam = (Boolean) param.get(DO_FILE_SYNC_PARAMETER);
		// A missing DO_FILE_SYNC means sync, the same as DO_FILE_SYNC_DEFAULT.
		m_doFileSync = fileSyncParam != null ? fileSyncParam.booleanValue() : DO_FILE_SYNC_DEFAULT;
		m_logger = logger;

		Integer reuseParam = (Integer) param
				.get(REUSE_PAGE_THRESHOLD_PARAMETER);
		m_reusePageThreshold = reuseParam == null ? REUSE_PAGE_THRESHOLD_DEFAULT : reuseParam.intValue();

		Boolean moreFreePagesParam = (Boolean) param
				.get(USE_MORE_FREE_PAGES_FOR_HEADER_OBJECTS_PARAMETER);
		if(moreFreePagesParam != null) {
			m_useMoreFreePagesForHeaderObjects = moreFreePagesParam.booleanValue();
		}
		
		if (m_reusePageThreshold != 0) {
			System.out.println("REUSE_PAGE_THRESHOLD is "
					+ m_reusePageThreshold);
		}
		// A value outside 0 to 100 aborts open with an Error before the file is opened.
		if (m_reusePageThreshold < 0 || m_reusePageThreshold > 100) {
			throw new Error("REUSE_PAGE_THRESHOLD is set to "
					+ m_reusePageThreshold
					+ ", "
					+ " must be in the 0 to 100 range.");
		}

		// A missing dirty page threshold falls back to 100.
		m_cachedPagesFile.open(fileName, logger, getCacheCapacities(param),
				createNew, m_doFileSync,
				dirtyThresholdParam != null ? dirtyThresholdParam.intValue()
						: WRITE_DIRTY_PAGES_THRESHOLD_DEFAULT);

		// A new file gets its master page written and forced at once, so the chain anchors are on
		// disk before any data page is.
		if (createNew) {
			m_cachedPagesFile.allocateMasterPage();
			// TBD: Optimize to one write
			m_cachedPagesFile.writeMaster();
			forceToDisk(true);
		}
	}

	/**
	 * Determines whether to do file sync to disk on flushes
	 * 
	 * @return true if file sync is performed on forced flushes to disk
	 */
	boolean getDoFileSync() {
		return m_doFileSync;
	}

	/**
	 * Retrieves cache capacities from the parameter set
	 * 
	 * @param param
	 *            set of parameters
	 * @return array of ints containing the cache capacatise for each cacheId
	 */
	private int[] getCacheCapacities(HashMap param) {
		Integer indexSize = (Integer) param.get(INDEX_CACHE_SIZE_PARAMETER);
		Integer blobsSize = (Integer) param.get(BLOBS_CACHE_SIZE_PARAMETER);
		Integer headersSize = (Integer) param.get(HEADERS_CACHE_SIZE_PARAMETER);
		Integer freePagesSize = (Integer) param
				.get(FREE_PAGES_CACHE_SIZE_PARAMETER);

		// The array index is the cache id: 0 index, 1 blobs, 2 headers, 3 free pages.
		int[] capacity = new int[NUMBER_OF_CACHES];
		capacity[Page.INDEX_PAGE] = (indexSize != null ? indexSize
				.intValue()
				: INDEX_CACHE_SIZE_DEFAULT);
		capacity[Page.BLOBS_PAGE] = (blobsSize != null ? blobsSize
				.intValue()
				: BLOBS_CACHE_SIZE_DEFAULT);
		capacity[Page.HEADERS_PAGE] = (headersSize != null ? headersSize
				.intValue()
				: HEADERS_CACHE_SIZE_DEFAULT);
		capacity[Page.FREE_PAGE] = (freePagesSize != null ? freePagesSize
				.intValue()
				: FREE_PAGES_CACHE_SIZE_DEFAULT);
		return capacity;
	}

	/**
	 * Method for expert level debugging of page allocation algorithm
	 * 
	 * @throws IOException
	 *             for file access errors
	 */
	void getListDEBUG() throws IOException {
		ArrayList list = new ArrayList();
		long acceptedCount;
		long totalAlloc;
		MasterPage master = (MasterPage) m_cachedPagesFile.get(false, MasterPage.MASTER_PAGE_NUM);

		acceptedCount = 0;
		// The loop value is used directly as an anchor. It covers the free chain 0 and the used
		// and full chains 1 to 6, and each pass prints only the pages that chain added.
		for (byte type = 0; type <= 6; type++) {
			getList(master, list, type);
			System.out.println("  ** Page count in chain " + type + ": "
					+ (list.size() - acceptedCount));
			acceptedCount = list.size();
		}

		totalAlloc = m_cachedPagesFile.getAllocatedCount();
		// Master page not part of the lists
		acceptedCount++;

		System.out.println("** Total allocated: " + totalAlloc);
		System.out.println("** Total acounted for: " + acceptedCount);
		// Every allocated page except the master must be on exactly one of the seven chains, or
		// this Error is thrown.
		if (totalAlloc != acceptedCount)
			throw new Error("Page allocation error.");
	}

	/**
	 * Method for expert level debugging of page allocation algorithm
	 * 
	 * @param type
	 *            selector for the chain to return
	 * @return long array of all page dbkeys in the given chain
	 * @throws IOException
	 *             for file access errors
	 */
	long[] getList(byte type) throws IOException {
		ArrayList list = new ArrayList();
		MasterPage master = (MasterPage) m_cachedPagesFile.get(false, MasterPage.MASTER_PAGE_NUM);
		// Pages from the used chain come before pages from the full chain.
		getList(master, list, usedAnchorFromType(type));
		getList(master, list, fullAnchorFromType(type));
		long[] results = new long[list.size()];
		for (int i = 0; i < list.size(); i++)
			results[i] = ((Long) list.get(i)).longValue();
		return results;
	}

	/**
	 * Appends the page numbers of the chain starting at the given anchor
	 * 
	 * @param master
	 *            master page holding the chain anchors
	 * @param list
	 *            list receiving the page numbers
	 * @param anchor
	 *            the anchor selecting the chain
	 * @throws IOException
	 *             for file access errors
	 */
	private void getList(MasterPage master, ArrayList list, byte anchor)
			throws IOException {
		// Page number 0 ends a chain, since page 0 is the master and is never linked.
		long pageNum = master.getChainFirst(anchor);
		// Walk the chain accumulating dbkeys
		while (pageNum != 0) {
			list.add(new Long(pageNum));
			DataPage page = (DataPage) m_cachedPagesFile.get(false, pageNum);
			pageNum = page.getChainNext();
		}
	}

	/**
	 * Retrieves a page for shared read access
	 * 
	 * @param pageNum
	 *            page number of the page to retrieve
	 * @return a page formatted for shared read access
	 * @throws IOException
	 *             for inderlying io problems
	 */
	Page getForRead(long pageNum) throws IOException {
		return m_cachedPagesFile.get(false, pageNum);
	}

	/**
	 * Retrieves a page for exclusive write access
	 * 
	 * @param pageNum
	 *            page number of the page to retrieve
	 * @return a page formatted for exclusive write access
	 * @throws IOException
	 *             for inderlying io problems
	 */
	Page getForWrite(long pageNum) throws IOException {
		return m_cachedPagesFile.get(true, pageNum);
	}

	/**
	 * Converts page type into used page chain
	 * 
	 * @param pageType
	 *            the type of required page
	 * @return the chain number for used pages of the given type
	 */
	private static byte usedAnchorFromType(byte pageType) {
		byte anchor = 0;
		// Anchors come in pairs, with the full anchor one below the used anchor: type 0 uses 2 and
		// 1, type 2 uses 4 and 3, type 1 uses 6 and 5. Anchor 0 is the free chain.
		switch (pageType) {
		case Page.INDEX_PAGE:
			anchor = MasterPage.USED_INDEX_CHAIN_ANCHOR;
			break;
		case Page.BLOBS_PAGE:
			anchor = MasterPage.USED_BLOB_CHAIN_ANCHOR;
			break;
		case Page.HEADERS_PAGE:
			anchor = MasterPage.USED_HEADER_CHAIN_ANCHOR;
			break;
		default:
			throw new Error("Illegal value " + pageType);
		}
		return anchor;
	}

	/**
	 * Converts page type into full page chain
	 * 
	 * @param pageType
	 *            the type of required page
	 * @return the chain number for full pages of the given type
	 */
	private static byte fullAnchorFromType(byte pageType) {
		byte anchor = 0;
		// Must stay paired with usedAnchorFromType.
		switch (pageType) {
		case Page.INDEX_PAGE:
			anchor = MasterPage.FULL_INDEX_CHAIN_ANCHOR;
			break;
		case Page.BLOBS_PAGE:
			anchor = MasterPage.FULL_BLOB_CHAIN_ANCHOR;
			break;
		case Page.HEADERS_PAGE:
			anchor = MasterPage.FULL_HEADER_CHAIN_ANCHOR;
			break;
		default:
			throw new Error("Illegal value " + pageType);
		}
		return anchor;
	}

	/**
	 * Retrieves a page from the used chain for the given type. If no page is
	 * available allocate a page from the file.
	 * 
	 * @param pageType
	 *            type of page requested
	 * @param size
	 *            estimated size of the value to be stored
	 * @return freshly formatted page
	 * @throws IOException
	 *             for storage access problems
	 */
	DataPage getAvailablePage(byte pageType, int size, long transNum)
			throws IOException {
		DataPage page = null;
		
		// first try to get a page from the used list
		// if the size is greater than the threshold then
		// get one from the free list
		if(size < m_fullPageThreshold) {
			page = getUsedPage(pageType, transNum);
		}
		if(page == null) {
			page = getFreePage(transNum);
		}
		
		// header page type
		if(pageType == Page.HEADERS_PAGE) {
			// Remembered so that getUsedPage can keep filling this header page while it heads the
			// used chain.
			m_lastHeaderPageUsed = page.getPageNum();
		}
		
		return page;
	}

	/**
	 * Retrieves an existing used page if one is available. This is an
	 * opportunity to reclaim space if reorg is needed.
	 * 
	 * @param pageType
	 *            the page type for the page to be retrieved
	 * @return writable page
	 * @throws IOException
	 *             for file access errors
	 */
	private DataPage getUsedPage(byte pageType, long transactionNum)
			throws IOException {
		MasterPage master = (MasterPage) m_cachedPagesFile.get(true, MasterPage.MASTER_PAGE_NUM);
		byte anchor = usedAnchorFromType(pageType);
		// Only the head of the used chain is tried; pages further down are never picked here.
		long pageNum = master.getChainFirst(anchor);
				
		// Header objects only reuse the last header page used
		if(m_useMoreFreePagesForHeaderObjects && 
				pageType == Page.HEADERS_PAGE &&
				pageNum != m_lastHeaderPageUsed) {
			// Header objects take a free page unless the head of the header used chain is the page
			// handed out last.
			return null;
		}
		
		if (pageNum == 0)
			return null;
		return getForWriteAndReorgPage(pageNum, transactionNum);
	}

	/**
	 * Retrieves a writable page, and reorgs page as necessary
	 * 
	 * @param pageNum
	 *            the page to be retrieved as writable
	 * @param transactionNum
	 *            the current transaction number
	 * @return the page requested or null if page needs reorg and can't be
	 *         reorged at this time
	 * @throws IOException
	 */
	private DataPage getForWriteAndReorgPage(long pageNum, long transactionNum)
			throws IOException {
		DataPage page = null;
		boolean doReorg = false;

		// The page is fetched for read first, so a page that cannot be reorged yet is turned down
		// without being taken for write.
		page = (DataPage) m_cachedPagesFile.get(false, pageNum);
		if (page.needsReorg()) {
			// Test if the page can be reorged, if return null it is can't be
			// reorged at this time;
			if(true == page.canReorg(transactionNum))
				doReorg = true;
		} else
			doReorg = true;

		if (doReorg) {
			page = (DataPage) m_cachedPagesFile.get(true, pageNum);
			// Checked again after the write fetch; a page that needs no reorg is returned as it
			// is.
			if (page.needsReorg())
				page.doReorg();
			return page;
		} else {
			// null makes the caller fall back to another page.
			return null;
		} 
	}

	/**
	 * Allocates a new page from the page file
	 * 
	 * @return newly allocated page
	 * @throws IOException
	 */
	private DataPage getFreePage(long transactionNum) throws IOException {
		MasterPage master = (MasterPage) m_cachedPagesFile.get(true, MasterPage.MASTER_PAGE_NUM);
		DataPage page = null;
		// First look on the free chain
		long pageNum = master
				.getChainFirst(MasterPage.FREE_CHAIN_ANCHOR);
		// Anchor 0 is the free chain. Only its head is tried; if that page cannot be reorged yet,
		// a new page is allocated instead of walking the chain. The page stays on the free chain
		// until doneUpdate moves it.
		if (pageNum == 0)
			page = m_cachedPagesFile.allocate();
		else
			page = getForWriteAndReorgPage(pageNum, transactionNum);
		// Failed to find a free page that is reusable
		if (page == null)
			page = m_cachedPagesFile.allocate();

		return page;
	}

	/**
	 * Removes a page from the chain currently holding it
	 * 
	 * @param pageNum
	 *            page number of the page to be removed
	 * @param type
	 *            the anchor selector for the chain currently holding the page
	 * @return the page that was removed
	 */
	private DataPage removeFromChain(long pageNum, byte type)
			throws IOException {
		MasterPage master = (MasterPage) m_cachedPagesFile.get(true, MasterPage.MASTER_PAGE_NUM);
		DataPage next = null;
		DataPage prev = null;
		DataPage page = (DataPage) m_cachedPagesFile.get(false, pageNum);
		// A chain number of -1 marks a page that is on no chain, and removing it is a caller
		// error.
		if (page.getChainNum() == Page.NO_CHAIN)
			throw new Error("Not on chain");
		long nextPageNum = page.getChainNext();
		long prevPageNum = page.getChainPrev();

		// Neighbours are fetched for write because their links change. A missing neighbour means
		// the page is at that end of the chain, so the anchor changes instead.
		if (nextPageNum != 0)
			next = (DataPage) m_cachedPagesFile.get(true, nextPageNum);
		if (prevPageNum != 0)
			prev = (DataPage) m_cachedPagesFile.get(true, prevPageNum);
		// Each old link or anchor is logged before it is overwritten, so undo can restore it.
		if (next == null) {
			m_chainAnchorNote.initNote(type, false, master.getChainLast(type));
			m_logger.writeNote(m_chainAnchorNote);
			master.setChainLast(type, prevPageNum);
		} else {
			m_pageChainPrevNote.initNote(next.getPageNum(), next
					.getChainPrev(), next.getChainNum());
			m_logger.writeNote(m_pageChainPrevNote);
			next.setChainPrev(prevPageNum);
		}

		if (prev == null) {
			m_chainAnchorNote
					.initNote(type, true, master.getChainFirst(type));
			m_logger.writeNote(m_chainAnchorNote);
			master.setChainFirst(type, nextPageNum);
		} else {
			m_pageChainNextNote.initNote(prev.getPageNum(), prev.getChainNext(),
					prev.getChainNum());
			m_logger.writeNote(m_pageChainNextNote);
			prev.setChainNext(nextPageNum);
		}
		return page;
	}

	/**
	 * Places page at the beginning of a the given page chain
	 * 
	 * @param page
	 *            page to place on the chain
	 * @param type
	 *            the anchor representing the chain to append the page to
	 */
	private void putFirstOnChain(DataPage page, byte type) throws IOException {
		MasterPage master = (MasterPage) m_cachedPagesFile.get(true, MasterPage.MASTER_PAGE_NUM);
		DataPage current = null;
		long chainAnchor = master.getChainFirst(type);
		if (chainAnchor != 0)
			current = (DataPage) m_cachedPagesFile.get(true, chainAnchor);

		// The page's old links and chain number are logged before being overwritten; undo restores
		// them from these notes.
		m_pageChainPrevNote.initNote(page.getPageNum(), page.getChainPrev(),
				page.getChainNum());
		m_logger.writeNote(m_pageChainPrevNote);
		m_pageChainNextNote.initNote(page.getPageNum(), page.getChainNext(),
				page.getChainNum());
		m_logger.writeNote(m_pageChainNextNote);
		page.setChainNext(chainAnchor);
		page.setChainPrev(0);
		page.setChainNum(type);
		m_chainAnchorNote.initNote(type, true, master.getChainFirst(type));
		m_logger.writeNote(m_chainAnchorNote);
		master.setChainFirst(type, page.getPageNum());

		if (current != null) {
			m_pageChainPrevNote.initNote(current.getPageNum(), current
					.getChainPrev(), current.getChainNum());
			m_logger.writeNote(m_pageChainPrevNote);
			current.setChainPrev(page.getPageNum());
		} else {
			// When the chain was empty (first anchor 0), the page also becomes the last anchor,
			// with prev 0 and next 0.
			m_chainAnchorNote.initNote(type, false, master.getChainLast(type));
			m_logger.writeNote(m_chainAnchorNote);
			master.setChainLast(type, page.getPageNum());
		}
	}

	/**
	 * Places page at the end of the given page chain
	 * 
	 * @param page
	 *            - page to place on the chain
	 * @param type
	 *            - the anchor representing the chain to append the page to
	 */
	private void putLastOnChain(DataPage page, byte type) throws IOException {
		MasterPage master = (MasterPage) m_cachedPagesFile.get(true, MasterPage.MASTER_PAGE_NUM);
		DataPage current = null;
		long chainAnchor = master.getChainLast(type);
		if (chainAnchor != 0)
			current = (DataPage) m_cachedPagesFile.get(true, chainAnchor);

		m_pageChainPrevNote.initNote(page.getPageNum(), page.getChainPrev(),
				page.getChainNum());
		m_logger.writeNote(m_pageChainPrevNote);
		m_pageChainNextNote.initNote(page.getPageNum(), page.getChainNext(),
				page.getChainNum());
		m_logger.writeNote(m_pageChainNextNote);
		page.setChainPrev(chainAnchor);
		page.setChainNext(0);
		page.setChainNum(type);
		m_chainAnchorNote.initNote(type, false, master.getChainLast(type));
		m_logger.writeNote(m_chainAnchorNote);
		master.setChainLast(type, page.getPageNum());

		if (current != null) {
			m_pageChainNextNote.initNote(current.getPageNum(), current
					.getChainNext(), current.getChainNum());
			m_logger.writeNote(m_pageChainNextNote);
			current.setChainNext(page.getPageNum());
		} else {
			m_chainAnchorNote.initNote(type, true, master.getChainFirst(type));
			m_logger.writeNote(m_chainAnchorNote);
			master.setChainFirst(type, page.getPageNum());
		}
	}

	/**
	 * Completes updates to a page
	 * 
	 * @param page
	 *            page to complete the update
	 * @throws IOException
	 *             for page access problems
	 */
	void doneUpdate(DataPage page, byte type, long transactionNum)
			throws IOException {
		doneUpdate(page, type, transactionNum, false);
	}

	/**
	 * Completes updates to a page
	 * 
	 * @param page
	 *            page to complete the update
	 * @param noReuse
	 *            - if true the page will not be reused under some conditions,
	 *            useful for latency sensitive operations during allocation of
	 *            multiple blobs pages e.g. addBlob, repblaceBlob
	 * @throws IOException
	 *             for page access problems
	 */
	void doneUpdate(DataPage page, byte type, long transactionNum,
			boolean noReuse) throws IOException {
		byte oldType = page.getPageType();
		byte oldChain = page.getChainNum();
		byte newType = type;
		byte anchor = 0;

		boolean doReorg = false;
		// A free page becomes type 3 and goes back to the free chain, anchor 0.
		if (page.isFree()) {
			newType = Page.FREE_PAGE;
			// Take advantage of no IO to reorg the page if needed
			if (page.needsReorg())
				doReorg = true;
			anchor = MasterPage.FREE_CHAIN_ANCHOR;
		} else if (page.isFull(noReuse, m_reusePageThreshold)) {
			anchor = fullAnchorFromType(newType);
		} else {
			anchor = usedAnchorFromType(newType);

			// Pages needing reorg go to the end of the chain
			if (page.needsReorg()) {
				doReorg = true;
			}
		}

		/* Set the transaction number for this page */
		page.getObjectsBuffer().setTransactionNum(transactionNum);

		// The old type is logged before the change so undo can restore it.
		if (newType != oldType) {
			m_pageTypeNote.initNote(page.getPageNum(), page.getPageType());
			m_logger.writeNote(m_pageTypeNote);
			page.setPageType(newType);
		}
		
		// A page already on its target chain keeps its position, even if it now needs reorg.
		if (oldChain != Page.NO_CHAIN
				&& oldChain != anchor) {
			// Removal must come before insertion, because insertion overwrites the links that
			// removeFromChain reads.
			removeFromChain(page.getPageNum(), oldChain);
		}
		
		if (anchor != Page.NO_CHAIN
				&& oldChain != anchor) {
			// Pages needing reorg go last, since getUsedPage and getFreePage only try a chain
			// head. Other pages go first so they are reused next.
			if (doReorg)
				putLastOnChain(page, anchor);
			else
				putFirstOnChain(page, anchor);
		}

		// Write pages that have exceeded write thresholds
		writePagesIfNeeded(true);
	}

	/**
	 * Writes pages that have exceeded modification limit
	 */
	void writePagesIfNeeded(boolean doSync) throws IOException {
		m_cachedPagesFile.writePagesIfNeeded(doSync);
	}

	/**
	 * Writes all pages to disk, forcing them
	 */
	void forceToDisk(boolean keepCached) throws IOException {
		// Data pages are written before the master page that anchors their chains, and the sync
		// comes last to cover both writes.
		m_cachedPagesFile.writePages(keepCached);
		m_cachedPagesFile.writeMaster();
		m_cachedPagesFile.syncBuffers();
	}

	/**
	 * Retrieves the file size in use, for statistical reporting
	 * 
	 * @throws IOException
	 */
	long getFileSize() throws IOException {
		return m_cachedPagesFile.getFileSize();
	}

	/**
	 * Releases underlying resources
	 * 
	 * @throws IOException
	 *             on file access errors
	 */
	void close() throws IOException {
		m_cachedPagesFile.close();
	}
}
