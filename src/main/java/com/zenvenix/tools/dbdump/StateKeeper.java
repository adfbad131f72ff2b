package com.zenvenix.tools.dbdump;

/**
 * Ids are Long database locations; a non-null retreiveState result means already visited.
 */
public interface StateKeeper  {
	public void recordNewState(Object currentID, Object pastObj,
			Object mfgTime, boolean fNewObject);

	public Object retreiveState(Object currentObjID);
}
