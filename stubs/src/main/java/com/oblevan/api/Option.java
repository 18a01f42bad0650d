/*
 * Stand-in for the item server's client API (stubs/): one option of a Command, "--name" or
 * "--name=value", whose value is a text or one or more MultiValues joined by a separator.
 */
package com.oblevan.api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Option implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String name;
	private final List<MultiValue> values = new ArrayList<MultiValue>();
	private String separator = ",";

	public Option(String name) {
		this.name = name;
	}

	public Option(String name, String value) {
		this(name);
		MultiValue text = new MultiValue("");
		text.add(value);
		values.add(text);
	}

	public Option(String name, MultiValue value) {
		this(name);
		values.add(value);
	}

	public void setSeparator(String separator) {
		this.separator = separator;
	}

	public void add(MultiValue value) {
		values.add(value);
	}

	public String getName() {
		return name;
	}

	public List<MultiValue> getValues() {
		return values;
	}

	/**
	 * The value as text, or null for an option without a value.
	 */
	public String getValue() {
		if (values.isEmpty()) {
			return null;
		}
		List<String> texts = new ArrayList<String>();
		for (MultiValue value : values) {
			texts.add(value.toString());
		}
		return String.join(separator, texts);
	}

	@Override
	public String toString() {
		return "--" + name + (values.isEmpty() ? "" : "=" + getValue());
	}
}
