/*
 * Answers an acknowledgement request with a fixed four-byte reply sent over the inherited
 * connection.
 */
package com.mellalin.ldmsagent.remotecontrol.processors;

import com.mellalin.ldmsagent.remotecontrol.commands.Command;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class RcAckRequestCommandProcessor extends RemoteControlProcessor {

    public static boolean DoesHandle(byte cmd)
    {
        return (cmd == Command.VR_ACK);
    }

    public void process(Command cmd)
    {
        ByteBuffer bb = ByteBuffer.allocate(4);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        // reply: 'a', 0xFF, 'a', 0x11
        bb.put(Command.VR_ACK);
        // Single bytes are written, so the little-endian setting has no effect; -1 is the 0xFF
        // byte.
        bb.put((byte)-1);
        bb.put(Command.VR_ACK);
        bb.put((byte) 17);
        m_connection.send(bb.array());
    }
}
