/*
 * Stand-in for the item server's client API (stubs/): one object a command reports on, with the
 * Result of the command for it where there is one.
 */
package com.oblevan.api.response;

public class WorkItem extends Item {
	private static final long serialVersionUID = 1L;

	private final Result result;

	public WorkItem(String id) {
		this(id, null);
	}

	public WorkItem(String id, Result result) {
		super(id);
		this.result = result;
	}

	public Result getResult() {
		return result;
	}
}
