package com.zenvenix;

import java.util.Enumeration;

/**
 * Enumerates the segments of a database; each element is a
 * <code>Segment</code>.
 *
 * @see Database#getSegments()
 */
public abstract class DatabaseSegmentEnumeration implements Enumeration
{
}
