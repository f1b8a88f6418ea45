package com.mellalin.ldmsagent.remotecontrol;

import com.mellalin.ldmsagent.remotecontrol.commands.Command;
import com.mellalin.ldmsagent.utils.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * Base for socket connections. A reader thread started in the constructor queues raw reads, and
 * waitForCommand splits them into commands.
 */
public abstract class RemoteControlConnection implements IRemoteControlConnection, Runnable {
	protected BufferedInputStream m_inStream;
	protected BufferedOutputStream m_outStream;
	Socket m_socket = null;
	/**
	 * A command header is 4 bytes: a code, 0xFF, the same code again, then 0x11.
	 */
	protected static final int m_headerSize = 4;
	// buffers containing raw bytes received from the other endpoint.
	// lock on m_rawRecieveBuffers before accessing it
	Logger m_logger = Logger.getLogger(RemoteControlConnection.class);
	List<byte[]> m_rawRecieveBuffers = new ArrayList<byte[]>();
	private volatile boolean m_exit = true;
	
	RemoteControlConnection() {
		m_exit = false;
		new Thread(this).start();
	}

	@Override
	public void send(byte[] byteArray) {
		m_logger.debug("trying to send " + byteArray.length + " bytes.");

		if (m_outStream != null) {
			try {
				m_outStream.write(byteArray, 0, byteArray.length);
				m_outStream.flush();
				m_logger.debug("sent " + byteArray.length + " bytes.");
			} catch (IOException e) {
				m_logger.debug(e.getMessage().toString());
				m_logger.debug(e.getStackTrace().toString());
			}
		}
	}

	/**
	 * Returns the index of the first header starting at or after offset, or -1. At least 4 bytes
	 * must remain from offset. The scan starts one past offset, so a header may begin at offset
	 * itself, e.g. 05 FF 05 11 at offset 0 gives 0.
	 */
	private int findCommandInBuffer(byte[] buffer, int offset) {
		int cursor = -1;
		int remainingBytes = buffer.length - offset;
		if (remainingBytes >= m_headerSize) {
			boolean found = false;
			// search for xxFFxx11 (where xx is the same byte on both sides of 0xFF)
			for (int i = offset + 1; i <= buffer.length - 3 && !found; i++) {
				if (buffer[i] == (byte) 0xFF && buffer[i + 2] == 0x11
						&& buffer[i - 1] == buffer[i + 1]) {
					found = true;
					cursor = i - 1;
				}
			}
		}
		return cursor;
	}

	/**
	 * Get the size of the next command, based on byte offset rules
	 * 
	 * @param buffer
	 *            the buffer to search for commands
	 * @param offset
	 *            starting offset for search
	 * @return size of discovered command, -1 if no command
	 */
	private int getCommandSize(byte[] buffer, int offset) {
		int begin = findCommandInBuffer(buffer, offset);
		if (begin != -1) {
			// The next header is searched for past this header's 4 bytes. For example, headers at
			// 0 and 10 give 10.
			int end = findCommandInBuffer(buffer, offset + m_headerSize);
			if (end == -1) {
				end = buffer.length;
			}
			return end - offset;
		}
		return -1;
	}

