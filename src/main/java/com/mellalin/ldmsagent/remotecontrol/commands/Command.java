/*
 * Builds outgoing remote-control command packets in a fixed-capacity little-endian byte buffer,
 * and supplies the command codes and their printable names. A caller first writes a 4-byte header
 * with MakeCommand or MakeAsyncCommand, or uses SimpleCommand for that. It then appends fields
 * with the Add methods in the order the receiver parses them, and finally calls getBytes to take
 * the bytes written so far. Every write goes into one shared ByteBuffer whose position is the
 * packet length, so size() grows with each call while capacity stays as set at construction. The
 * static getCommandText maps a command byte, sign-extended to int, back to its constant name for
 * display.
 */
package com.mellalin.ldmsagent.remotecontrol.commands;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;

/**
 * Defines module Command.
 *
 */
public class Command {

    /**
     * Holds the packet being built; its position is the number of bytes written, which size() and
     * getBytes rely on. Capacity is fixed once allocated, so a write past it throws
     * BufferOverflowException.
     */
    private ByteBuffer cmdBuffer;

    /**
     * Last byte passed to MakeCommand or MakeAsyncCommand; it stays 0 until one of them runs, and
     * a second call overwrites it while the buffer keeps both headers.
     */
    private byte cmd;

    /**
     * Buffer capacity in bytes, 256 unless the int constructor sets it; only allocate reads it.
     */
    private int size = 256;

    /**
     * Set by allocate and used by AddString, which builds a fresh encoder from it on each call.
     */
    private Charset charset;

    public static final int MAX_PATH = 260;

    /**
     * The VR_ codes run from 80 to 125 and fit in a positive byte, so they keep the same value
     * when widened to int in getCommandText.
     */
    public static final byte VR_CONNECT = 80;

    public static final byte VR_INIT = 81;

    public static final byte VR_GETDISPLAY = 82;

    public static final byte VR_GETDISPLAY2 = 83;

    public static final byte VR_MOUSEDOWN = 84;

    public static final byte VR_MOUSEUP = 85;

    public static final byte VR_KEYDOWN = 86;

    public static final byte VR_KEYUP = 87;

    public static final byte VR_MOUSEMOVE = 88;

    public static final byte VR_LAUNCH = 89;

    public static final byte VR_REFRESH = 90;

    public static final byte VR_DOUBLECLK = 91;

    public static final byte VR_GETINFO = 92;

    public static final byte VR_GETPALETTE = 93;

    public static final byte VR_RMOUSEDOWN = 94;

    public static final byte VR_RMOUSEUP = 95;

    public static final byte VR_RDOUBLECLK = 96;

    public static final byte VR_ACK = 97;

    /**
     * Has the same value, 97, as VR_ACK, so a reply byte of 97 matches both constants and
     * getCommandText names it VR_ACK.
     */
    public static final byte VR_SLEEP = 97;

    public static final byte VR_GETALTDISPLAY = 98;

    public static final byte VR_GETALTDISPLAY2 = 99;

    public static final byte VR_PASTE = 100;

    public static final byte VR_IDLE = 101;

    public static final byte VR_QUEUEDEVENTS = 102;

    public static final byte VR_GETDIR = 103;

    public static final byte VR_OPENFILE = 104;

    public static final byte VR_CREATEFILE = 105;

    public static final byte VR_CLOSEFILE = 106;

    public static final byte VR_READFILE = 107;

    public static final byte VR_WRITEFILE = 108;

    public static final byte VR_DELETEFILE = 109;

    public static final byte VR_RENAME = 110;

    public static final byte VR_SYSINFO = 111;

    public static final byte VR_ACTIVATE = 112;

    public static final byte VR_COPY = 113;

    public static final byte VR_EXIT = 114;

    public static final byte VR_NACK = 115;

    public static final byte VR_RESET = 116;

    public static final byte VR_SUSPEND = 117;

    public static final byte VR_GETPROCESSES = 118;

    public static final byte VR_KILLPROCESS = 119;

    public static final byte VR_GETPROGRAMS = 120;

    public static final byte VR_SETPROXYPORT = 121;

