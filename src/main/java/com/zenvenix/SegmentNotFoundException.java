package com.zenvenix;

public class SegmentNotFoundException extends SegmentException {

    public SegmentNotFoundException(String s)  {
        super (s);
    }
    /**
     * dbase must be non-null; the message names the segment id and the database path, e.g.
     * "Segment 2 was not found in the database \"/tmp/a.odb\"."
     */
    public SegmentNotFoundException(Database dbase, int sId)  {
        super ("Segment " + sId +
            " was not found in the database \"" + dbase.getPath() + "\".");
    }
}
