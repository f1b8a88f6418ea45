/*
 * Holds a raw block of bytes whose size must be set from outside with setLength, because the data
 * itself carries no length.
 */
package com.mellalin.ldmsagent.remotecontrol.commands;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Defines ScreenBuffer indefinite length structure
 *
 */
public class ScreenBuffer extends StructuredData {

    private byte[] screen;

    private int length = 0;

    @Override
    public int getLength() {
        return length;
    }

    @Override
    public void load(ByteBuffer buffer) {
        // Reads exactly length bytes, so setLength must be called first; with the default of 0 the
        // result is an empty array.
        screen = new byte[length];
        buffer.get(screen);
    }

    public byte[] getBytes() {
        // Sized by length rather than by the screen array, so the two must agree; a shorter screen
        // leaves zeros at the end.
        ByteBuffer buffer = ByteBuffer.allocate(getLength());
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        write(buffer);
        return buffer.array();
    }

    public void write(ByteBuffer buffer) {
        buffer.put(screen);
    }

    public byte[] getScreen() {
        return screen;
    }

    public void setScreen(byte[] screen) {
        this.screen = screen;
    }

    public void setLength(int length) {
        this.length = length;
    }
}
