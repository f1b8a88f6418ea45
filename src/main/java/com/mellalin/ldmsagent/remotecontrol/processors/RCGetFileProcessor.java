/*
 * Handles the get-file request by reading a length-prefixed file name from the command data. It
 * replies only when the name is "__SETTINGS__", and then sends a size of zero; for any other name
 * it sends nothing.
 */
package com.mellalin.ldmsagent.remotecontrol.processors;

import com.mellalin.ldmsagent.remotecontrol.commands.Command;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class RCGetFileProcessor extends RemoteControlProcessor {

    public static boolean DoesHandle(byte cmd) {
        return (cmd == Command.WLVR_GET_FILE);
    }

    public void process(Command cmd)
    {
        int dataLength;
        // Drops the first 4 bytes of the command and keeps the remaining bytes as the payload to
        // parse.
        byte[] dataBytes = new byte[cmd.getBytes().length - 4];
        System.arraycopy(cmd.getBytes(), 4, dataBytes, 0, dataBytes.length);
        // The payload has to hold two 8-byte header ints and at least one name byte, so anything
        // shorter is ignored without a reply.
        if(dataBytes.length < 9)
            return; // need at least one char for file name
        ByteBuffer bb = ByteBuffer.wrap(dataBytes);
        try{
            bb.order(ByteOrder.LITTLE_ENDIAN);
            bb.getInt(); // skip first int
            dataLength = bb.getInt();
        }catch(Exception ex)
        {
            logger.debug(ex.getMessage());
            dataLength = 0;
        }
        // The name must fit in the bytes after the header. With a 20-byte payload the position is
        // 8, so a length from 0 to 12 passes. A negative or larger length is ignored.
        if(dataLength >= 0 && dataLength <= (dataBytes.length - bb.position()))
        {
            String fileName = "";
            for(int i = 0; i< dataLength; i++)
            {
               // Each byte becomes one char with no charset decoding.
               fileName += (char)bb.get();
            }
            if(fileName.compareTo("__SETTINGS__") == 0){
                // file size
                ByteBuffer fileSizeBytes = ByteBuffer.allocate(4);
                // The buffer keeps its default big-endian order, but an all-zero int is the same
                // in either order.
                fileSizeBytes.putInt(0);
                m_connection.send(fileSizeBytes.array());
                logger.debug("sending :" + Arrays.toString(fileSizeBytes.array()));
            }
        }
    }
}
