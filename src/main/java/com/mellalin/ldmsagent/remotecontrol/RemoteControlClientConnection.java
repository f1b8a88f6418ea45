package com.mellalin.ldmsagent.remotecontrol;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

public class RemoteControlClientConnection extends RemoteControlConnection
		implements IRemoteControlConnection {
	private String deviceIP;
	private String deviceGuid;

	/**
	 * The superclass constructor starts the reader thread before this socket exists. Connect
	 * errors are logged and close the connection, so send does nothing and waitForCommand
	 * returns null.
	 */
	public RemoteControlClientConnection(InetAddress address, int port, String deviceGuid,
			String deviceIP) {
		try {
			this.deviceGuid = deviceGuid;
			this.deviceIP = deviceIP;
			m_socket = new Socket(address, port);
			m_inStream = new BufferedInputStream(m_socket.getInputStream());
			m_outStream = new BufferedOutputStream(m_socket.getOutputStream());
			send(buildDeviceRequest());
		} catch (UnknownHostException e) {
			m_logger.error("", e);
		} catch (IOException e) {
			m_logger.error("", e);
			close();
		}
	}

	private byte[] buildDeviceRequest() throws UnsupportedEncodingException {
		// Handshake line "device:1:client:<guid>:<ip>\r\n", one byte per character.
		String req = String.format("device:1:client:%s:%s\r\n", deviceGuid, deviceIP);
		return req.getBytes("ISO-8859-1");
	}
}
