/*
 * Stand-in for the item server's client API (stubs/): an item, or an admin object, with an ID and
 * named fields.
 */
package com.oblevan.api.response;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class Item implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String id;
	private final Map<String, Field> fields = new HashMap<String, Field>();

	public Item(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	/**
	 * The field, or null when the item has no field of that name.
	 */
	public Field getField(String name) {
		return fields.get(name);
	}

	/**
	 * Sets a field to a String, a Boolean, an Item or a List of Items.
	 */
	public Item setField(String name, Object value) {
		fields.put(name, new Field(value));
		return this;
	}
}
