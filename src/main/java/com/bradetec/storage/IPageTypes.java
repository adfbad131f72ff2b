/*
 * Byte constants 100, 101 and 102 that label index, immutable and headers pages.
 */
package com.bradetec.storage;

public interface IPageTypes
{
    
    static final byte INDEX_PAGE = 100;
    static final byte IMMUTABLE_PAGE = 101;
    static final byte HEADERS_PAGE = 102;

}
