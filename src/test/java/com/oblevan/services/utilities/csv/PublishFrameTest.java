/*
 * Tests the progress window while an import runs: pausing, resuming, exporting failed records and
 * closing. pausedImport holds the server's monitor while it clicks Import Data and Pause. This
 * keeps the run on its first record until the Pause has been handled, which makes the stopping
 * point fixed. The tests then check that no more rows appear while paused, that Resume finishes
 * the file, that export writes the header and the failed records, and that closing ends the
 * program.
 */
package com.oblevan.services.utilities.csv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.junit.Test;

/**
 * Pausing and resuming an import, exporting its failed records, closing it.
 */
public class PublishFrameTest extends GuiTestSupport
{
	/**
	 * Starts the import and pauses it while the server holds the first command, so that it stops
	 * after the first record.
	 */
	private JFrame pausedImport(File file) throws Exception
	{
		JFrame mapper = mapper(file, "admin");
		choose(mapper, "-- Select Type --", "Requirement");
		JFrame progress;
		synchronized (server)
		{
			click(mapper, "Import Data");
			progress = (JFrame)window("Integrity Data Import");
			click(progress, "Pause");
			// The Pause click was queued with invokeLater; this empty task makes sure its handler
			// ran before the monitor is let go.
			edt(() -> {});
		}
		// Once paused, exactly one record has a row and Export Failed Records is enabled.
		waitFor("the pause", () -> rows(progress).size() == 1 && exportButton(progress).isEnabled());
		return progress;
	}

	private static JButton exportButton(JFrame progress)
	{
		return find(progress, JButton.class, b -> b.getText().equals("Export Failed Records"));
	}

	@Test
	public void pauseStopsBetweenRecordsAndResumeGoesOn() throws Exception
	{
		File file = csv("Summary", "One", "Two", "Three");
		JFrame progress = pausedImport(file);
		// Waits half a second to show no further record is imported while paused; the .tmp copy is
		// still there.
		Thread.sleep(500);
		assertEquals(1, rows(progress).size());
		assertTrue(tmpOf(file).exists());

		click(progress, "Resume");
		finished(file);
		assertEquals(3, rows(progress).size());
		assertEquals("3 items imported", label(progress, "items imported"));
		// Once the run has ended, the export button is disabled again.
		assertFalse(onEdt(() -> exportButton(progress).isEnabled()));
	}

	@Test
	public void exportSavesTheHeaderAndTheFailedRecordsAsCsv() throws Exception
	{
		JFrame progress = pausedImport(csv("Summary,Estimate", "Bad,x", "Good,1"));
		assertEquals("Error", rows(progress).get(0).get(2));
		// The error text holds the server's message and the im importissue command that failed.
		assertContains(rows(progress).get(0).get(3), "Invalid value for Field \"Estimate\": \"x\" is not an integer");
		assertContains(rows(progress).get(0).get(3), "im importissue");
		click(progress, "Export Failed Records");
		Window dialog = window("Save failed records as a comma separated file (*.csv)");
		File saved = new File(folder.getRoot(), "failed.csv");
		edt(() -> {
			JFileChooser chooser = find(dialog, JFileChooser.class, c -> true);
			// The name is given without an extension and the file is saved as failed.csv.
			chooser.setSelectedFile(new File(folder.getRoot(), "failed"));
			chooser.approveSelection();
		});
		Window message = window("Integrity Data Import Utility");
		assertEquals("Successfully saved file " + saved.getAbsolutePath() + "!",
				onEdt(() -> find(message, JOptionPane.class, p -> true).getMessage()));
		// Every value is quoted, and only the header and the failed record are written; Good is
		// left out.
		assertEquals(Arrays.asList("\"Summary\",\"Estimate\"", "\"Bad\",\"x\""), Files.readAllLines(saved.toPath()));
	}

	@Test
	public void closingTheProgressWindowEndsTheImport() throws Exception
	{
		File file = csv("Summary", "One", "Two");
		JFrame progress = pausedImport(file);
		// Closing while paused exits with 0 and deletes the .tmp copy, and no record is imported
		// after the first.
		close(progress);
		assertEquals(0, exitStatus());
		assertFalse(tmpOf(file).exists());
		assertEquals(1, rows(progress).size());
	}
}
