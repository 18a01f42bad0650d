/*
 * Stand-in for the item server's client API (stubs/): a list of texts joined by a separator, such
 * as name=value or label:1,label:2.
 */
package com.oblevan.api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MultiValue implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String separator;
	private final List<String> values = new ArrayList<String>();

	public MultiValue(String separator) {
		this.separator = separator;
	}

	public void add(String value) {
		values.add(value);
	}

	public List<String> getValues() {
		return values;
	}

	@Override
	public String toString() {
		return String.join(separator, values);
	}
}
