/*
 * Link used by the engine and processors: send raw bytes, block for the next command, close.
 */
package com.mellalin.ldmsagent.remotecontrol;

import com.mellalin.ldmsagent.remotecontrol.commands.Command;

public interface IRemoteControlConnection {

	public void send(byte[] byteArray);

	public Command waitForCommand();

	public void close();
}
