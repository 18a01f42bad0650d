/*
 * Tests importing each CSV record as a new item. importAs goes through preview, login and mapper,
 * chooses type Requirement and project /Alpha, maps the given columns, then imports and waits for
 * the end. Each test starts a fresh server, so created items get IDs 1, 2 and so on, as the
 * assertions expect. A progress row reads first value, item ID, status, message. Item fields are
 * checked through GuiTestSupport.field.
 */
package com.oblevan.services.utilities.csv;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.JFrame;

import org.junit.Test;

/**
 * Importing each record as a new item, and the rules that the import rests on.
 */
public class ImportTest extends GuiTestSupport
{
	/**
	 * The status and message columns of a progress row, compared through subList(2, 4).
	 */
	private static final List<String> SUCCESS = Arrays.asList("Success", "");

	private JFrame importAs(String user, File file, String... columnFields)
	{
		JFrame mapper = mapper(file, user);
		choose(mapper, "-- Select Type --", "Requirement");
		choose(mapper, "-- Select Project --", "/Alpha");
		// columnFields holds pairs of column then field; an odd count makes columnFields[i + 1]
		// throw.
		for (int i = 0; i < columnFields.length; i += 2)
			map(mapper, columnFields[i], columnFields[i + 1]);
		return importData(mapper, file);
	}

	@Test
	public void eachRecordBecomesAnItemOfTheChosenTypeInTheChosenProject() throws Exception
	{
		// Only Title is mapped by hand. Priority still lands in the Priority field, so the mapper
		// matches that column by its name.
		JFrame progress = importAs("admin", csv("Title,Priority", "First,High", "Second,Low"), "Title", "Summary");
		List<List<String>> rows = rows(progress);
		assertEquals(Arrays.asList("First", "1", "Success", ""), rows.get(0));
		assertEquals(Arrays.asList("Second", "2", "Success", ""), rows.get(1));
		assertEquals("2 items imported", label(progress, "items imported"));
		assertEquals("Second", field("2", "Summary"));
		assertEquals("Low", field("2", "Priority"));
		assertEquals("/Alpha", field("2", "Project"));
		assertEquals("Requirement", field("2", "Type"));
		// When admin imports and the file has no Created By column, the item is created by admin.
		assertEquals("admin", field("2", "Created By"));
	}

	@Test
	public void valuesAreConvertedForTheirFields() throws Exception
	{
		File files = folder.newFolder("files");
		new File(files, "one.txt").createNewFile();
		new File(files, "two.txt").createNewFile();
		File single = folder.newFile("a,b.txt");
		String longSummary = new String(new char[300]).replace('\0', 's');
		// Dates are written as MM/dd/yy. A date-only field keeps only the day, so 03/15/21 2:30 PM
		// becomes Mar 15, 2021, while a date-time field keeps Mar 15, 2021 2:30:00 PM. A 24-hour
		// time such as 23:05:07 is read too. A folder attaches each file in it, a ';' list
		// attaches each entry, and a comma in a file name becomes '_', so a,b.txt is stored as
		// a_b.txt.
		File file = csv("Summary,Due Date,Reviewed On,Description,Attachments,Created By",
				"Dated,03/15/21 2:30 PM,03/15/21 2:30 PM,<b>bold</b>," + files + ",jdoe",
				longSummary + ",12/31/21,12/31/21 23:05:07,plain,\"" + single + ";" + files + "/one.txt\",admin");
		JFrame progress = importAs("admin", file);
		assertEquals(SUCCESS, rows(progress).get(0).subList(2, 4));
		assertEquals(SUCCESS, rows(progress).get(1).subList(2, 4));

		assertEquals("Mar 15, 2021", field("1", "Due Date"));
		assertEquals("Mar 15, 2021 2:30:00 PM", field("1", "Reviewed On"));
		assertEquals("Dec 31, 2021 11:05:07 PM", field("2", "Reviewed On"));
		assertEquals(longSummary.substring(0, 250), field("2", "Summary"));
		assertEquals("<b>bold</b>", field("1", "Description"));
		List<String> attached = Arrays.asList(field("1", "Attachments").split(","));
		// Files from a folder may be attached in any order, so the names are sorted first.
		Collections.sort(attached);
		assertEquals(Arrays.asList("one.txt", "two.txt"), attached);
		assertEquals("a_b.txt,one.txt", field("2", "Attachments"));
		// When admin imports, Created By is taken from the file.
		assertEquals("jdoe", field("1", "Created By"));
	}

