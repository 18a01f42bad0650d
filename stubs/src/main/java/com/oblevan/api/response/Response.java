/*
 * Stand-in for the item server's client API (stubs/): what a command that ran returns, its work
 * items and its Result.
 */
package com.oblevan.api.response;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Response implements Serializable {
	private static final long serialVersionUID = 1L;

	private final List<WorkItem> workItems = new ArrayList<WorkItem>();
	private final Result result;

	public Response(Result result) {
		this.result = result;
	}

	public WorkItem add(WorkItem workItem) {
		workItems.add(workItem);
		return workItem;
	}

	public WorkItemIterator getWorkItems() {
		return new WorkItemIterator(workItems.iterator());
	}

	/**
	 * The work item with that ID, or null.
	 */
	public WorkItem getWorkItem(String id) {
		for (WorkItem workItem : workItems) {
			if (workItem.getId().equals(id)) {
				return workItem;
			}
		}
		return null;
	}

	public Result getResult() {
		return result;
	}

	/**
	 * A command the server refuses comes back as an APIException, so a Response is always a
	 * success.
	 */
	public int getExitCode() {
		return 0;
	}
}
