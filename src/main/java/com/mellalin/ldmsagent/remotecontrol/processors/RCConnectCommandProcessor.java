/*
 * Answers the session-setup requests of the remote-control protocol by building fixed binary
 * replies and writing them to the inherited m_connection. The dispatcher is expected to call
 * DoesHandle to pick this processor and then process, which switches on the command byte. Each
 * reply is filled in little-endian order, and most start with an int giving the length of the
 * bytes that follow. Byte-level tracing is logged through a logger keyed to the base class.
 */
package com.mellalin.ldmsagent.remotecontrol.processors;

import com.mellalin.ldmsagent.LDMSAgent;
import com.mellalin.ldmsagent.remotecontrol.commands.Command;
import com.mellalin.ldmsagent.utils.Logger;
import com.mellalin.ldmsagent.utils.PropertyStore;
import com.mellalin.ldmsagent.utils.Utils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class RCConnectCommandProcessor extends RemoteControlProcessor {
    /**
     * Keyed to the base class, so entries from this handler are logged under
     * RemoteControlProcessor.
     */
    static Logger logger = Logger.getLogger(RemoteControlProcessor.class);

    /**
     * Accepts exactly four command codes and logs the accepted code in hex; a false result means
     * the byte is left for another processor.
     */
    public static boolean DoesHandle(byte cmd)
    {
        boolean res = (cmd == Command.WLVR_CONNECT2) ||
                (cmd == Command.VR_SYSINFO ||
                cmd == Command.VR_GETINFO ||
                cmd == Command.VR_INIT);

        if(res)
            logger.debug(String.format("handling: %x", cmd));
        return res;
    }

    /**
     * Builds a fixed-width string field: the text's bytes in the platform default charset are
     * copied into a zeroed array of fieldLenght bytes. Longer text is cut at the field width, and
     * text that exactly fills the field gets no terminating zero byte.
     */
    private byte[] getStringBytes(String str, int fieldLenght)
    {
        byte[] buff = new byte[fieldLenght];
        byte[] src = str.getBytes();
        int strLength = src.length;
        System.arraycopy(src, 0, buff, 0, strLength > fieldLenght ? fieldLenght : strLength);
        return buff;
    }

    public void process(Command cmd)
    {
        switch(cmd.getCmd())
        {
            case Command.WLVR_CONNECT2:
                logger.debug("handling WLVR_CONNECT2");
                // Dumps every received byte as "[xx]" for debugging; the reply does not depend on
                // this data.
                byte[] bts = cmd.getBytes();
                String byteString = "";
                for(int i = 0, s = bts.length; i< s; i++)
                    byteString += String.format("[%x]", bts[i]);
                logger.debug(String.format("got command data : %s", byteString));
                String serialNumber = PropertyStore.getItem("SerialNumber");
                // Reply layout is a length int, the serial bytes and a trailing zero int, so the
                // size is length plus 8. For a four-character ASCII serial such as "AB12" that is
                // 4 + 4 + 4 = 12 bytes.
                ByteBuffer buff = ByteBuffer.allocate(serialNumber.length() + 8);
                buff.order(ByteOrder.LITTLE_ENDIAN);
                buff.putInt(serialNumber.length()); // data length
                buff.put(serialNumber.getBytes());
                buff.putInt(0);
                m_connection.send(buff.array());
                break;
            case Command.VR_INIT:
                logger.debug("handling VR_INIT");
                // Acknowledges initialisation with the bytes of a new Command made for VR_ACK
                // rather than with a hand-built buffer.
                Command answer = new Command();
                answer.MakeCommand(Command.VR_ACK);
                m_connection.send(answer.getBytes());
                break;
            case Command.VR_GETINFO:
                logger.debug("handling VR_GETINFO");
                String serial = PropertyStore.getItem("SerialNumber");
                // 0x12C is 300 bytes, and the writes below fill it exactly: 11 ints give 44 bytes,
                // seven 0x20 string fields give 224 and two 0x10 fields give 32. The leading
                // length is therefore 296.
                ByteBuffer info = ByteBuffer.allocate(0x12C);
                info.order(ByteOrder.LITTLE_ENDIAN);
                info.putInt(info.array().length - 4);	// message length
                info.putInt(0x00000020);	// max message length
                info.putInt(0x00000010);	// max packet length
                info.putInt(0x00000003);	// major version
                info.putInt(0x00000258);	// screen width
                info.putInt(0x00000320);	// screen height
                info.putInt(0x00000000);	// error message
                info.putInt(0x000007D0);	// max device speed, Kbit
                info.putInt(0x00000000);	// speed measurement
                info.putInt(0x00000001);	// update file protocol version
                info.putInt(0xFFFFFFFF);	// platform id

                // info strings
                info.put(getStringBytes("deviceName", 0x20));		// local device name
                info.put(getStringBytes("", 0x20));	// target device
                info.put(getStringBytes("oeminfo", 0x20));			// oem info
                info.put(getStringBytes(serial, 0x20));		// serial number
                info.put(getStringBytes("computername", 0x20));		// desktop computer name
                // The address is read from the device at each request; any text longer than 32
                // bytes is cut to the field width.
                info.put(getStringBytes(Utils.getWifiIpAddress(LDMSAgent.appContext), 0x20));		// ip address
                info.put(getStringBytes("avaTerminalId", 0x20));	// AVA terminal id
                info.put(getStringBytes("carrierId", 0x10));	// carrier id
                info.put(getStringBytes("5550100000", 0x10));	// phone number

                m_connection.send(info.array());
                break;
            case Command.VR_SYSINFO:
                logger.debug("handling VR_SYSINFO");
                // 0x34 is 52 bytes, so the leading length is 48. Ten ints and five single bytes
                // write only 45 bytes, and the last 7 bytes are sent as zeros from the allocation.
                ByteBuffer sysInfo = ByteBuffer.allocate(0x34);
                sysInfo.order(ByteOrder.LITTLE_ENDIAN);
                sysInfo.putInt(sysInfo.array().length - 4);	// message length
                sysInfo.putInt(0x00000002);	// max message length
                sysInfo.putInt(0x00000000);	// error message
                sysInfo.putInt(0x00000003);	// major version
                sysInfo.putInt(0x00000258);	// screen width
                sysInfo.putInt(0x00000320);	// screen height
                sysInfo.putInt(0x00000000);
                sysInfo.putInt(0x00000002);	// max message count
                sysInfo.putInt(0x00000000);	// major build version
                sysInfo.putInt(0x00000001);	// min build version
                sysInfo.put((byte)0x32);	// major_platform_version
                sysInfo.put((byte)0x64);	// min_platform_version
                sysInfo.put((byte)0x00);	// major_platform
                sysInfo.put((byte)0x10);	// min_platform
                sysInfo.put((byte)0x5A);	// platform_id
                m_connection.send(sysInfo.array());
                break;
            default:
                break;
        }
    }
}
