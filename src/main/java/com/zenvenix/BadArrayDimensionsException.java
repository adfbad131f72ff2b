/*
 * Schema exception built from an array dimension count, which is embedded in its message.
 */
package com.zenvenix;

public final class BadArrayDimensionsException extends SchemaException {
    public BadArrayDimensionsException(int dims) {
        // For dims 40 the message ends "dimensions:40 exceeds the implementation limit."
        super ("An array of the specified array dimensions:" +
                Integer.toString(dims) + 
                " exceeds the implementation limit."); 
    }
}
