/*
 * Stand-in for the item server's client API (stubs/): the outcome of a command, a message and
 * fields such as "resultant", the item a create made.
 */
package com.oblevan.api.response;

public class Result extends Item {
	private static final long serialVersionUID = 1L;

	private final String message;

	public Result(String message) {
		super(null);
		this.message = message;
	}

	public String getMessage() {
		return message;
	}
}
