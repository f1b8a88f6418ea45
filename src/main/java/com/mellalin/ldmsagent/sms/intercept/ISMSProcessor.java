package com.mellalin.ldmsagent.sms.intercept;

/**
 * A remote command. The arguments are the sender and text of the SMS that carried it; a push
 * command passes null for both, so no processor relies on them.
 */
public interface ISMSProcessor {
	void processSMS(String sender, String message);
}
