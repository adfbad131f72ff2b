package com.zenvenix;

/**
 * A <code>SegmentException</code> is thrown for errors involving a segment.
 * 
 */
public class SegmentException extends ObjectStoreException
{
    /**
     * Base for segment errors; ClusterException extends it as well.
     */
    public SegmentException(String s) {super(s);}
}
