/*
 * IOException subtype carrying only a message, for corrupt page errors.
 */
package com.bradetec.storage.impl;

import java.io.IOException;

final class CorruptPageException
	extends IOException
{
	CorruptPageException( String message ) {
		super( message );
	}
}
