package com.mellalin.ldmsagent.adapter;

import java.util.HashMap;

/**
 * The device inventory: the values the adapters query and claim, sent to the server with each
 * check-in. The values are static, so every PhoneContext instance shares them.
 */
public class PhoneContext {

	private static final HashMap<String, String> properties = new HashMap<String, String>();

	public static synchronized void update(String key, String value) {
		properties.put(key, value);
	}

	/**
	 * Returns null for a key no adapter has set.
	 */
	public static synchronized String get(String key) {
		return properties.get(key);
	}

	/**
	 * A copy, so the caller can add its own entries without changing the inventory.
	 */
	public static synchronized HashMap<String, String> getProperties() {
		return new HashMap<String, String>(properties);
	}
}
