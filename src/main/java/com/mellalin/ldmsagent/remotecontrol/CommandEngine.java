/*
 * Loops on its own thread, blocking on a remote-control connection for each command, asking the
 * service for the processor that matches its code and passing the command to it. stop() only sets
 * a flag that is checked between commands, so it does not wake a blocked wait. Any exception ends
 * the loop, including the one raised when a closed connection returns a null command.
 */
package com.mellalin.ldmsagent.remotecontrol;

import com.mellalin.ldmsagent.remotecontrol.commands.Command;
import com.mellalin.ldmsagent.remotecontrol.processors.RemoteControlProcessor;
import com.mellalin.ldmsagent.utils.Logger;

public class CommandEngine implements Runnable {
	private static final Logger logger = Logger.getLogger(CommandEngine.class);
	private IRemoteControlConnection m_connection;
	private RemoteControlService remoteControlService;
	private volatile boolean exit = false;
	
	public CommandEngine(RemoteControlService rcService, IRemoteControlConnection connection) {
		remoteControlService = rcService;
		m_connection = connection;
	}
	
	public void start() {
		new Thread(this).start();
	}
	
	public void stop() {
		exit = true;
	}
	
	@Override
	public void run() {
		while (!exit) {
			try {
				// wait for the next command from the connection
				Command cmd = m_connection.waitForCommand();
				// look up the processor
				RemoteControlProcessor processor = remoteControlService.getProcessor(cmd.getCmd());
				// process the command
				if (processor != null) {
					processor.process(cmd);
				} else {
					logger.debug(String.format("Did not find a command processor for command: [%s]{%d}", cmd.getText(), cmd.getBytes().length));
				}
			} catch (Exception e) {
				logger.error("", e);
				exit = true;
			}
		}
	}
}
