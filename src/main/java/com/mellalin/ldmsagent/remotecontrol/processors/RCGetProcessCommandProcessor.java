/*
 * Lists the app processes running on the device in the binary record format the remote-control
 * peer expects, for both the process and the program request. process gets the record buffer from
 * getRunningProcesses using the shared m_context, trims it to the bytes written and sends it on
 * m_connection. Each record is LENGTH bytes in little-endian order: six ints, a zero-padded name
 * field and an empty zero-padded window-title field.
 */
package com.mellalin.ldmsagent.remotecontrol.processors;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;
import android.util.Log;

import com.mellalin.ldmsagent.R;
import com.mellalin.ldmsagent.remotecontrol.IRemoteControlConnection;
import com.mellalin.ldmsagent.remotecontrol.commands.Command;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RCGetProcessCommandProcessor extends RemoteControlProcessor {
    public final static int OTHERS_LENGTH = 24;
    public final static int PROC_NAME_LENGTH = 260;
    public final static int WINDOW_LENGTH = 124;
    /**
     * A record is OTHERS_LENGTH + PROC_NAME_LENGTH + WINDOW_LENGTH = 24 + 260 + 124 = 408 bytes.
     * The six ints give the 24.
     */
    public final static int LENGTH = 408;

    public static boolean DoesHandle(byte cmd) {
        return (cmd == Command.VR_GETPROCESSES) || (cmd == Command.VR_GETPROGRAMS);
    }

    public void setConnection(IRemoteControlConnection connection)
    {
        m_connection = connection;
    }

    public void process(Command cmd)
    {
        logger.debug("handling VR_GETPROCESSES or VR_GETPROGRAMS [" + cmd.getCmd() + "]");
        // Uses the static context that GetInstance or setRemoteControlService sets. It is null if
        // process runs before either call.
        ByteBuffer bb = getRunningProcesses(m_context);
        ((Buffer) bb).flip();
        byte[] tmp = new byte[bb.remaining()];
        bb.get(tmp);
        m_connection.send(tmp);
    }

    public ByteBuffer getRunningProcesses(Context context)
    {
        ActivityManager activityManager = (ActivityManager)context.getSystemService( Context.ACTIVITY_SERVICE );
        List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();

        // Space is allocated for one record per listed process after a 4-byte count. For example,
        // 3 processes need 408 * 3 + 4 = 1228 bytes.
        ByteBuffer bb = ByteBuffer.allocate(LENGTH * procInfos.size() + 4);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        bb.putInt(procInfos.size()); // process count

        // Keying by pid keeps one entry per pid, so at most one record is written for each pid.
        Map<Integer, ActivityManager.RunningAppProcessInfo> processesByPid = new HashMap<Integer, ActivityManager.RunningAppProcessInfo>();
        for (ActivityManager.RunningAppProcessInfo procInfo : procInfos)
        {
            processesByPid.put(procInfo.pid, procInfo);
        }

        for (int pid : processesByPid.keySet())
        {
            ActivityManager.RunningAppProcessInfo appProcessInfo = processesByPid.get(pid);
            // Requests memory for a single pid, so the result holds one entry. Total PSS is
            // reported in kilobytes.
            Debug.MemoryInfo[] memoryInfoArray = activityManager.getProcessMemoryInfo(new int[]{pid});
            Debug.MemoryInfo memoryInfo = memoryInfoArray[0];
            Log.d("current task", "process:" + appProcessInfo.processName);
            bb.putInt(appProcessInfo.pid);
            // important_pid
            bb.putInt(-1);
            // session_id
            bb.putInt(-1);
            // user_time
            bb.putInt(-1);
            // kernel time
            bb.putInt(-1);
            bb.putInt(memoryInfo.getTotalPss()); // activeMemory
            try {

                CharsetEncoder encoder = Charset.forName("UTF-8").newEncoder();
                ByteBuffer procNameBytes = encoder.encode(CharBuffer.wrap(appProcessInfo.processName.toCharArray()));
                bb.put(procNameBytes);
                bb.put((byte)0x0);
                // procNameBytes.position() is read after bb.put has moved it to the end of the
                // encoded name, so it equals the name's byte length. Name bytes, the zero
                // terminator and the skip add up to 260; for a 10-byte name the skip is 249.
                bb.position(bb.position() + (PROC_NAME_LENGTH - procNameBytes.position() - 1));
                // and windows title, but this OS hasn't it
                ByteBuffer windowNameBytes = encoder.encode(CharBuffer.wrap(""));
                bb.put(windowNameBytes);
                bb.put((byte)0x0);
                // With an empty title this writes one zero byte and skips 123, filling the
                // 124-byte field.
                bb.position(bb.position() + (WINDOW_LENGTH - windowNameBytes.position() - 1));
            } catch (CharacterCodingException e) {
                // Only the error message is logged. The remaining records are still written into
                // the same buffer.
                logger.error(context.getString(R.string.remote_control_encoding_error));
            }
        }
        return bb;
    }
}
