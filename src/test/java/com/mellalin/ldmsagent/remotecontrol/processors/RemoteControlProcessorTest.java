/*
 * Checks the reply each remote-control processor writes for a given Command, without a socket. A
 * stub IRemoteControlConnection collects whatever the processor sends. reply() runs one command
 * and returns that single reply as a little-endian buffer, so fields can be read at fixed offsets.
 * The tests also check which codes each processor claims through doesHandle. An ActivityManager
 * shadow, named in @Config, supplies per-process memory so the process listing has a value to
 * report.
 */
package com.mellalin.ldmsagent.remotecontrol.processors;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;

import com.mellalin.ldmsagent.remotecontrol.IRemoteControlConnection;
import com.mellalin.ldmsagent.remotecontrol.RemoteControlService;
import com.mellalin.ldmsagent.remotecontrol.commands.Command;
import com.mellalin.ldmsagent.utils.PropertyStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RemoteControlProcessorTest.MemoryShadowActivityManager.class)
public class RemoteControlProcessorTest {
    /** The host's ActivityManager gives no process memory; Android gives one entry per pid. */
    @Implements(ActivityManager.class)
    public static class MemoryShadowActivityManager extends ShadowActivityManager {
        /**
         * Returns one MemoryInfo per pid, in the same order, each with dalvikPss 2048, which the
         * process test then finds in its record.
         */
        @Implementation
        protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
            Debug.MemoryInfo[] infos = new Debug.MemoryInfo[pids.length];
            for (int i = 0; i < pids.length; i++) {
                infos[i] = new Debug.MemoryInfo();
                infos[i].dalvikPss = 2048;
            }
            return infos;
        }
    }

    /**
     * Filled by the stub's send and cleared by reply() before each run, so it holds only that
     * command's output.
     */
    private final List<byte[]> sent = new ArrayList<>();
    private final IRemoteControlConnection connection = new IRemoteControlConnection() {
        @Override public void send(byte[] bytes) { sent.add(bytes); }
        @Override public Command waitForCommand() { return null; }
        @Override public void close() { }
    };

    /** Runs the command through the processor and returns its one reply, little-endian. */
    private ByteBuffer reply(RemoteControlProcessor processor, Command command) {
        sent.clear();
        // The connection is set before every process call, since the processor sends its reply
        // through it.
        processor.setConnection(connection);
        processor.process(command);
        // Exactly one send per command: a processor that replied in pieces or not at all fails
        // here.
        assertEquals(1, sent.size());
        return ByteBuffer.wrap(sent.get(0)).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static byte[] bytes(ByteBuffer buffer, int offset, int length) {
        byte[] out = new byte[length];
        // Offsets are absolute in the backing array, which for a wrapped buffer is the sent bytes
        // themselves.
        System.arraycopy(buffer.array(), offset, out, 0, length);
        return out;
    }

    @Test
    public void connectProcessorAnswersTheHandshake() {
        PropertyStore.setItem("SerialNumber", "ABC123");
        RCConnectCommandProcessor processor = new RCConnectCommandProcessor();
        for (byte code : new byte[] {Command.WLVR_CONNECT2, Command.VR_SYSINFO, Command.VR_GETINFO, Command.VR_INIT})
            assertTrue(processor.doesHandle(code));
        assertFalse(processor.doesHandle(Command.VR_ACK));

        ByteBuffer connect = reply(processor, Command.SimpleCommand(Command.WLVR_CONNECT2));
        // 14 bytes are the 4-byte length 6, the six serial bytes, and a final 4-byte zero at
        // offset 10.
        assertEquals(14, connect.capacity());
        assertEquals(6, connect.getInt(0));
        assertArrayEquals("ABC123".getBytes(), bytes(connect, 4, 6));
        assertEquals(0, connect.getInt(10));

        // VR_INIT is answered with the bare four header bytes 61 FF 61 11 and no body.
        assertArrayEquals(new byte[] {0x61, (byte) 0xFF, 0x61, 0x11},
                reply(processor, Command.SimpleCommand(Command.VR_INIT)).array());

        ByteBuffer info = reply(processor, Command.SimpleCommand(Command.VR_GETINFO));
        // The leading int, 296, is the 300-byte reply less its own 4 bytes; the serial is written
        // NUL-terminated at offset 44 + 3 × 32 = 140.
        assertEquals(300, info.capacity());
        assertEquals(296, info.getInt(0));
        assertEquals(600, info.getInt(16));
        assertEquals(800, info.getInt(20));
        assertArrayEquals("ABC123\0".getBytes(), bytes(info, 44 + 3 * 32, 7));

        ByteBuffer sysInfo = reply(processor, Command.SimpleCommand(Command.VR_SYSINFO));
        // Here too the leading int counts what follows it: 52 − 4 = 48.
        assertEquals(52, sysInfo.capacity());
        assertEquals(48, sysInfo.getInt(0));
        assertArrayEquals(new byte[] {0x32, 0x64, 0x00, 0x10, 0x5A, 0x00}, bytes(sysInfo, 40, 6));
    }

    @Test
    public void ackAndHistoryProcessorsSendFixedReplies() {
        RcAckRequestCommandProcessor ack = new RcAckRequestCommandProcessor();
        assertTrue(ack.doesHandle(Command.VR_ACK));
        // The ack reply is the same four header bytes that VR_INIT gets.
        assertArrayEquals(new byte[] {0x61, (byte) 0xFF, 0x61, 0x11},
                reply(ack, Command.SimpleCommand(Command.VR_ACK)).array());

        RCGetHistoryCommandProcessor history = new RCGetHistoryCommandProcessor();
        assertTrue(history.doesHandle(Command.WLVR_GETHISTORY));
        assertFalse(history.doesHandle(Command.VR_ACK));
        ByteBuffer empty = reply(history, Command.SimpleCommand(Command.WLVR_GETHISTORY));
        // An empty history still gets a fixed 64-byte reply, led by 60, the bytes after that int.
        assertEquals(64, empty.capacity());
        assertEquals(60, empty.getInt(0));
    }

    @Test
    public void getFileProcessorAnswersOnlyTheSettingsFile() {
        RCGetFileProcessor processor = new RCGetFileProcessor();
        assertTrue(processor.doesHandle(Command.WLVR_GET_FILE));

        // The request body after SimpleCommand's header is a DWORD 0 and then the length-prefixed
        // name.
        Command settings = Command.SimpleCommand(Command.WLVR_GET_FILE);
        settings.AddDWORD(0);
        settings.AddString("__SETTINGS__");
        // For __SETTINGS__ the reply is four zero bytes.
        assertArrayEquals(new byte[4], reply(processor, settings).array());

        // Any other name, including an empty one, gets no reply at all. process is called directly
        // here because reply() would demand exactly one send.
        for (String name : new String[] {"other.txt", ""}) {
            Command other = Command.SimpleCommand(Command.WLVR_GET_FILE);
            other.AddDWORD(0);
            other.AddString(name);
            sent.clear();
            processor.process(other);
            assertTrue(name, sent.isEmpty());
        }
    }

    @Test
    public void getProcessProcessorListsRunningProcessesWithTheServiceContext() {
        Context app = RuntimeEnvironment.getApplication();
        ActivityManager.RunningAppProcessInfo running =
                new ActivityManager.RunningAppProcessInfo("com.mellalin.ldmsagent", 4321, null);
        // The shadow's list is what the processor sees as running; pid 4321 is the one it must
        // report.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(running));

        RCGetProcessCommandProcessor processor = new RCGetProcessCommandProcessor();
        assertTrue(processor.doesHandle(Command.VR_GETPROCESSES));
        assertTrue(processor.doesHandle(Command.VR_GETPROGRAMS));
        // A service that is only built, not created, is passed in, and the listing it yields is
        // the one set on the application's ActivityManager above.
        processor.setRemoteControlService(Robolectric.buildService(RemoteControlService.class).get());

        ByteBuffer list = reply(processor, Command.SimpleCommand(Command.VR_GETPROCESSES));
        // The reply is a 4-byte count followed by one record of LENGTH bytes per process.
        assertEquals(4 + RCGetProcessCommandProcessor.LENGTH, list.capacity());
        assertEquals(1, list.getInt(0));
        assertEquals(4321, list.getInt(4));
        // Within the record the pid is at offset 0, -1 at 4, the shadow's dalvikPss 2048 at 20,
        // and the NUL-terminated name from 24.
        assertEquals(-1, list.getInt(8));
        assertEquals(2048, list.getInt(4 + 20));
        assertArrayEquals("com.mellalin.ldmsagent\0".getBytes(), bytes(list, 4 + 24, 23));
    }
}
