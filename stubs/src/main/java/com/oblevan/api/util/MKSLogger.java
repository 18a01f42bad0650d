/*
 * Stand-in for the item server's client API (stubs/): a logger that prints each message as a line
 * with its category to the console.
 */
package com.oblevan.api.util;

public class MKSLogger {
	public void message(String category, int priority, String text) {
		System.out.println("[" + category + "] " + text);
	}

	public void message(String category, String text) {
		message(category, 0, text);
	}

	public void message(String text) {
		message("GENERAL", 0, text);
	}
}
