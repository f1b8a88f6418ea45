/*
 * Holds the fixed 24-byte little-endian header of a screen-image block: header length, flag bits,
 * data length, a CRC field, screen size, and a rectangle given by two corners. load reads the
 * fields in order from a buffer, and write puts them back in the same order. getBytes wraps write
 * in a fresh 24-byte little-endian array. getWidth and getHeight derive the rectangle's size from
 * its corners.
 */
package com.mellalin.ldmsagent.remotecontrol.commands;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Defines DeviceGraphic structured data.
 *
 */
public class DeviceGraphic extends StructuredData {

    /**
     * Bits for usFlags, combined with OR; DGFLAG_COMPRESSED together with DGFLAG_SCREEN_BPP_16
     * gives 0x0801.
     */
    public static final int DGFLAG_COMPRESSED = 0x0001;

    public static final int DGFLAG_XOR_X = 0x0002;

    public static final int DGFLAG_XOR_Y = 0x0004;

    public static final int DGFLAG_FLIP_CLOSED = 0x0008;

    public static final int DGFLAG_DISPLAY_OFF = 0x0010;

    public static final int DGFLAG_SCREEN_BPP_1 = 0x0100;

    public static final int DGFLAG_SCREEN_BPP_4 = 0x0200;

    public static final int DGFLAG_SCREEN_BPP_8 = 0x0400;

    public static final int DGFLAG_SCREEN_BPP_16 = 0x0800;

    public static final int DGFLAG_SCREEN_BPP_32 = 0x1000;

    public static final int DGFLAG_SCREEN_JPEG = 0x2000;

    /**
     * Small separate values rather than bits, and nothing in this class reads them.
     */
    public static final int MODE_DEFAULT = 0x0000;

    public static final int MODE_JPEG = 0x0001;

    public static final int MODE_STANDARD = 0x0002;

    /**
     * The field sizes, 2+2+4+4 followed by six 2-byte fields, add up to the 24 that getLength
     * returns. The fields are public as well as reachable through the getters and setters.
     */
    public short usHeaderLen;

    public short usFlags;

    public int ulDataLen;

    public int ulCRC;

    /**
     * Java shorts are signed, so a wire value above 0x7fff reads back negative; 0x8000 becomes
     * -32768.
     */
    public short usScreenX;

    public short usScreenY;

    public short usX1;

    public short usY1;

    public short usX2;

    public short usY2;

    @Override
    public void load(ByteBuffer buffer) {
        // Reads in little-endian whatever the caller's buffer order, then restores that order. The
        // buffer advances by 24 bytes and needs at least that many remaining, or
        // BufferUnderflowException is thrown.
        ByteOrder order = buffer.order();
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        usHeaderLen = buffer.getShort();
        usFlags = buffer.getShort();
        ulDataLen = buffer.getInt();
        ulCRC = buffer.getInt();
        usScreenX = buffer.getShort();
        usScreenY = buffer.getShort();
        usX1 = buffer.getShort();
        usY1 = buffer.getShort();
        usX2 = buffer.getShort();
        usY2 = buffer.getShort();
        buffer.order(order);
    }

    public byte[] getBytes() {
        ByteBuffer buffer = ByteBuffer.allocate(getLength());
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        write(buffer);
        return buffer.array();
    }

    /**
     * Uses the order of the buffer passed in, unlike load, so a caller's buffer must already be
     * little-endian to match the layout load reads.
     */
    public void write(ByteBuffer buffer) {
        buffer.putShort(usHeaderLen);
        buffer.putShort(usFlags);
        buffer.putInt(ulDataLen);
        buffer.putInt(ulCRC);
        buffer.putShort(usScreenX);
        buffer.putShort(usScreenY);
        buffer.putShort(usX1);
        buffer.putShort(usY1);
        buffer.putShort(usX2);
        buffer.putShort(usY2);
    }

    public short getUsHeaderLen() {
        return usHeaderLen;
    }

    public void setUsHeaderLen(short usHeaderLen) {
        this.usHeaderLen = usHeaderLen;
    }

    public short getUsFlags() {
        return usFlags;
    }

    public void setUsFlags(short usFlags) {
        this.usFlags = usFlags;
    }

    public int getUlDataLen() {
        return ulDataLen;
    }

    public void setUlDataLen(int ulDataLen) {
        this.ulDataLen = ulDataLen;
    }

    public int getUlCRC() {
        return ulCRC;
    }

    public void setUlCRC(int ulCRC) {
        this.ulCRC = ulCRC;
    }

    public short getUsScreenX() {
        return usScreenX;
    }

    public void setUsScreenX(short usScreenX) {
        this.usScreenX = usScreenX;
    }

    public short getUsScreenY() {
        return usScreenY;
    }

    public void setUsScreenY(short usScreenY) {
        this.usScreenY = usScreenY;
    }

    public short getUsX1() {
        return usX1;
    }

    public void setUsX1(short usX1) {
        this.usX1 = usX1;
    }

    public short getUsY1() {
        return usY1;
    }

    public void setUsY1(short usY1) {
        this.usY1 = usY1;
    }

    public short getUsX2() {
        return usX2;
    }

    public void setUsX2(short usX2) {
        this.usX2 = usX2;
    }

    public short getUsY2() {
        return usY2;
    }

    public void setUsY2(short usY2) {
        this.usY2 = usY2;
    }

    /**
     * The shorts widen to int before subtracting, so usX1 = 100 and usX2 = 900 give 800; the
     * corners are used as given, with no ordering check.
     */
    public int getWidth() {
        return usX2 - usX1;
    }

    public int getHeight() {
        return usY2 - usY1;
    }

    @Override
    public int getLength() {
        return 24;
    }

}