	@Override
	public synchronized Command waitForCommand() {
		Command cmd = null;
		try {
			synchronized (m_rawRecieveBuffers) {
				m_logger.debug("entering waitForCommand synch");
				while (m_rawRecieveBuffers.size() == 0) {
					// Closed, and nothing is left: no more commands.
					if (m_exit)
						return null;
					m_logger.debug("waiting");
					m_rawRecieveBuffers.wait();
					m_logger.debug("done waiting");
				}
				// Buffers are consumed in the order they were read.
				byte[] nextBuf = m_rawRecieveBuffers.remove(0);
				// find the position of the next command, if there is one
				int commandOffset = findCommandInBuffer(nextBuf, 0);
				// if false, there's something wrong - command should be at
				// 0
				if (commandOffset != -1) {
					// find the size of the command
					int totalBytesNeeded = getCommandSize(nextBuf, commandOffset);
					// only build a command if the header fits
					if (totalBytesNeeded >= m_headerSize) {
						cmd = new Command(totalBytesNeeded);
						cmd.MakeCommand(nextBuf[commandOffset]);
						if (totalBytesNeeded > m_headerSize) {
							int bytesRemaining = totalBytesNeeded - m_headerSize;
							byte[] payload = new byte[bytesRemaining];
							System.arraycopy(nextBuf, commandOffset + m_headerSize, payload, 0,
									bytesRemaining);
							cmd.AddBytes(payload);
						}
						int startOfNextCommand = findCommandInBuffer(nextBuf, commandOffset + totalBytesNeeded);
						if (startOfNextCommand != -1) {
							// Bytes after this command are put back at the front of the queue only
							// if a header appears in them; otherwise they are dropped.
							byte[] newBuf = new byte[(nextBuf.length - startOfNextCommand)];
							System.arraycopy(nextBuf, startOfNextCommand, newBuf, 0,
									nextBuf.length - startOfNextCommand);
							m_rawRecieveBuffers.add(0, newBuf);
						}
					}

				} else {
					// A read without any header continues a command already taken: it is skipped.
					return waitForCommand();
				}
				m_logger.debug("exiting waitForCommand synch");
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return cmd;
	}

	/**
	 * One read of up to 1024 bytes. Returns null on EOF and on I/O error, after closing, so the
	 * run loop ends.
	 */
	protected byte[] read() 
	{
		byte[] buffer = null;
		if (m_inStream != null) {
			byte[] chunk = new byte[1024];
			try {
				int read = m_inStream.read(chunk);
				if (read != -1) {
					buffer = new byte[read];
					System.arraycopy(chunk, 0, buffer, 0, read);
				}
				else {
					// EOF
					close();
				}
			} catch (IOException ioe) {
				ioe.printStackTrace();
				// A reset connection fails every later read too; a close() from elsewhere has
				// already set m_exit.
				if (!m_exit)
					close();
			}
		}
		return buffer;
	}
	
	@Override
	public void close() {
		// Set before closing so that run() stops and discards anything read after this point.
		m_exit = true;
		// Wakes a waitForCommand blocked on the empty queue.
		synchronized (m_rawRecieveBuffers) {
			m_rawRecieveBuffers.notifyAll();
		}
		try {
			if (m_inStream != null) {
				m_inStream.close();
				m_inStream = null;
			}
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
		try {
			if (m_outStream != null) {
				m_outStream.close();
				m_outStream = null;
			}
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
		try {
			if (m_socket != null) {
				m_socket.close();
				m_socket = null;
			}
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
	}
	
	@Override
	public void run() {
		while (!m_exit) {
			byte[] buf = read();
			
			// Checked again after the read, because close() may have run while read() was blocked.
			if (!m_exit && buf != null) {
				synchronized (m_rawRecieveBuffers) {
					m_logger.debug("entering run synch");
					// A read that does not start with a header continues the last queued read.
					int last = m_rawRecieveBuffers.size() - 1;
					if (last >= 0 && findCommandInBuffer(buf, 0) != 0) {
						byte[] joined = new byte[m_rawRecieveBuffers.get(last).length + buf.length];
						System.arraycopy(m_rawRecieveBuffers.get(last), 0, joined, 0, joined.length - buf.length);
						System.arraycopy(buf, 0, joined, joined.length - buf.length, buf.length);
						m_rawRecieveBuffers.set(last, joined);
					} else {
						m_rawRecieveBuffers.add(buf);
					}
					// Wakes any waitForCommand blocked on the queue.
					m_rawRecieveBuffers.notifyAll();
					m_logger.debug("exiting run synch");
				}
			}
		}
	}
}
