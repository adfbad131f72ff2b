package com.bradetec.storage;

import java.io.IOException;

/**
 * Exception thrown when the file does not exist and it should exist.
 */
public class StorageFileDoesNotExistException extends IOException {

    /**
     * Thrown by CachedPagesFile.open when the file is missing but must already exist.
     */
    public StorageFileDoesNotExistException( String message )
    {
        super( message );
    }

}
