/*
 * Records one text message with its date, body, direction and phone number.
 */
package com.mellalin.ldmsagent.beans;

/**
 * Represents a text message stored on the device.
 * 
 *
 */
public class TextMessage {
    public long messageDate;
    public String message;
    public int messageSize;
    public boolean isInbound; //vs outbound
    public String phoneNumber;
    
    public TextMessage(long messageDate, String message, boolean isInbound, String phoneNumber){
        this.messageDate = messageDate;
        this.message = message;
        // Size is the char length at construction; a null message throws, and later edits to
        // message don't update it.
        this.messageSize = this.message.length();
        this.isInbound = isInbound;
        this.phoneNumber = phoneNumber;
    }
}
