package com.mellalin.ldmsagent.remotecontrol.commands;

import java.nio.ByteBuffer;

/**
 * Defines structured data is an abstract class for structured data.
 *
 */
public abstract class StructuredData {

    public abstract int getLength();

    /**
     * Wraps the array in a new big-endian buffer starting at position 0. The subclasses shown set
     * their own order when they need one.
     */
    public void load(byte[] data) {
        ByteBuffer buffer = ByteBuffer.wrap(data);
        load(buffer);
    }

    public abstract void load(ByteBuffer buffer);

    /**
     * The comparison is strict: a buffer whose limit equals getLength() returns false.
     */
    public boolean completeBuffer(ByteBuffer b) {
        return b.limit() > getLength();
    }
}
