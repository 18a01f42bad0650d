/*
 * Stand-in for the item server (stubs/): holds projects, users, types, fields and items in memory,
 * read from a plain data file (stubs/items.txt), and runs the "im" commands that
 * com.oblevan.api.Connection sends, checking the user and password of each. It prints one line per
 * command with its outcome. Plain TCP, no TLS.
 *
 * Start: java -cp target/csv-importer.jar com.oblevan.api.server.ItemServer [port] [data file]
 * (port 7001 and stubs/items.txt by default).
 */
package com.oblevan.api.server;

import com.oblevan.api.Command;
import com.oblevan.api.MultiValue;
import com.oblevan.api.Option;
import com.oblevan.api.response.Item;
import com.oblevan.api.response.Response;
import com.oblevan.api.response.Result;
import com.oblevan.api.response.WorkItem;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

public class ItemServer {
	private static final String[] DATE_FORMATS = { "MMM d, yyyy h:mm:ss a", "MMM d, yyyy" };
	private static final List<String> READ_ONLY = Arrays.asList("ID", "Type", "Created By", "Created Date");

	// Admin objects keep their properties under the names the "fields" option asks for.
	private final Map<String, Map<String, Object>> projects = new LinkedHashMap<String, Map<String, Object>>();
	private final Map<String, Map<String, Object>> types = new LinkedHashMap<String, Map<String, Object>>();
	private final Map<String, Map<String, Object>> fields = new LinkedHashMap<String, Map<String, Object>>();
	private final Map<String, String> passwords = new HashMap<String, String>();
	private final Set<String> admins = new HashSet<String>();
	// Item ID to field values; a relationship value is a comma-separated list of item IDs.
	private final Map<String, Map<String, String>> items = new LinkedHashMap<String, Map<String, String>>();
	private int lastID = 0;

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 7001;
		File data = new File(args.length > 1 ? args[1] : "stubs/items.txt");
		ItemServer server = new ItemServer(data);
		ServerSocket listener = new ServerSocket(port);
		System.out.println("Stand-in item server on port " + port + " with " + data);
		server.serve(listener);
	}

	/**
	 * Reads the data file: lines project|NAME, user|NAME|PASSWORD[|admin],
	 * field|NAME|TYPE[|showDateTime, richContent or the comma-separated picks] and
	 * type|NAME|CLASS|VISIBLE FIELDS; any other line is a comment.
	 */
	public ItemServer(File data) throws IOException {
		BufferedReader reader = new BufferedReader(new FileReader(data));
		try {
			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
				String[] part = line.split("\\|");
				String extra = part.length > 3 ? part[3] : "";
				if (part[0].equals("project")) {
					define(projects, part[1]);
				} else if (part[0].equals("user")) {
					passwords.put(part[1], part[2]);
					if (extra.equals("admin")) {
						admins.add(part[1]);
					}
				} else if (part[0].equals("type")) {
					Map<String, Object> type = define(types, part[1]);
					type.put("typeClass", part[2]);
					List<Item> visible = new ArrayList<Item>();
					for (String field : extra.split(",")) {
						visible.add(new Item(field));
					}
					type.put("visibleFieldsForMe", visible);
				} else if (part[0].equals("field")) {
					Map<String, Object> field = define(fields, part[1]);
					field.put("type", part[2]);
					field.put("showDateTime", String.valueOf(extra.equals("showDateTime")));
					field.put("richContent", extra.equals("richContent"));
					if (part[2].equals("pick")) {
						List<Item> picks = new ArrayList<Item>();
						for (String label : extra.split(",")) {
							picks.add(pick(label, String.valueOf(picks.size() + 1)));
						}
						field.put("picks", picks);
					}
				}
			}
		} finally {
			reader.close();
		}
	}

	private static Map<String, Object> define(Map<String, Map<String, Object>> objects, String name) {
		Map<String, Object> object = new HashMap<String, Object>();
		object.put("name", name);
		objects.put(name, object);
		return object;
	}

	private static Item pick(String label, String value) {
		return new Item(label).setField("label", label).setField("value", value).setField("active", Boolean.TRUE);
	}

	/**
	 * Answers each connection on a thread of its own until the listener is closed.
	 */
	public void serve(ServerSocket listener) throws IOException {
		while (true) {
			final Socket socket = listener.accept();
			new Thread(new Runnable() {
				@Override
				public void run() {
					talk(socket);
				}
			}).start();
		}
	}

	private void talk(Socket socket) {
		try {
			ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
			out.flush();
			ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
			while (true) {
				Object[] request = (Object[]) in.readObject();
				Object reply = run((String) request[0], (String) request[1], (Command) request[2]);
				out.writeObject(reply);
				out.flush();
				out.reset();
				// A refused login ends the conversation.
				if (reply instanceof String && request[2] == null) {
					break;
				}
			}
		} catch (IOException | ClassNotFoundException e) {
			// The client has gone.
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
				// Already closed.
			}
		}
	}

	/**
	 * Runs one command, or only checks the login when there is none; returns its Response, or the
	 * error message as a String.
	 */
	private synchronized Object run(String user, String password, Command command) {
		Object reply;
		String outcome;
		try {
			if (password == null || !password.equals(passwords.get(user))) {
				throw new IllegalArgumentException("Invalid username or password for user \"" + user + "\"");
			}
			Response response = command == null ? new Response(null) : execute(user, command);
			outcome = response.getResult() == null ? "ok" : response.getResult().getMessage();
			reply = response;
		} catch (RuntimeException e) {
			reply = e.getMessage() == null ? e.toString() : e.getMessage();
			outcome = "error: " + reply;
		}
		System.out.println(user + ": " + (command == null ? "login" : command) + " -> " + outcome);
		return reply;
	}

	private Response execute(String user, Command command) {
		switch (command.getName()) {
		case "projects":
			return describe(command, projects, "Project");
		case "types":
			return describe(command, types, "Type");
		case "fields":
			return describe(command, fields, "Field");
		case "editfield":
			return editField(command);
		case "createissue":
		case "importissue":
		case "createcontent":
			return create(user, command);
		case "editissue":
			return edit(command);
		case "issues":
			return issues(command);
		case "relationships":
			return relationships(command);
		case "importuser":
			for (String name : command.getSelections()) {
				if (!passwords.containsKey(name)) {
					// An imported user has no password here, so it can't log in.
					passwords.put(name, null);
				}
			}
			return new Response(null);
		default:
			throw new IllegalArgumentException("Unknown command: " + command);
		}
	}

	/**
	 * A work item per selected admin object, or per object when none is selected, with the asked
	 * fields.
	 */
	private Response describe(Command command, Map<String, Map<String, Object>> objects, String kind) {
		Response response = new Response(null);
		Collection<String> names = command.getSelections().isEmpty() ? objects.keySet() : command.getSelections();
		for (String name : names) {
			report(response.add(new WorkItem(name)), command, known(objects, name, kind));
		}
		return response;
	}

	private static void report(Item workItem, Command command, Map<String, ?> values) {
		for (String field : option(command, "fields").getValue().split(",")) {
			workItem.setField(field, values.get(field));
		}
	}

	private static <T> T known(Map<String, T> objects, String name, String kind) {
		T object = objects.get(name);
		if (object == null) {
			throw new IllegalArgumentException(kind + " \"" + name + "\" does not exist");
		}
		return object;
	}

	private static Option option(Command command, String name) {
		Option option = command.getOption(name);
		if (option == null || option.getValue() == null) {
			throw new IllegalArgumentException("Missing option --" + name);
		}
		return option;
	}

	/**
	 * Replaces the picks of a pick field with label:value entries, whose labels have ':' and ','
	 * escaped by a backslash.
	 */
	private Response editField(Command command) {
		List<Item> picks = new ArrayList<Item>();
		for (String entry : option(command, "picks").getValues().get(0).getValues()) {
			int colon = entry.lastIndexOf(':');
			picks.add(pick(entry.substring(0, colon).replace("\\:", ":").replace("\\,", ","), entry.substring(colon + 1)));
		}
		for (String name : command.getSelections()) {
			Map<String, Object> field = known(fields, name, "Field");
			if (!"pick".equals(field.get("type"))) {
				throw new IllegalArgumentException("Field \"" + name + "\" is not a pick field");
			}
			field.put("picks", picks);
		}
		return new Response(null);
	}

	private Response create(String user, Command command) {
		if (command.getName().equals("importissue") && !admins.contains(user)) {
			throw new IllegalArgumentException("User \"" + user + "\": importissue requires Admin permission");
		}
		String type = option(command, "type").getValue();
		known(types, type, "Type");
		Map<String, String> parent = command.getName().equals("createcontent")
				? known(items, option(command, "parentID").getValue(), "Item") : null;
		Map<String, String> item = new HashMap<String, String>();
		item.put("Type", type);
		item.put("Created By", user);
		item.put("Created Date", new SimpleDateFormat(DATE_FORMATS[0]).format(new Date()));
		set(item, command);
		String id = String.valueOf(++lastID);
		item.put("ID", id);
		items.put(id, item);
		if (parent != null) {
			String contains = parent.get("Contains");
			parent.put("Contains", contains == null ? id : contains + "," + id);
		}
		Response response = new Response(new Result("Created item " + id));
		response.getResult().setField("resultant", new Item(id));
		return response;
	}

	private Response edit(Command command) {
		Response response = new Response(null);
		for (String id : command.getSelections()) {
			Map<String, String> item = new HashMap<String, String>(known(items, id, "Item"));
			set(item, command);
			items.put(id, item);
			response.add(new WorkItem(id, new Result("Updated item " + id)));
		}
		return response;
	}

	/**
	 * Applies the field, rich content, attachment and creation options to the item's values; an
	 * invalid one throws before the caller stores the item.
	 */
	private void set(Map<String, String> item, Command command) {
		for (Option option : command.getOptions()) {
			String kind = option.getName();
			if (kind.equals("field") || kind.equals("richContentField")) {
				List<String> pair = option.getValues().get(0).getValues();
				if (READ_ONLY.contains(pair.get(0))) {
					throw new IllegalArgumentException("Field \"" + pair.get(0) + "\" cannot be set");
				}
				item.put(pair.get(0), check(pair.get(0), pair.get(1), kind.equals("richContentField")));
			} else if (kind.equals("createdUser")) {
				item.put("Created By", check("Created By", option.getValue(), false));
			} else if (kind.equals("createdDate")) {
				item.put("Created Date", check("Created Date", option.getValue(), false));
			} else if (kind.equals("addAttachment")) {
				Map<String, String> parts = new HashMap<String, String>();
				for (MultiValue part : option.getValues()) {
					parts.put(part.getValues().get(0), part.getValues().get(1));
				}
				String field = parts.get("field");
				File file = new File(parts.get("path").replaceFirst("^remote://", ""));
				if (!"attachment".equals(known(fields, field, "Field").get("type")) || !file.isFile()) {
					throw new IllegalArgumentException("Cannot attach \"" + file + "\" to Field \"" + field + "\"");
				}
				String names = item.get(field);
				item.put(field, names == null ? parts.get("name") : names + "," + parts.get("name"));
			}
		}
	}

	@SuppressWarnings("unchecked")
	private String check(String name, String value, boolean richContent) {
		Map<String, Object> field = known(fields, name, "Field");
		if (richContent != (Boolean) field.get("richContent")) {
			throw new IllegalArgumentException("Field \"" + name + "\" " + (richContent ? "is not" : "is") + " a rich content field");
		}
		String invalid = "Invalid value for Field \"" + name + "\": ";
		switch ((String) field.get("type")) {
		case "user":
			if (!passwords.containsKey(value)) {
				throw new IllegalArgumentException(invalid + "User \"" + value + "\" does not exist");
			}
			break;
		case "pick":
			for (Item pick : (List<Item>) field.get("picks")) {
				if (pick.getId().equals(value) && pick.getField("active").getBoolean()) {
					return value;
				}
			}
			throw new IllegalArgumentException(invalid + "\"" + value + "\" is not a valid picklist pick");
		case "integer":
			if (!value.matches("-?\\d+")) {
				throw new IllegalArgumentException(invalid + "\"" + value + "\" is not an integer");
			}
			break;
		case "date":
			if (parseDate(value) == null) {
				throw new IllegalArgumentException(invalid + "\"" + value + "\" is not a date");
			}
			break;
		case "project":
			known(projects, value, "Project");
			break;
		case "relationship":
			for (String id : value.split(",")) {
				known(items, id.trim(), "Item");
			}
			break;
		case "attachment":
			throw new IllegalArgumentException("Field \"" + name + "\" takes attachments, not text");
		default:
		}
		return value;
	}

	/**
	 * A date in the server's date-time or date format, or null.
	 */
	static Date parseDate(String value) {
		for (String format : DATE_FORMATS) {
			try {
				return value == null ? null : new SimpleDateFormat(format).parse(value);
			} catch (ParseException e) {
				// Try the next format.
			}
		}
		return null;
	}

	private Response issues(Command command) {
		Predicate<Map<String, String>> query = Query.parse(option(command, "queryDefinition").getValue());
		Response response = new Response(null);
		for (Map<String, String> item : items.values()) {
			if (query.test(item)) {
				report(response.add(new WorkItem(item.get("ID"))), command, item);
			}
		}
		return response;
	}

	/**
	 * Work item ROOT whose traverse field lists the related items, each with the asked fields and
	 * its own traverse field, down the levels; an item is listed once.
	 */
	private Response relationships(Command command) {
		String traverse = option(command, "traverseFields").getValue();
		if (!"relationship".equals(known(fields, traverse, "Field").get("type"))) {
			throw new IllegalArgumentException("Field \"" + traverse + "\" is not a relationship field");
		}
		Response response = new Response(null);
		for (String root : command.getSelections()) {
			Set<String> seen = new HashSet<String>(Collections.singleton(root));
			walk(response.add(new WorkItem(root)), known(items, root, "Item"), traverse, command, seen);
		}
		return response;
	}

	private void walk(Item parent, Map<String, String> item, String traverse, Command command, Set<String> seen) {
		List<Item> related = new ArrayList<Item>();
		String ids = item.get(traverse);
		for (String id : ids == null ? new String[0] : ids.split(",")) {
			Map<String, String> child = items.get(id.trim());
			if (child != null && seen.add(id.trim())) {
				Item relatedItem = new Item(id.trim());
				report(relatedItem, command, child);
				walk(relatedItem, child, traverse, command, seen);
				related.add(relatedItem);
			}
		}
		parent.setField(traverse, related);
	}
}
