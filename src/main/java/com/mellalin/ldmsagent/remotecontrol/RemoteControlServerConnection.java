/*
 * A connection type that holds a listening port and an optional server socket alongside the
 * inherited client socket and streams.
 */
package com.mellalin.ldmsagent.remotecontrol;

import com.mellalin.ldmsagent.remotecontrol.commands.Command;
import com.mellalin.ldmsagent.utils.Logger;

import java.io.IOException;
import java.net.ServerSocket;

public class RemoteControlServerConnection extends RemoteControlConnection implements IRemoteControlConnection{
	ServerSocket m_serverSocket;
	int m_port = -1;
	static Logger logger = Logger.getLogger(RemoteControlServerConnection.class);

	
	RemoteControlServerConnection(int port){
		m_port = port;
	}
	
	@Override
	public Command waitForCommand() {
			
		return null;
	}
	
	@Override
	public void close()
	{
		// The inherited close runs first, setting the exit flag, waking any waiter and closing
		// streams and socket; the server socket closes after, with failures only logged.
		super.close(); //close socket connection
		//if server also close server socket
		if(m_serverSocket != null)
		{
			try {
				m_serverSocket.close();
				m_serverSocket = null;
			} 
			catch (IOException ioe) 
			{
				logger.debug(ioe.getMessage());
			}
		}
	}
	

	
}
