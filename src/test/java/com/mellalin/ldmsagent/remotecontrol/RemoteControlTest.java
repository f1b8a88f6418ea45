/*
 * Exercises the remote-control client over real loopback sockets, with a ServerSocket on a free
 * port acting as the console. One test drives the whole path: the activity's Connect button, then
 * RemoteControlService, then the console's handshake line, and back down when the service is
 * destroyed. The other tests work RemoteControlClientConnection directly. They check how its
 * reader splits incoming bytes into Commands at each header, that waitForCommand returns null once
 * the peer hangs up or cannot be reached, and how Command lays out its bytes. The 5 s socket and
 * future timeouts turn a stalled connection into a failure rather than a hang.
 */
package com.mellalin.ldmsagent.remotecontrol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mellalin.ldmsagent.R;
import com.mellalin.ldmsagent.remotecontrol.commands.Command;
import com.mellalin.ldmsagent.utils.PropertyStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class RemoteControlTest {
    /**
     * Binding and connecting on the loopback address needs no network interface beyond this host.
     */
    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

    /** Waits, up to 5 s, until the connection's reader has queued this many bytes. */
    private static void awaitQueued(RemoteControlConnection connection, int bytes) throws InterruptedException {
        // 500 polls of 10 ms give the 5 s bound; if the count is never reached the loop just ends
        // and the caller's next assertion decides.
        for (int i = 0; i < 500; i++) {
            int queued = 0;
            // The list is filled by the connection while this runs, so it is summed under its own
            // monitor. The count covers reads not yet taken by waitForCommand, which is why
            // callers pass running totals such as 10 and then 20.
            synchronized (connection.m_rawRecieveBuffers) {
                for (byte[] read : connection.m_rawRecieveBuffers)
                    queued += read.length;
            }
            if (queued >= bytes)
                return;
            Thread.sleep(10);
        }
    }

    @Test
    public void sessionFromActivityConnectsToTheConsoleAndEndsWithTheService() throws Exception {
        // The service takes the serial from PropertyStore for its handshake, so it is set before
        // the activity starts.
        PropertyStore.setItem("SerialNumber", "SN-1");
        // Port 0 asks for any free port, and a backlog of 1 is enough for the single device
        // connection.
        try (ServerSocket console = new ServerSocket(0, 1, LOOPBACK)) {
            console.setSoTimeout(5000);
            RemoteControlActivity activity = Robolectric.setupActivity(RemoteControlActivity.class);
            TextView address = activity.findViewById(R.id.RemoteControlServerAddressEditControl);
            address.setText("127.0.0.1:" + console.getLocalPort());
            ((ViewGroup) ((ViewGroup) address.getParent()).getChildAt(1)).getChildAt(0).performClick(); // Connect
            assertTrue(RemoteControlActivity.hasActiveSession());

            // Robolectric records startService instead of running it, so the intent is taken from
            // the activity's shadow and the service is built from it by hand.
            Intent started = shadowOf(activity).getNextStartedService();
            assertEquals(RemoteControlService.class.getName(), started.getComponent().getClassName());
            // The host cannot list a dex (DexFile's enumeration throws), so the service is shown no
            // package file: its scan then finds no processors and the session goes on without them.
            shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                    .applicationInfo.publicSourceDir = null;
            // Driving create and then startCommand with the recorded intent runs the service as
            // the system would after the activity's start request.
            ServiceController<RemoteControlService> service =
                    Robolectric.buildService(RemoteControlService.class, started).create().startCommand(0, 1);
            try (Socket device = console.accept()) {
                device.setSoTimeout(5000);
                String hello = new BufferedReader(new InputStreamReader(device.getInputStream(),
                        StandardCharsets.ISO_8859_1)).readLine();
                assertTrue(hello, hello.startsWith("device:1:client:SN-1:"));

                // Destroying the service must end the activity's session and close its socket;
                // read returning -1 is the console seeing end of stream.
                service.destroy();
                assertFalse(RemoteControlActivity.hasActiveSession());
                assertEquals(-1, device.getInputStream().read());
            }
        }
    }

    @Test
    public void connectionSplitsReadsIntoCommandsAtEachHeader() throws Exception {
        try (ServerSocket console = new ServerSocket(0, 1, LOOPBACK)) {
            console.setSoTimeout(5000);
            // The constructor connects and sends the line "device:1:client:<guid>:<ip>", so accept
            // returns the device side with that line waiting.
            RemoteControlClientConnection connection =
                    new RemoteControlClientConnection(LOOPBACK, console.getLocalPort(), "guid", "ip");
            try (Socket device = console.accept()) {
                device.setSoTimeout(5000);
                BufferedReader in = new BufferedReader(new InputStreamReader(device.getInputStream(),
                        StandardCharsets.ISO_8859_1));
                assertEquals("device:1:client:guid:ip", in.readLine());

                // VR_INIT, then WLVR_GETHISTORY carrying 07 FF 08 11, which is no header
                OutputStream out = device.getOutputStream();
                // A header is a code byte, 0xFF, the same code again, then 0x11, as
                // commandWritesItsHeader shows. Both commands arrive in one write and must be
                // split where the second header starts. 07 FF 08 11 stays inside the second
                // command because its first and third bytes differ.
                out.write(new byte[] {0x51, (byte) 0xFF, 0x51, 0x11,
                        (byte) 0xAC, (byte) 0xFF, (byte) 0xAC, 0x11, 0x07, (byte) 0xFF, 0x08, 0x11});
                out.flush();
                Command first = connection.waitForCommand();
                assertEquals(Command.VR_INIT, first.getCmd());
                assertArrayEquals(new byte[] {0x51, (byte) 0xFF, 0x51, 0x11}, first.getBytes());
                Command second = connection.waitForCommand();
                assertEquals("WLVR_GETHISTORY", second.getText());
                assertArrayEquals(new byte[] {(byte) 0xAC, (byte) 0xFF, (byte) 0xAC, 0x11, 0x07, (byte) 0xFF, 0x08, 0x11},
                        second.getBytes());

                // a read without any header is skipped
                out.write(new byte[] {0x01, 0x02, 0x03, 0x04});
                out.flush();
                // Waiting until the four bytes are queued makes them a read of their own; that
                // read holds no header and is dropped, so the next command is exactly the four
                // header bytes.
                awaitQueued(connection, 4);
                out.write(new byte[] {0x61, (byte) 0xFF, 0x61, 0x11});
                out.flush();
                assertArrayEquals(new byte[] {0x61, (byte) 0xFF, 0x61, 0x11}, connection.waitForCommand().getBytes());

                // after stray bytes, a command still ends where the next header starts
                out.write(new byte[] {0x05, 0x06, (byte) 0xAC, (byte) 0xFF, (byte) 0xAC, 0x11, 0x07,
                        0x61, (byte) 0xFF, 0x61, 0x11});
                out.flush();
                // The leading 05 06 come before any header and are discarded. The command then
                // runs from the 0xAC header up to the next header at 0x61, giving five bytes, and
                // that header starts the following command.
                assertArrayEquals(new byte[] {(byte) 0xAC, (byte) 0xFF, (byte) 0xAC, 0x11, 0x07},
                        connection.waitForCommand().getBytes());
                assertEquals(Command.VR_ACK, connection.waitForCommand().getCmd());

                // a command longer than one read, and one cut between two reads, arrive whole
                byte[] paste = new byte[1500];
                // Only the first four bytes form a header; the zeros after it hold none, so all
                // 1500 bytes belong to one command.
                paste[0] = paste[2] = Command.VR_PASTE;
                paste[1] = (byte) 0xFF;
                paste[3] = 0x11;
                out.write(paste);
                out.flush();
                // Waiting for all 1500 bytes before waitForCommand means the command is bounded by
                // what the reader holds, not by timing, however many reads carried it.
                awaitQueued(connection, paste.length);
                assertArrayEquals(paste, connection.waitForCommand().getBytes());
                // The header sits in the first ten bytes and the next ten come in a separate read;
                // both queued reads, 20 bytes in all, come back as one command.
                out.write(paste, 0, 10);
                out.flush();
                awaitQueued(connection, 10);
                out.write(paste, 10, 10);
                out.flush();
                awaitQueued(connection, 20);
                assertArrayEquals(Arrays.copyOf(paste, 20), connection.waitForCommand().getBytes());

                // The device reads back exactly the four bytes given to send.
                connection.send(new byte[] {0x61, (byte) 0xFF, 0x61, 0x11});
                byte[] reply = new byte[4];
                assertEquals(4, device.getInputStream().read(reply));
                assertArrayEquals(new byte[] {0x61, (byte) 0xFF, 0x61, 0x11}, reply);
            } finally {
                // Closing in finally releases the connection even when an assertion fails.
                connection.close();
            }
        }
    }

    @Test
    public void connectionGivesNoMoreCommandsOnceTheConsoleHangsUpOrIsAbsent() throws Exception {
        // waitForCommand blocks, so it runs on a single worker thread, leaving the test thread
        // free to accept and hang up.
        ExecutorService engine = Executors.newSingleThreadExecutor();
        try (ServerSocket console = new ServerSocket(0, 1, LOOPBACK)) {
            console.setSoTimeout(5000);
            // With false the device socket closes normally. With true, linger is set to zero so
            // the close sends a reset instead. waitForCommand must return null in both cases.
            for (boolean reset : new boolean[] {false, true}) {
                RemoteControlClientConnection connection =
                        new RemoteControlClientConnection(LOOPBACK, console.getLocalPort(), "guid", "ip");
                Future<Command> next = engine.submit(connection::waitForCommand);
                try (Socket device = console.accept()) {
                    // Reading the handshake first makes the hang-up come after the client has
                    // connected and written its line.
                    new BufferedReader(new InputStreamReader(device.getInputStream(),
                            StandardCharsets.ISO_8859_1)).readLine();
                    device.setSoLinger(reset, 0);
                }
                // null is how waitForCommand reports the end; the 5 s get fails the test if it
                // stays blocked.
                assertEquals(null, next.get(5, TimeUnit.SECONDS));
            }
            // With the listening socket closed the port refuses connections, and waitForCommand
            // must still return null rather than block.
            console.close();
            RemoteControlClientConnection absent =
                    new RemoteControlClientConnection(LOOPBACK, console.getLocalPort(), "guid", "ip");
            assertEquals(null, engine.submit(absent::waitForCommand).get(5, TimeUnit.SECONDS));
        } finally {
            // shutdownNow tries to interrupt a waitForCommand still blocked after a failed
            // assertion.
            engine.shutdownNow();
        }
    }

    @Test
    public void commandWritesItsHeaderAndLittleEndianFields() {
        Command command = new Command();
        command.MakeCommand(Command.VR_CONNECT);
        command.AddString("abc");
        command.AddDWORD(0x01020304);
        command.AddShort((short) 0x1234);
        // The expected bytes are the header (code, 0xFF, code, 0x11), the 4-byte little-endian
        // length 3 and then "abc", the DWORD 0x01020304 as 04 03 02 01, and the short 0x1234 as 34
        // 12.
        byte[] expected = {0x50, (byte) 0xFF, 0x50, 0x11, 0x03, 0x00, 0x00, 0x00, 0x61, 0x62, 0x63,
                0x04, 0x03, 0x02, 0x01, 0x34, 0x12};
        assertArrayEquals(expected, command.getBytes());
        // A second getBytes gives the same bytes, so reading a command leaves it unchanged.
        assertArrayEquals(expected, command.getBytes());
        // a character outside Latin-1 is written as '?', and the count is of the bytes written
        Command named = new Command();
        // With no MakeCommand there is no header. U+03A9 becomes one '?', 'a' stays 0x61, and the
        // surrogate pair of one emoji becomes a single '?'. The count is therefore 3, not the four
        // chars of the Java string.
        named.AddString("\u03A9a\uD83D\uDE00");
        assertArrayEquals(new byte[] {0x03, 0x00, 0x00, 0x00, 0x3F, 0x61, 0x3F}, named.getBytes());
        // the code byte is signed, as the processors match it
        assertEquals(-85, Command.SimpleCommand(Command.WLVR_CONNECT2).getCmd());
    }
}
