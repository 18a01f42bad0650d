/*
 * Stand-in for the item server's query language (stubs/): turns a query definition into a test on
 * an item's field values. It knows the forms the utility writes, and a user types for its
 * synchronization options: parentheses, "and", "or", field["F"] = "v", field["F"] contains "v",
 * field["F"] between [time] A and B (dates, both ends included),
 * relationship["ID"] forwards using ["F"] = N and field["F"][File Name] contains "n".
 */
package com.oblevan.api.server;

import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.function.Predicate;

class Query {
	private final String text;
	private final String lower;
	private int at = 0;

	private Query(String text) {
		this.text = text;
		this.lower = text.toLowerCase();
	}

	/**
	 * The test for the query; anything else than the forms above is invalid.
	 */
	static Predicate<Map<String, String>> parse(String text) {
		Query query = new Query(text);
		Predicate<Map<String, String>> test = query.any();
		if (query.skipSpace() < text.length()) {
			throw query.invalid();
		}
		return test;
	}

	private Predicate<Map<String, String>> any() {
		Predicate<Map<String, String>> test = all();
		while (take("or")) {
			test = test.or(all());
		}
		return test;
	}

	private Predicate<Map<String, String>> all() {
		Predicate<Map<String, String>> test = one();
		while (take("and")) {
			test = test.and(one());
		}
		return test;
	}

	private Predicate<Map<String, String>> one() {
		if (take("(")) {
			Predicate<Map<String, String>> test = any();
			expect(")");
			return test;
		}
		if (take("relationship[")) {
			quoted();
			expect("]");
			expect("forwards");
			expect("using");
			expect("[");
			final String field = quoted();
			expect("]");
			expect("=");
			final String id = until(")", " ");
			return item -> item.get(field) != null && Arrays.asList(item.get(field).split("\\s*,\\s*")).contains(id);
		}
		expect("field[");
		final String field = quoted();
		expect("]");
		take("[File Name]");
		if (take("=")) {
			final String value = quoted();
			return item -> value.equals(item.get(field));
		}
		if (take("contains")) {
			final String value = quoted().toLowerCase();
			return item -> item.get(field) != null && item.get(field).toLowerCase().contains(value);
		}
		expect("between");
		take("time");
		final Date from = date(until(" and "));
		expect("and");
		final Date to = date(until(")", " and ", " or "));
		return item -> {
			Date value = ItemServer.parseDate(item.get(field));
			return value != null && !value.before(from) && !value.after(to);
		};
	}

	private int skipSpace() {
		while (at < text.length() && Character.isWhitespace(text.charAt(at))) {
			at++;
		}
		return at;
	}

	/**
	 * Takes the token, ignoring case, where it stands next; a word only where it ends there.
	 */
	private boolean take(String token) {
		int end = skipSpace() + token.length();
		boolean word = Character.isLetter(token.charAt(token.length() - 1));
		if (!lower.startsWith(token.toLowerCase(), at)
				|| word && end < text.length() && Character.isLetterOrDigit(text.charAt(end))) {
			return false;
		}
		at = end;
		return true;
	}

	private void expect(String token) {
		if (!take(token)) {
			throw invalid();
		}
	}

	private String quoted() {
		expect("\"");
		int end = text.indexOf('"', at);
		if (end < 0) {
			throw invalid();
		}
		String value = text.substring(at, end);
		at = end + 1;
		return value;
	}

	/**
	 * The trimmed text up to the nearest of the ends, or to the end of the query.
	 */
	private String until(String... ends) {
		int end = text.length();
		for (String candidate : ends) {
			int found = lower.indexOf(candidate, skipSpace());
			if (found >= 0 && found < end) {
				end = found;
			}
		}
		String value = text.substring(at, end).trim();
		at = end;
		return value;
	}

	private Date date(String value) {
		Date date = ItemServer.parseDate(value);
		if (date == null) {
			throw invalid();
		}
		return date;
	}

	private IllegalArgumentException invalid() {
		return new IllegalArgumentException("Query definition is invalid: " + text);
	}
}
