/*
 * Callback that receives a context string when a process completes.
 */
package com.mellalin.ldmsagent.callback;

public interface IContextCallback {

	public abstract void processComplete(String context);

}
