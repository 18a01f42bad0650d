/*
 * Imports CSV rows as sections of a document that already exists on the item server. The Section
 * column nests them: 1 and 2 go under the document, 1.1 under 1, and 1.1.1 under 1.1. The test
 * first cancels the content dialog, then confirms it with no document ID, which shows an error and
 * leaves the mapper open. It then enters the ID and picks the Section column, and checks the
 * progress rows and each item's Contains field.
 */
package com.oblevan.services.utilities.csv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.io.File;
import java.util.Arrays;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.junit.Test;

/**
 * Importing document content, each section under the document or its parent section.
 */
public class DocumentImportTest extends GuiTestSupport
{
	private static final String DIALOG = "Integrity Data Import Utility - Content Import";

	@Test
	public void sectionsBecomeContentUnderTheDocumentOrTheirParentSection() throws Exception
	{
		// On the fresh server the document is the first item created, so the four sections become
		// items 2 to 5.
		String document = create("Specification", "Summary=Spec");
		File file = csv("Summary,Section", "Intro,1", "Scope,1.1", "Terms,1.1.1", "Body,2");
		JFrame mapper = mapper(file, "admin");
		choose(mapper, "-- Select Type --", "Specification Section");

		click(mapper, "Import Data");
		click(window(DIALOG), "Cancel");
		click(mapper, "Import Data");
		click(window(DIALOG), "OK");
		Window message = window("Integrity Data Import Utility");
		// Pressing OK without an ID shows this message and leaves the mapper showing.
		assertEquals("Invalid entry received for document container item ID!",
				onEdt(() -> find(message, JOptionPane.class, p -> true).getMessage()));
		click(message, "OK");
		assertTrue(onEdt(() -> mapper.isShowing()));

		click(mapper, "Import Data");
		Window dialog = window(DIALOG);
		// The dialog's IntegerTextField takes the document's item ID.
		edt(() -> find(dialog, IntegerTextField.class, f -> true).setText(document));
		// Selects the Section column in the dialog's combo box whose first item is Summary.
		choose(dialog, "Summary", "Section");
		click(dialog, "OK");
		JFrame progress = finished(file);
		assertEquals(4, rows(progress).size());
		assertEquals(Arrays.asList("Intro", "2", "Success", ""), rows(progress).get(0));
		// Sections 1 (Intro, item 2) and 2 (Body, item 5) sit under the document. Item 2 holds
		// Scope (item 3), and item 3 holds Terms (item 4).
		assertEquals("2,5", field(document, "Contains"));
		assertEquals("3", field("2", "Contains"));
		assertEquals("4", field("3", "Contains"));
		assertEquals("Terms", field("4", "Summary"));
	}
}
