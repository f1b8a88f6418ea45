/*
 * Parses the 4-byte header of a reply and records whether it matches the pattern written by
 * Command.MakeCommand, keeping the command byte when it does.
 */
package com.mellalin.ldmsagent.remotecontrol.commands;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Defines CommandReply structured data.
 *
 */
public class CommandReply extends StructuredData {

    private boolean valid = false;

    private byte reply;

    @Override
    public void load(ByteBuffer buffer) {
        // Saves the caller's byte order so it can be restored at the end.
        ByteOrder order = buffer.order();
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        // Cleared first so that a reused instance reports invalid when a new header fails. reply
        // keeps its old value in that case, which is why isCommand also checks valid.
        valid = false;

        // The four gets advance the buffer by 4 bytes whether or not the header turns out valid.
        byte reply1 = buffer.get();
        byte reply2 = buffer.get();
        byte reply3 = buffer.get();
        byte reply4 = buffer.get();
        if (reply1 == reply3 && reply2 == (byte) 0xff && reply4 == 0x11) {
            valid = true;
            reply = reply1;
        }
        buffer.order(order);
    }

    public byte getReply() {
        return reply;
    }

    public void setReply(byte reply) {
        this.reply = reply;
    }

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public boolean isCommand(byte command) {
        return valid && getReply() == command;
    }

    @Override
    public int getLength() {
        return 4;
    }

}