    public static final byte VR_DISCONNECT = 122;

    public static final byte VR_OPEN = 123;

    public static final byte VR_NEWFOLDER = 124;

    public static final byte VR_SETNAME = 125;

    /**
     * Codes above 0x7f are cast to byte and so are stored negative; 0xb9 is held as -71, and any
     * comparison with an int must use that sign-extended value.
     */
    public static final byte WLVR_REBOOT = (byte) 0xb9;

    public static final byte WLVR_PING = (byte) 0xb7;

    public static final byte WLVR_PLAY_SOUND = (byte) 0xc1;

    public static final byte WLVR_MESSAGE_BOX = (byte) 0xc2;

    public static final byte WLVR_WINDOW_FUNC = (byte) 0xc0;

    /**
     * The WLVR_WINDOW_FUNC_ values are plain ints rather than command bytes and have no names of
     * their own in getCommandText; passing 1 there returns the name of
     * WLVR_GET_CURRENT_THUMBNAIL_NORMAL.
     */
    public static final int WLVR_WINDOW_FUNC_POSTMESSAGE = 1;

    public static final int WLVR_WINDOW_FUNC_SENDMESSAGE = 2;

    public static final int WLVR_WINDOW_FUNC_FIND_WINDOW = 3;

    public static final int WLVR_WINDOW_FUNC_SETDLGITEMTEXT = 4;

    public static final int WLVR_WINDOW_FUNC_GETDLGITEMTEXT = 5;

    public static final int WLVR_WINDOW_FUNC_GETDLGITEM = 6;

    public static final int WLVR_WINDOW_FUNC_SETFOCUS = 7;

    public static final int WLVR_WINDOW_FUNC_GETWINDOW = 8;

    public static final int WLVR_WINDOW_FUNC_GETCLASSNAME = 9;

    public static final int WLVR_WINDOW_FUNC_GETWINDOWTEXT = 10;

    public static final int WLVR_WINDOW_FUNC_SETFOREGROUNDWINDOW = 11;

    public static final int WLVR_WINDOW_FUNC_GETFOREGROUNDWINDOW = 12;

    public static final byte WLVR_UNINSTALL_CLIENT = (byte) 0xba;

    public static final byte WLVR_GETDIR2 = (byte) 0xbb;

    /**
     * Bit flags combined with OR: INCLUDE_FILE | INCLUDE_DIRECTORY | GLOB_PATH is 0x0103, and ALL
     * sets every one of the low 16 bits, so it covers all three.
     */
    public static final int WLVR_GETDIR2_OPTS_INCLUDE_FILE = 0x0001;

    public static final int WLVR_GETDIR2_OPTS_INCLUDE_DIRECTORY = 0x0002;

    public static final int WLVR_GETDIR2_OPTS_GLOB_PATH = 0x0100;

    public static final int WLVR_GETDIR2_OPTS_ALL = 0xFFFF;

    public static final byte WLVR_RECONNECT_TO = (byte) 0xbc;

    public static final byte WLVR_SET_TEMP_LOGGING = (byte) 0xbd;

    /**
     * Plain int selectors like the window-function values, not command bytes; getCommandText gives
     * them no names of their own.
     */
    public static final int WLVR_SET_TEMP_LOGGING_LOGLEVEL = 1;

    public static final int WLVR_SET_TEMP_LOGGING_LOGSIZE = 2;

    public static final int WLVR_SET_TEMP_LOGGING_SYSLOG = 3;

    public static final byte WLVR_GET_FILE = (byte) 0xbe;

    public static final byte WLVR_GET_FILE_INFO = (byte) 0xc4;

    public static final byte WLVR_GET_CURRENT_THUMBNAIL = (byte) 0xbf;

    public static final byte WLVR_REGISTRY_QUERYVALUE = (byte) 0xc3;

    public static final byte WLVR_START_ENCRYPT = (byte) 0xc5;

    /**
     * Value 1 lies outside both command ranges above, yet getCommandText has a case for it, so any
     * int 1 is reported under this name.
     */
    public static final byte WLVR_GET_CURRENT_THUMBNAIL_NORMAL = 1;

