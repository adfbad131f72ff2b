/*
 * Marker subtype of INote that adds no members of its own.
 */
package com.bradetec.storage.impl;

interface IPageNote extends INote
{
}
