/*
 * Stand-in for the item server's client API (stubs/): a command such as "im createissue" with its
 * options and selections. It travels whole to the stand-in server, com.oblevan.api.server.ItemServer.
 */
package com.oblevan.api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Command implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String app;
	private final String name;
	private final List<Option> options = new ArrayList<Option>();
	private final List<String> selections = new ArrayList<String>();

	public Command(String app, String name) {
		this.app = app;
		this.name = name;
	}

	public void addOption(Option option) {
		options.add(option);
	}

	public void addSelection(String selection) {
		selections.add(selection);
	}

	public String getName() {
		return name;
	}

	public List<Option> getOptions() {
		return options;
	}

	/**
	 * The first option of that name, or null.
	 */
	public Option getOption(String optionName) {
		for (Option option : options) {
			if (option.getName().equals(optionName)) {
				return option;
			}
		}
		return null;
	}

	public List<String> getSelections() {
		return selections;
	}

	/**
	 * The command as a user would type it, for example: im issues --fields=ID --queryDefinition=(...)
	 */
	@Override
	public String toString() {
		StringBuilder text = new StringBuilder(app + " " + name);
		for (Option option : options) {
			text.append(' ').append(option);
		}
		for (String selection : selections) {
			text.append(' ').append(selection);
		}
		return text.toString();
	}
}