    public static final byte WLVR_SET_COLOR_MODE = (byte) 0xb1;

    public static final byte WLVR_FORCE_DISCONNECT = (byte) 0xb2;

    public static final byte WLVR_REGISTRY_OPENKEY = (byte) 0xa0;

    public static final byte WLVR_REGISTRY_CLOSEKEY = (byte) 0xa1;

    public static final byte WLVR_REGISTRY_CREATEKEY = (byte) 0xa3;

    public static final byte WLVR_REGISTRY_DELETEKEY = (byte) 0xa4;

    public static final byte WLVR_REGISTRY_ENUMKEY = (byte) 0xa5;

    public static final byte WLVR_REGISTRY_QUERYINFOKEY = (byte) 0xa6;

    public static final byte WLVR_REGISTRY_ENUMVALUE = (byte) 0xa7;

    public static final byte WLVR_REGISTRY_DELETEVALUE = (byte) 0xad;

    public static final byte WLVR_REGISTRY_RENAMEKEY = (byte) 0xae;

    public static final byte WLVR_REGISTRY_ENUMKEY_RECURSE = (byte) 0xaa;

    public static final byte WLVR_REGISTRY_SETVALUE = (byte) 0xa2;

    public static final byte WLVR_GETDIR = (byte) 0xa8;

    public static final byte WLVR_GETHISTORY = (byte) 0xac;

    public static final byte WLVR_RESETSETTINGS = (byte) 0xa9;

    public static final byte WLVR_CONNECT2 = (byte) 0xab;

    public static final byte WLVR_GETLOG = (byte) 0xb5;

    public static final byte WLVR_PROXY_CONNECT = (byte) 0xb4;

    public static final byte WLVR_SET_LICENSE = (byte) 0xaf;

    public static final byte WLVR_AUTODISCOVER = (byte) 0xb0;

    public static final byte WLVR_AUTODISCOVER2 = (byte) 0xb6;

    public static final byte WLVR_GET_STATUS = (byte) 0xb3;

    public static final byte WLVR_DISPLAY_STATUS = (byte) 0xb8;

    /**
     * Uses the default 256-byte capacity.
     */
    public Command() {
        super();
        allocate();
    }

    /**
     * The capacity bounds the whole packet, header included; a negative size makes
     * ByteBuffer.allocate throw IllegalArgumentException.
     */
    public Command(int size) {
        super();
        this.size = size;
        allocate();
    }

    /**
     * ISO-8859-1 maps each char it holds to exactly one byte; AddString writes '?' for any other.
     */
    private void allocate() {
        // Little-endian order makes AddShort, AddDWORD, AddHKEY and the AddString length prefix
        // write the low byte first, so AddDWORD(1) gives 01 00 00 00.
        cmdBuffer = ByteBuffer.allocate(size);
        cmdBuffer.order(ByteOrder.LITTLE_ENDIAN);
        charset = Charset.forName("ISO-8859-1");
    }

    /**
     * Returns the bytes written so far, not the capacity; after MakeCommand alone it is 4.
     */
    public int size() {
        return cmdBuffer.position();
    }

    /**
     * Copies out bytes from 0 up to the current position. flip sets the limit to that position, so
     * a repeat call returns the same bytes. Any Add call made afterwards throws
     * BufferOverflowException, because position then equals limit.
     */
    public byte[] getBytes() {
        byte[] b = new byte[size()];
        ((Buffer) cmdBuffer).flip();
        cmdBuffer.get(b);
        return b;
    }

    /**
     * Each Add method appends at the current position with no padding or alignment, so the field
     * order written here is exactly the order the receiver reads.
     */
    public void AddByte(byte b) {
        cmdBuffer.put(b);
    }

    public void AddBytes(byte[] b) {
        cmdBuffer.put(b);
    }

    /**
     * Writes the handle as 4 little-endian bytes, the same encoding as AddDWORD.
     */
    public void AddHKEY(int hKey) {
        cmdBuffer.putInt(hKey);
    }

