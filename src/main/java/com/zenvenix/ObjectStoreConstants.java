package com.zenvenix;

/**
 * Common interface of the ObjectStore placements. The numeric codes of the
 * API (open modes, transaction and lock types) are written where they are
 * used, so it declares no constants.
 */
public interface ObjectStoreConstants
{
}
