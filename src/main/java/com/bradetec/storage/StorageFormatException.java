package com.bradetec.storage;

import java.io.IOException;

/**
 * An exception that provides information on a database access error
 */
public class StorageFormatException extends IOException {

    /**
     * An IOException subtype, so callers that catch IOException also catch it.
     */
    public StorageFormatException( String message )
    {
        super( message );
    }

}
