/*
 * Callback signalled, with no data, when a query completes.
 */
package com.mellalin.ldmsagent.callback;

public interface IQueryCallback {

	public abstract void queryComplete();

}
