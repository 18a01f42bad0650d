/*
 * Stand-in for the item server's client API (stubs/): a command that failed, with the server's
 * message and the command as text.
 */
package com.oblevan.api.response;

public class APIException extends Exception {
	private static final long serialVersionUID = 1L;

	private final String command;

	public APIException(String message, String command) {
		super(message);
		this.command = command;
	}

	public String getCommand() {
		return command;
	}
}
