package com.zenvenix;

/**
 * Describes a set of persistent types, for installing types in a database
 * or evolving its schema.
 *
 * @see Database#installTypes(PersistentTypeSummary)
 */
public class PersistentTypeSummary
{
}