    /**
     * Writes 2 bytes, low first; (short) 0x1234 becomes 34 12.
     */
    public void AddShort(short i) {
        cmdBuffer.putShort(i);
    }

    /**
     * Writes 4 bytes, so -1 becomes ff ff ff ff.
     */
    public void AddDWORD(int i) {
        cmdBuffer.putInt(i);
    }

    /**
     * Writes a 4-byte little-endian byte count followed by one byte per char, with no terminator.
     * For example, "abc" becomes 03 00 00 00 61 62 63, 7 bytes in all. A null s throws
     * NullPointerException.
     */
    public void AddString(String s) {
        CharsetEncoder encoder = charset.newEncoder().onMalformedInput(CodingErrorAction.REPLACE)
                .onUnmappableCharacter(CodingErrorAction.REPLACE);
        try {
            // Encoding finishes before anything is written. A char outside ISO-8859-1 is written
            // as '?', and a surrogate pair as one '?', so the count is that of the bytes.
            ByteBuffer bb = encoder.encode(CharBuffer.wrap(s));
            cmdBuffer.putInt(bb.remaining());
            cmdBuffer.put(bb);
        } catch (CharacterCodingException e) {
        }
    }

    /**
     * Writes the header cmd, 0xff, cmd, 0x11, the same pattern CommandReply.load accepts; for
     * WLVR_PING this is b7 ff b7 11. Call it before any Add so the header leads the packet.
     */
    public void MakeCommand(byte dwCommand) {
        cmd = dwCommand;
        cmdBuffer.put(cmd);
        cmdBuffer.put((byte) 0xff);
        cmdBuffer.put(cmd);
        cmdBuffer.put((byte) 0x11);
    }

    /**
     * Writes cmd, 0, cmd, 0; CommandReply.load does not accept this pattern, since it requires
     * 0xff and 0x11 in the second and fourth bytes.
     */
    public void MakeAsyncCommand(byte dwCommand) {
        cmd = dwCommand;
        cmdBuffer.put(cmd);
        cmdBuffer.put((byte) 0);
        cmdBuffer.put(cmd);
        cmdBuffer.put((byte) 0);
    }

    /**
     * Returns the byte sign-extended, so WLVR_REBOOT reads back as -71, the form getCommandText's
     * cases match.
     */
    public int getCmd() {
        return cmd;
    }

    /**
     * Returns a command holding only the 4-byte header from MakeCommand, which leaves 252 bytes of
     * the default buffer for fields.
     */
    public static Command SimpleCommand(byte cmd) {
        Command c = new Command();
        c.MakeCommand(cmd);
        return c;
    }

    /**
     * Before any header is made, cmd is 0 and no case matches it, so this returns the empty
     * string.
     */
    public String getText() {
        return getCommandText(cmd);
    }

