/*
 * Tests the login dialog and the field mapper. The login tests check the defaults, that the port
 * field takes only digits, that Cancel exits, and that a refused login or an unreachable server
 * prints its message and command on System.out. The mapper tests check the type and project lists
 * and the mapping of headers to fields without regard to case. They also check which inputs each
 * reimport option shows, and that changing the type keeps fields the new type has and blanks those
 * it lacks.
 */
package com.oblevan.services.utilities.csv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.Test;

/**
 * Logging in to the item server and mapping columns to fields.
 */
public class LoginAndMappingTest extends GuiTestSupport
{
	@Test
	public void loginOffersThisMachineAndTheOsUserAndCancelExits() throws Exception
	{
		click(preview(csv("Summary", "a")), "Configure Field Mappings");
		Window dialog = window("MKS Integrity Login");
		List<JTextField> fields = onEdt(() -> all(dialog, JTextField.class));
		// Defaults are this machine's host name, port 7001 and the user name of the operating
		// system.
		assertEquals(InetAddress.getLocalHost().getHostName(), fields.get(0).getText());
		assertEquals("7001", fields.get(1).getText());
		assertEquals(System.getProperty("user.name"), fields.get(2).getText());
		edt(() -> {
			fields.get(1).selectAll();
			// Types 'x' over the selected port text; the field refuses it and the port stays 7001.
			fields.get(1).dispatchEvent(new KeyEvent(fields.get(1), KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, 'x'));
		});
		assertEquals("7001", onEdt(fields.get(1)::getText));
		click(dialog, "Cancel");
		assertEquals(0, exitStatus());
	}

	@Test
	public void refusedLoginOrMissingServerPrintsTheMessageAndTheCommand() throws Exception
	{
		File file = csv("Summary", "a");
		ByteArrayOutputStream console = new ByteArrayOutputStream();
		PrintStream out = System.out;
		// System.out is captured to read what the program prints, and the finally block puts it
		// back for later tests.
		System.setOut(new PrintStream(console, true));
		try
		{
			click(preview(file), "Configure Field Mappings");
			login("admin", "wrong");
			waitFor("the refusal", () -> console.toString().contains("Invalid username or password for user \"admin\""));
			// The printed command holds the host, port and user of the failed connect.
			assertContains(console.toString(), "connect --hostname=localhost --port=" + port + " --user=admin");

			// With the listener closed, nothing answers on the port, so the second login fails to
			// connect.
			listener.close();
			click(preview(file), "Configure Field Mappings");
			login("admin", "admin");
			waitFor("the connection error", () -> console.toString().contains("Unable to connect to localhost:" + port));
		}
		finally
		{
			System.setOut(out);
		}
	}

	@Test
	public void mapperListsTypesAndFieldsAndShowsTheInputsOfEachOption() throws Exception
	{
		// Headers are matched without regard to case: summary gives Summary, EXTERNAL ID gives
		// External ID, and Other matches nothing, so its cell is null.
		File file = csv("summary,EXTERNAL ID,Other", "a,b,c");
		JFrame mapper = mapper(file, "admin");
		assertEquals(Arrays.asList("-- Select Type --", "Requirement", "Specification", "Specification Section"),
				items(mapper, "-- Select Type --"));
		assertEquals(Arrays.asList("-- Select Project --", "/Alpha", "/Beta"), items(mapper, "-- Select Project --"));

		choose(mapper, "-- Select Type --", "Requirement");
		JTable table = onEdt(() -> find(mapper, JTable.class, t -> true));
		assertEquals(Arrays.asList("Summary", "External ID", null),
				onEdt(() -> Arrays.asList(table.getValueAt(0, 1), table.getValueAt(1, 1), table.getValueAt(2, 1))));
		assertEquals(Arrays.asList("-- Relationship Field --", "Related Items"), items(mapper, "-- Relationship Field --"));

		// Each reimport option shows its own inputs; the root item option shows the relationship
		// field and external ID combo boxes.
		choose(mapper, "-- Reimport Synchronization Options --", "Using a root item, find all related items for synchronization");
		assertTrue(onEdt(() -> combo(mapper, "-- Relationship Field --").isShowing() && combo(mapper, "-- External ID --").isShowing()));
		List<String> externalIDs = items(mapper, "-- External ID --");
		assertTrue(externalIDs.containsAll(Arrays.asList("Summary", "External ID", "Priority", "Created By")));
		// Contains is left out of the external ID choices.
		assertFalse(externalIDs.contains("Contains"));
		// The mapping cell editor offers as many entries as the external ID list: "" for no field,
		// then the fields.
		JComboBox<?> editor = onEdt(() -> (JComboBox<?>)table.getCellEditor(0, 1).getTableCellEditorComponent(table, null, false, 0, 1));
		assertEquals(externalIDs.size(), onEdt(() -> editor.getItemCount()).intValue());
		assertEquals("", onEdt(() -> editor.getItemAt(0)));
		assertEquals("Assigned User", onEdt(() -> editor.getItemAt(1)));
		choose(mapper, "-- Reimport Synchronization Options --", "Query the system for each item using an external ID");
		assertFalse(onEdt(() -> combo(mapper, "-- Relationship Field --").isShowing()));
		assertTrue(onEdt(() -> combo(mapper, "-- External ID Fields --").isShowing()));
		assertEquals(externalIDs.size(), onEdt(() -> combo(mapper, "-- External ID Fields --").getItemCount()).intValue());
		choose(mapper, "-- Reimport Synchronization Options --", "Query the system for all items using a single query call");
		assertTrue(onEdt(() -> combo(mapper, "-- External ID --").isShowing()
				&& find(mapper, JTextField.class, f -> f.getText().equals("-- Query Definition --")).isShowing()));
		assertFalse(onEdt(() -> combo(mapper, "-- External ID Fields --").isShowing()));

		close(mapper);
		assertEquals(0, exitStatus());
		// Closing the mapper exits with 0 and deletes the .tmp copy.
		assertFalse(tmpOf(file).exists());
	}

	@Test
	public void changingTheTypeRemapsTheChangedCellsAndClearsFieldsTheTypeLacks() throws Exception
	{
		File file = csv("summary,Other", "a,b");
		JFrame mapper = mapper(file, "admin");
		choose(mapper, "-- Select Type --", "Requirement");
		// Other is mapped to Notes by hand. Row 1 is then selected so that the type change touches
		// a mapped row.
		map(mapper, "Other", "Notes");
		JTable table = onEdt(() -> find(mapper, JTable.class, t -> true));
		edt(() -> table.changeSelection(1, 0, false, false));
		choose(mapper, "-- Select Type --", "Specification");
		// Specification keeps Summary but has no Notes, so the Other cell becomes "" and the
		// imported item has no Notes value.
		assertEquals(Arrays.asList("Summary", ""), onEdt(() -> Arrays.asList(table.getValueAt(0, 1), table.getValueAt(1, 1))));
		JFrame progress = importData(mapper, file);
		assertEquals(Arrays.asList("a", "1", "Success", ""), rows(progress).get(0));
		assertEquals(null, field("1", "Notes"));
	}
}
