package com.zenvenix.imp;

/**
 * Marks the runtime's placements (where objects can be stored).
 */
public interface IPlacement
{
}