	@Test
	public void unknownUsersAndPicksAreAddedAndTheRecordIsRetried() throws Exception
	{
		// newcomer is a user unknown to the server and Urgent is an unknown pick value. Both
		// records still succeed, and Urgent is kept for both.
		JFrame progress = importAs("admin", csv("Summary,Assigned User,Priority", "One,newcomer,Urgent", "Two,jdoe,Urgent"));
		assertEquals(SUCCESS, rows(progress).get(0).subList(2, 4));
		assertEquals(SUCCESS, rows(progress).get(1).subList(2, 4));
		assertEquals("newcomer", field("1", "Assigned User"));
		assertEquals("Urgent", field("1", "Priority"));
		assertEquals(Arrays.asList("1", "2"), query("(field[\"Priority\"] = \"Urgent\")"));
	}

	@Test
	public void aUserWithoutAdminRightsCreatesTheItemsInstead() throws Exception
	{
		// jdoe has no admin rights, so the file's Created By value admin is not used and both
		// items show jdoe.
		JFrame progress = importAs("jdoe", csv("Summary,Created By", "One,admin", "Two,admin"));
		assertEquals(Arrays.asList("One", "1", "Success", ""), rows(progress).get(0));
		assertEquals(Arrays.asList("Two", "2", "Success", ""), rows(progress).get(1));
		assertEquals("jdoe", field("1", "Created By"));
		assertEquals("jdoe", field("2", "Created By"));
	}

	@Test
	public void badRecordsBecomeErrorRowsAndTheImportGoesOn() throws Exception
	{
		// Short has 2 values against 3 headers, so it becomes an error row with no ID, and IDs go
		// on without a gap (1, 2, 3). Four has one value too many and still succeeds; Notes gets
		// the third value, d.
		JFrame progress = importAs("admin", csv("Summary,Estimate,Notes", "One,1,a", "Short,2", "Three,3,c", "Four,4,d,extra"));
		List<List<String>> rows = rows(progress);
		assertEquals(Arrays.asList("One", "1", "Success", ""), rows.get(0));
		assertEquals(Arrays.asList("Short", "", "Error", "Incorrect number of data values received.  Expecting 3, received 2"),
				rows.get(1));
		assertEquals(Arrays.asList("Three", "2", "Success", ""), rows.get(2));
		assertEquals(Arrays.asList("Four", "3", "Success", ""), rows.get(3));
		assertEquals("d", field("3", "Notes"));
		assertEquals("3 items imported", label(progress, "items imported"));
		// The errors label starts with a space.
		assertEquals(" 1 errors found", label(progress, "errors found"));

		edt(progress::dispose);
		// No type is chosen here, so every record fails on the mandatory Type field.
		File file = csv("Summary", "One", "Two");
		JFrame mapper = mapper(file, "admin");
		progress = importData(mapper, file);
		assertEquals(Arrays.asList("One", "", "Error", "Missing value for mandatory 'Type' field!"), rows(progress).get(0));
		assertEquals(2, rows(progress).size());
		assertEquals(" 2 errors found", label(progress, "errors found"));

		edt(progress::dispose);
		File empty = folder.newFile("empty.csv");
		// An empty file imports nothing and the progress table stays empty.
		assertEquals(0, rows(importData(mapper(empty, "admin"), empty)).size());
	}
}
