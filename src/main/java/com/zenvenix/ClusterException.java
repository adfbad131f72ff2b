package com.zenvenix;

/**
 * A <code>ClusterException</code> is thrown for errors involving a cluster.
 * 
 */
public class ClusterException extends SegmentException
{
    /**
     * Extends SegmentException, so catching SegmentException also catches cluster errors.
     */
    public ClusterException(String s) {super(s);}
}
