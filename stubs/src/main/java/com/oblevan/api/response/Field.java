/*
 * Stand-in for the item server's client API (stubs/): a field value, which is a String, a Boolean,
 * an Item or a List of Items.
 */
package com.oblevan.api.response;

import java.io.Serializable;
import java.util.List;

public class Field implements Serializable {
	private static final long serialVersionUID = 1L;

	private final Object value;

	public Field(Object value) {
		this.value = value;
	}

	public String getValueAsString() {
		if (value instanceof Item) {
			return ((Item) value).getId();
		}
		return value == null ? null : value.toString();
	}

	@SuppressWarnings("unchecked")
	public List<Item> getList() {
		return value instanceof List ? (List<Item>) value : null;
	}

	public Boolean getBoolean() {
		return value instanceof Boolean ? (Boolean) value : null;
	}

	public Item getItem() {
		return value instanceof Item ? (Item) value : null;
	}
}
