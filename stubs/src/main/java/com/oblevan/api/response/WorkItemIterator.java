/*
 * Stand-in for the item server's client API (stubs/): walks the work items of a Response.
 */
package com.oblevan.api.response;

import java.util.Iterator;

public class WorkItemIterator {
	private final Iterator<WorkItem> workItems;

	WorkItemIterator(Iterator<WorkItem> workItems) {
		this.workItems = workItems;
	}

	public boolean hasNext() {
		return workItems.hasNext();
	}

	public WorkItem next() {
		return workItems.next();
	}
}
