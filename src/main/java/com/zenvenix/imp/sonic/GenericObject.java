/*
 * Moves a persistent object's raw bytes between its in-memory rep buffer and the server's object
 * table, at the location held in its object reference. Fetching, storing and size lookups use the
 * existing location; first creation allocates space, records the new location, then writes. An
 * IOException goes to the server's IOFailure handler.
 */
package com.zenvenix.imp.sonic;

import com.zenvenix.imp.MutatingObjRef;
import com.zenvenix.imp.ObjectManager;

import java.io.IOException;

public final class GenericObject extends com.zenvenix.imp.GenericObject
{

GenericObject (ObjectManager om)
    {
    super (om);
    }

public void fetch ()
    {
    Server sv = (Server)objectManager.sv;
    try
	{
	sv.objectTable.readObject (objRef.getLocation (), rep, getLength ());
	}
    catch (IOException e) { sv.IOFailure (e); }
    }

protected void serverStore (int modeOptions)
    {
    Server sv = (Server)objectManager.sv;
    int code = objRef.getAFTypeCode ();
    try
	{
	sv.objectTable.writeObject (objRef.getLocation (), code, rep, getLength (), modeOptions);
	}
    catch (IOException e) { sv.IOFailure (e); }
    }

protected void serverCreateFullObject (int modeOptions)
    {
    Server sv = (Server)objectManager.sv;
    int code = objRef.getAFTypeCode ();
    try
	{
	// The new location is saved in the reference so that later fetch and store calls reach the
	// space allocated here.
	long location = sv.objectTable.allocateObject (getLength (), code, modeOptions);
	((MutatingObjRef)objRef).setObjectId (objRef.getPlacement (), location);
	sv.objectTable.writeObject (location, code, rep, getLength (), modeOptions);
	}
    catch (IOException e) { sv.IOFailure (e); }
    }

public int serverStorageSize ()
    {
    Server sv = (Server)objectManager.sv;
    try
	{
	return sv.objectTable.getObjectSize (objRef.getLocation ());
	}
    catch (IOException e) { sv.IOFailure (e); }
    // Reached only if IOFailure returns instead of throwing, in which case the size is reported as
    // zero.
    return 0;
    }

}
