/*
 * Stores and looks up per-object traversal state by an identifier key.
 */
package com.zenvenix.tools.dbdump;

public interface StateKeeper  {
	public void recordNewState(Object id, Object data,
			Object defaultState, boolean replaceState);

	public Object retreiveState(Object id);
}
