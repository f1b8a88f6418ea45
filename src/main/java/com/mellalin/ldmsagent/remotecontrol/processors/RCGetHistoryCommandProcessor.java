/*
 * Answers a history request with an empty reply, because this agent keeps no history.
 */
package com.mellalin.ldmsagent.remotecontrol.processors;

import com.mellalin.ldmsagent.remotecontrol.commands.Command;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class RCGetHistoryCommandProcessor extends RemoteControlProcessor {

    public void process(Command cmd)
    {
        // No history. Just send empty response.
        ByteBuffer bb = ByteBuffer.allocate(64);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        // The 64-byte message starts with the count of bytes after this length int (64 - 4 = 60).
        // The rest is zeros.
        bb.putInt(60);
        m_connection.send(bb.array());
    }

    public static boolean DoesHandle(byte cmd) {
        return cmd == Command.WLVR_GETHISTORY;
    }
}
