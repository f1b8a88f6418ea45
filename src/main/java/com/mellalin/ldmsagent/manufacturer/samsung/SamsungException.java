/*
 * Checked exception carrying a message when a Samsung enterprise operation fails.
 */
package com.mellalin.ldmsagent.manufacturer.samsung;

public class SamsungException extends Exception {

	public SamsungException(String message) {
		super(message);
	}
}