    /**
     * The cases are byte constants widened to int, so a WLVR_ code matches only in its negative
     * form. For example, getCommandText(-71) gives "WLVR_REBOOT", but getCommandText(0xb9), which
     * is 185, falls through to "". Any unknown code also gives the empty string.
     */
    public static String getCommandText(int cmd) {
        String strCommand = "";
        switch (cmd) {
        // VR_SLEEP has no case of its own, because it has the same value as VR_ACK.
        case VR_ACK:
            strCommand = "VR_ACK";
            break;
        case VR_COPY:
            strCommand = "VR_COPY";
            break;
        case VR_CREATEFILE:
            strCommand = "VR_CREATEFILE";
            break;
        case VR_DELETEFILE:
            strCommand = "VR_DELETEFILE";
            break;
        case VR_GETALTDISPLAY:
            strCommand = "VR_GETALTDISPLAY";
            break;
        case VR_GETALTDISPLAY2:
            strCommand = "VR_GETALTDISPLAY2";
            break;
        case VR_GETDISPLAY:
            strCommand = "VR_GETDISPLAY";
            break;
        case VR_GETDISPLAY2:
            strCommand = "VR_GETDISPLAY2";
            break;
        case VR_GETINFO:
            strCommand = "VR_GETINFO";
            break;
        case VR_GETPALETTE:
            strCommand = "VR_GETPALETTE";
            break;
        case VR_IDLE:
            strCommand = "VR_IDLE";
            break;
        case VR_INIT:
            strCommand = "VR_INIT";
            break;
        case VR_KEYDOWN:
            strCommand = "VR_KEYDOWN";
            break;
        case VR_KEYUP:
            strCommand = "VR_KEYUP";
            break;
        case VR_LAUNCH:
            strCommand = "VR_LAUNCH";
            break;
        case VR_MOUSEDOWN:
            strCommand = "VR_MOUSEDOWN";
            break;
        case VR_MOUSEMOVE:
            strCommand = "VR_MOUSEMOVE";
            break;
        case VR_MOUSEUP:
            strCommand = "VR_MOUSEUP";
            break;
        case VR_NACK:
            strCommand = "VR_NACK";
            break;
        case VR_NEWFOLDER:
            strCommand = "VR_NEWFOLDER";
            break;
        case VR_OPEN:
            strCommand = "VR_OPEN";
            break;
        case VR_OPENFILE:
            strCommand = "VR_OPENFILE";
            break;
        case VR_PASTE:
            strCommand = "VR_PASTE";
            break;
        case VR_QUEUEDEVENTS:
            strCommand = "VR_QUEUEDEVENTS";
            break;
        case VR_READFILE:
            strCommand = "VR_READFILE";
            break;
        case VR_REFRESH:
            strCommand = "VR_REFRESH";
            break;
        case VR_RENAME:
            strCommand = "VR_RENAME";
            break;
        case VR_SETPROXYPORT:
            strCommand = "VR_SETPROXYPORT";
            break;
        case VR_SETNAME:
            strCommand = "VR_SETNAME";
            break;
        case VR_SYSINFO:
            strCommand = "VR_SYSINFO";
            break;
        case VR_WRITEFILE:
            strCommand = "VR_WRITEFILE";
            break;
        case VR_ACTIVATE:
            strCommand = "VR_ACTIVATE";
            break;
        case VR_CLOSEFILE:
            strCommand = "VR_CLOSEFILE";
            break;
        case VR_DISCONNECT:
            strCommand = "VR_DISCONNECT";
            break;
        case VR_DOUBLECLK:
            strCommand = "VR_DOUBLECLK";
            break;
        case VR_EXIT:
            strCommand = "VR_EXIT";
            break;
        case VR_GETDIR:
            strCommand = "VR_GETDIR";
            break;
        case VR_GETPROCESSES:
            strCommand = "VR_GETPROCESSES";
            break;
        case VR_GETPROGRAMS:
            strCommand = "VR_GETPROGRAMS";
            break;
        case VR_KILLPROCESS:
            strCommand = "VR_KILLPROCESS";
            break;
        case VR_CONNECT:
            strCommand = "VR_CONNECT";
            break;
        case VR_RDOUBLECLK:
            strCommand = "VR_RDOUBLECLK";
            break;
        case VR_RESET:
            strCommand = "VR_RESET";
            break;
        case VR_RMOUSEDOWN:
            strCommand = "VR_RMOUSEDOWN";
            break;
        case VR_RMOUSEUP:
            strCommand = "VR_RMOUSEUP";
            break;
        case VR_SUSPEND:
            strCommand = "VR_SUSPEND";
            break;
        case WLVR_SET_COLOR_MODE:
            strCommand = "WLVR_SET_COLOR_MODE";
            break;
        case WLVR_REGISTRY_OPENKEY:
            strCommand = "WLVR_REGISTRY_OPENKEY";
            break;
        case WLVR_REGISTRY_CLOSEKEY:
            strCommand = "WLVR_REGISTRY_CLOSEKEY";
            break;
        case WLVR_REGISTRY_CREATEKEY:
            strCommand = "WLVR_REGISTRY_CREATEKEY";
            break;
        case WLVR_REGISTRY_DELETEKEY:
            strCommand = "WLVR_REGISTRY_DELETEKEY";
            break;
        case WLVR_REGISTRY_ENUMKEY:
            strCommand = "WLVR_REGISTRY_ENUMKEY";
            break;
        case WLVR_REGISTRY_QUERYINFOKEY:
            strCommand = "WLVR_REGISTRY_QUERYINFOKEY";
            break;
        case WLVR_REGISTRY_ENUMVALUE:
            strCommand = "WLVR_REGISTRY_ENUMVALUE";
            break;
        case WLVR_REGISTRY_DELETEVALUE:
            strCommand = "WLVR_REGISTRY_DELETEVALUE";
            break;
        case WLVR_REGISTRY_RENAMEKEY:
            strCommand = "WLVR_REGISTRY_RENAMEKEY";
            break;
        case WLVR_REGISTRY_ENUMKEY_RECURSE:
            strCommand = "WLVR_REGISTRY_ENUMKEY_RECURSE";
            break;
        case WLVR_REGISTRY_SETVALUE:
            strCommand = "WLVR_REGISTRY_SETVALUE";
            break;
        case WLVR_GETDIR:
            strCommand = "WLVR_GETDIR";
            break;
        case WLVR_RESETSETTINGS:
            strCommand = "WLVR_RESETSETTINGS";
            break;
        case WLVR_GETHISTORY:
            strCommand = "WLVR_GETHISTORY";
            break;
        case WLVR_CONNECT2:
            strCommand = "WLVR_CONNECT2";
            break;
        case WLVR_PROXY_CONNECT:
            strCommand = "WLVR_PROXY_CONNECT";
            break;
        case WLVR_GET_STATUS:
            strCommand = "WLVR_GET_STATUS";
            break;
        case WLVR_GETLOG:
            strCommand = "WLVR_GETLOG";
            break;
        case WLVR_SET_LICENSE:
            strCommand = "WLVR_SET_LICENSE";
            break;
        case WLVR_AUTODISCOVER:
            strCommand = "WLVR_AUTODISCOVER";
            break;
        case WLVR_AUTODISCOVER2:
            strCommand = "WLVR_AUTODISCOVER2";
            break;
        case WLVR_DISPLAY_STATUS:
            strCommand = "WLVR_DISPLAY_STATUS";
            break;
        case WLVR_FORCE_DISCONNECT:
            strCommand = "WLVR_FORCE_DISCONNECT";
            break;
        case WLVR_REBOOT:
            strCommand = "WLVR_REBOOT";
            break;
        case WLVR_PING:
            strCommand = "WLVR_PING";
            break;
        case WLVR_PLAY_SOUND:
            strCommand = "WLVR_PLAY_SOUND";
            break;
        case WLVR_MESSAGE_BOX:
            strCommand = "WLVR_MESSAGE_BOX";
            break;
        case WLVR_WINDOW_FUNC:
            strCommand = "WLVR_WINDOW_FUNC";
            break;
        case WLVR_UNINSTALL_CLIENT:
            strCommand = "WLVR_UNINSTALL_CLIENT";
            break;
        case WLVR_GETDIR2:
            strCommand = "WLVR_GETDIR2";
            break;
        case WLVR_RECONNECT_TO:
            strCommand = "WLVR_RECONNECT_TO";
            break;
        case WLVR_SET_TEMP_LOGGING:
            strCommand = "WLVR_SET_TEMP_LOGGING";
            break;
        case WLVR_GET_FILE:
            strCommand = "WLVR_GET_FILE";
            break;
        case WLVR_GET_FILE_INFO:
            strCommand = "WLVR_GET_FILE_INFO";
            break;
        case WLVR_GET_CURRENT_THUMBNAIL:
            strCommand = "WLVR_GET_CURRENT_THUMBNAIL";
            break;
        case WLVR_REGISTRY_QUERYVALUE:
            strCommand = "WLVR_REGISTRY_QUERYVALUE";
            break;
        case WLVR_START_ENCRYPT:
            strCommand = "WLVR_START_ENCRYPT";
            break;
        // This case is the int 1, so any caller passing 1 gets this name.
        case WLVR_GET_CURRENT_THUMBNAIL_NORMAL:
            strCommand = "WLVR_GET_CURRENT_THUMBNAIL_NORMAL";
            break;
        }
        return strCommand;
    }

}
