/*
 * Recycles DataPage objects: get reuses a pooled page or builds a new one, and put resets the page
 * before pooling it.
 */
package com.bradetec.storage.impl;

import java.util.ArrayList;

class DataPagePool {

	private ArrayList m_poolList;
	
	DataPagePool() {
		m_poolList = new ArrayList();
	}
	
	DataPage get() {
		if( m_poolList.isEmpty() ) {
			return new DataPage();
		}
		return (DataPage) m_poolList.remove( 0 );
	}
	
	void put( DataPage page ) {
		page.initValues();
		m_poolList.add( page );
	}

}
