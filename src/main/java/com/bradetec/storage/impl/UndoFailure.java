package com.bradetec.storage.impl;

/**
 * A runtime exception signalling an undo failure.
 */
class UndoFailure extends RuntimeException
{
}
