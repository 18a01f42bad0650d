/*
 * Drives the CSV importer's mapper window through each reimport synchronization option and checks
 * which records edit an existing item, which create a new one and which fail. Each test follows
 * the same steps. It creates items and writes a CSV. It opens a mapper as admin with type
 * Requirement and one option through mapperWith, then fills in that option's own fields and
 * imports. Each progress row is compared as summary, item ID, status and message, and some fields
 * are then read back from the server. Expected new IDs assume items numbered upward by one per
 * create, as ItemServer.create does with ++lastID.
 */
package com.oblevan.services.utilities.csv;

import static org.junit.Assert.assertEquals;

import java.awt.Window;
import java.io.File;
import java.util.Arrays;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import org.junit.Test;

/**
 * Re-importing records onto the items they made, by each synchronization option.
 */
public class ReimportTest extends GuiTestSupport
{
	/**
	 * Combo labels are matched by their exact text, so they must stay equal to the mapper's texts.
	 */
	private static final String OPTIONS = "-- Reimport Synchronization Options --";
	private static final String BY_RELATIONSHIP = "Using a root item, find all related items for synchronization";
	private static final String BY_SYSTEM_QUERY = "Query the system for all items using a single query call";

	private JFrame mapperWith(File file, String option)
	{
		JFrame mapper = mapper(file, "admin");
		choose(mapper, "-- Select Type --", "Requirement");
		choose(mapper, OPTIONS, option);
		return mapper;
	}

	/**
	 * Finds the text field by its current text, so each placeholder can be typed into only once,
	 * before anything else changes it; Swing work runs on the event thread through edt.
	 */
	private static void type(JFrame mapper, String placeholder, String text)
	{
		edt(() -> find(mapper, JTextField.class, f -> f.getText().equals(placeholder)).setText(text));
	}

	@Test
	public void recordsWithAnItemIdEditThatItemAndOthersCreateOne() throws Exception
	{
		// This is item 1, so the new item for "Fresh", whose Item column is empty, is expected as
		// 2.
		String existing = create("Requirement", "Summary=Old");
		File file = csv("Summary,Item", "Changed," + existing, "Fresh,");
		JFrame mapper = mapperWith(file, "Data set contains Integrity Item IDs");
		map(mapper, "Item", "ID");
		JFrame progress = importData(mapper, file);
		assertEquals(Arrays.asList("Changed", existing, "Success", ""), rows(progress).get(0));
		assertEquals(Arrays.asList("Fresh", "2", "Success", ""), rows(progress).get(1));
		assertEquals("Changed", field(existing, "Summary"));
		assertEquals("Fresh", field("2", "Summary"));
	}

	@Test
	public void relationshipWalkMatchesExternalIdsDownTheLevels() throws Exception
	{
		String grandchild = create("Requirement", "External ID=E-3");
		String child = create("Requirement", "External ID=E-1", "Related Items=" + grandchild);
		String root = create("Requirement", "Related Items=" + child);
		// The chain runs root (3), then child (2, E-1), then grandchild (1, E-3). E-3 is two
		// levels below the root, so the walk must go down more than one level. E-5 matches nothing
		// and becomes new item 4.
		File file = csv("Summary,External ID", "One,E-1", "Three,E-3", "Five,E-5", "None,");
		JFrame mapper = mapperWith(file, BY_RELATIONSHIP);
		type(mapper, "-- Item ID --", root);
		choose(mapper, "-- Relationship Field --", "Related Items");
		choose(mapper, "-- External ID --", "External ID");
		List<List<String>> rows = rows(importData(mapper, file));
		assertEquals(Arrays.asList("One", child, "Success", ""), rows.get(0));
		assertEquals(Arrays.asList("Three", grandchild, "Success", ""), rows.get(1));
		assertEquals(Arrays.asList("Five", "4", "Success", ""), rows.get(2));
		// A row with a blank external ID is reported as an error and not imported.
		assertEquals(Arrays.asList("None", "", "Error", "External ID field 'External ID' has no value in data set!  Skipping..."),
				rows.get(3));
		assertEquals("Three", field(grandchild, "Summary"));
		assertEquals("E-5", field("4", "External ID"));
	}

	@Test
	public void queryPerRecordUsesEveryCheckedField() throws Exception
	{
		String match = create("Requirement", "External ID=E-1", "Estimate=5");
		create("Requirement", "External ID=E-1", "Estimate=6");
		create("Requirement", "External ID=E-2", "Estimate=1");
		create("Requirement", "External ID=E-2", "Estimate=1");
		create("Shared Requirement", "External ID=E-1", "Estimate=5");
		// Only item 1 has both E-1 and Estimate 5 among Requirements, since item 5 has another
		// type. "Two,E-1,7" agrees with item 2 on External ID alone, so it creates item 6.
		// "Three,E-2,1" matches both 3 and 4.
		File file = csv("Summary,External ID,Estimate", "One,E-1,5", "Two,E-1,7", "Three,E-2,1");
		JFrame mapper = mapperWith(file, "Query the system for each item using an external ID");
		// Items that are not JCheckBox give null and never match; selecting the index of each
		// wanted field checks it.
		edt(() -> {
			JComboBox<?> keys = combo(mapper, "-- External ID Fields --");
			for (int i = 0; i < keys.getItemCount(); i++)
				if (Arrays.asList("External ID", "Estimate").contains(keys.getItemAt(i) instanceof JCheckBox
						? ((JCheckBox)keys.getItemAt(i)).getText() : null))
					keys.setSelectedIndex(i);
		});
		type(mapper, "-- Query Definition --", "field[\"Type\"] = \"Requirement\"");
		List<List<String>> rows = rows(importData(mapper, file));
		assertEquals(Arrays.asList("One", match, "Success", ""), rows.get(0));
		assertEquals(Arrays.asList("Two", "6", "Success", ""), rows.get(1));
		assertEquals("Error", rows.get(2).get(2));
		assertContains(rows.get(2).get(3), "resulted in more than one match!");
		assertEquals("One", field(match, "Summary"));
		assertEquals("7", field("6", "Estimate"));
	}

	@Test
	public void systemQueryMatchesExternalIds() throws Exception
	{
		String match = create("Requirement", "External ID=E-1");
		// Item 2 has E-2 but is a Shared Requirement, outside the query, so "Two" creates item 3.
		create("Shared Requirement", "External ID=E-2");
		File file = csv("Summary,External ID", "One,E-1", "Two,E-2", "None,");
		JFrame mapper = mapperWith(file, BY_SYSTEM_QUERY);
		type(mapper, "-- Query Definition --", "(field[\"Type\"] = \"Requirement\")");
		choose(mapper, "-- External ID --", "External ID");
		List<List<String>> rows = rows(importData(mapper, file));
		assertEquals(Arrays.asList("One", match, "Success", ""), rows.get(0));
		assertEquals(Arrays.asList("Two", "3", "Success", ""), rows.get(1));
		assertEquals("Error", rows.get(2).get(2));
		assertEquals("One", field(match, "Summary"));
	}

	@Test
	public void aFailedWalkOrSystemQueryShowsTheErrorAndExits() throws Exception
	{
		File file = csv("Summary,External ID", "One,E-1");
		JFrame mapper = mapperWith(file, BY_RELATIONSHIP);
		// No item 99 exists, so the relationship walk itself fails.
		type(mapper, "-- Item ID --", "99");
		choose(mapper, "-- Relationship Field --", "Related Items");
		choose(mapper, "-- External ID --", "External ID");
		click(mapper, "Import Data");
		assertContains(failure(), "Failed to walk relationships for item 99!");
		assertEquals(128, exitStatus());

		// A second mapper on the same file checks the system-query path; "nonsense" is expected to
		// make the query fail.
		JFrame second = mapperWith(file, BY_SYSTEM_QUERY);
		type(second, "-- Query Definition --", "nonsense");
		click(second, "Import Data");
		assertContains(failure(), "Failed to execute query nonsense!");
		assertEquals(128, exitStatus());
	}

	/**
	 * Reads the dialog's message before clicking OK, since OK closes the dialog.
	 */
	private static String failure()
	{
		Window dialog = window("API Exception");
		String message = onEdt(() -> find(dialog, JOptionPane.class, p -> true).getMessage().toString());
		click(dialog, "OK");
		return message;
	}
}
