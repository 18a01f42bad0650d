/*
 * Checks that a CSV file can be picked and previewed, both through CSVImporter.main and by
 * building CSVImporter directly. The first test approves a file in the chooser, tests the CSV
 * filter, then runs main again and cancels so the program exits with status 0. The second test
 * previews an empty file and then a 121-record file with escaped quotes and commas. It checks the
 * .tmp copy written beside the file, pages through the table 50 rows at a time, reads the details
 * of a selected row, and checks that closing the preview deletes the copy and exits.
 */
package com.oblevan.services.utilities.csv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JTable;
import javax.swing.JTextPane;

import org.junit.Test;

/**
 * Picking a CSV file and previewing it.
 */
public class CSVImporterTest extends GuiTestSupport
{
	/**
	 * window() waits for a showing window with exactly this title, so both chooser lookups depend
	 * on it matching the program's title.
	 */
	private static final String CHOOSER = "Browse for a comma separated file (*.csv)";

	@Test
	public void chooserOpensThePreviewOfTheApprovedFileAndCancelExits() throws Exception
	{
		File file = csv("Name,Value", "a,1");
		CSVImporter.main(new String[0]);
		Window dialog = window(CHOOSER);
		JFileChooser chooser = onEdt(() -> find(dialog, JFileChooser.class, c -> true));
		assertTrue(onEdt(() -> Arrays.asList(chooser.getChoosableFileFilters()).contains(CSVImporter.CSV_FILTER)));
		// The filter must accept directories, here the temporary folder, and not only files.
		assertTrue(CSVImporter.CSV_FILTER.accept(folder.getRoot()));
		// The match on the extension ignores case, and the bare name ".csv" with nothing before
		// the dot is rejected.
		assertTrue(CSVImporter.CSV_FILTER.accept(new File("DATA.CSV")));
		assertFalse(CSVImporter.CSV_FILTER.accept(new File("data.txt")));
		assertFalse(CSVImporter.CSV_FILTER.accept(new File(".csv")));
		edt(() -> {
			chooser.setSelectedFile(file);
			chooser.approveSelection();
		});
		window("Comma Separated File - Data Preview");
		// The preview works from a .tmp copy next to the file, for example data.csv.tmp, which
		// exists while the preview is open.
		assertTrue(tmpOf(file).exists());

		// A second run is needed because the first one ended in the preview; cancelling here makes
		// main exit with status 0, which ExitTrap records.
		CSVImporter.main(new String[0]);
		Window second = window(CHOOSER);
		edt(() -> find(second, JFileChooser.class, c -> true).cancelSelection());
		assertEquals(0, exitStatus());
	}

	@Test
	public void previewShowsFiftyRowsAPageWithDetailsAndCleansUpOnClose() throws Exception
	{
		// With no header and no records, the label reads 0 of 0.
		JFrame empty = preview(folder.newFile("empty.csv"));
		assertEquals("0 of 0 rows displayed", label(empty, "rows displayed"));
		edt(empty::dispose);

		List<String> lines = new ArrayList<String>();
		// The trailing comma leaves an empty last header name; the table still shows only 3
		// columns.
		lines.add("Name,Value,Note,");
		// The file holds Say \"hi\" now,1\,5,"a\,b", with backslash escapes. The copy must turn it
		// into Say "hi" now,"1,5","a,b", so an escaped quote becomes a plain quote and a field
		// with an escaped comma gets quoted.
		lines.add("Say \\\"hi\\\" now,1\\,5,\"a\\,b\",");
		for (int i = 2; i <= 120; i++)
			lines.add("row" + i + "," + i + ",x");
		// The two-value line goes in at list index 10, between row9 and row10. It is counted in
		// the 121 records but does not take a table row, so table row 8 is row9 and row 9 is
		// row10.
		lines.add(10, "short,row");
		File file = csv(lines.toArray(new String[0]));
		JFrame preview = preview(file);

		String copy = new String(Files.readAllBytes(tmpOf(file).toPath()), "UTF-8");
		assertContains(copy, "Say \"hi\" now,\"1,5\",\"a,b\",");
		assertFalse(copy.contains("\\"));
		assertEquals(3, (int)onEdt(() -> find(preview, JTable.class, t -> true).getColumnCount()));
		// The table fills after the window appears, so the test polls for the first 50 rows before
		// reading the label.
		waitFor("the first page", () -> rows(preview).size() == 50);
		assertEquals("50 of 121 rows displayed", label(preview, "rows displayed"));
		assertEquals(Arrays.asList("Say \"hi\" now", "1,5", "a,b"), rows(preview).get(0));
		assertEquals("row9", rows(preview).get(8).get(0));
		assertEquals("row10", rows(preview).get(9).get(0));

		// Each click adds the next 50 records, so 50 becomes 100 of 121.
		click(preview, "Continue Preview >>");
		waitFor("the second page", () -> rows(preview).size() == 100);
		assertEquals("100 of 121 rows displayed", label(preview, "rows displayed"));

		// Selecting a row fills the JTextPane with "header: value" lines for that record.
		edt(() -> find(preview, JTable.class, t -> true).setRowSelectionInterval(0, 0));
		waitFor("the row details", () -> find(preview, JTextPane.class, t -> true).getText().contains("Note: a,b"));
		assertContains(onEdt(() -> find(preview, JTextPane.class, t -> true).getText()), "Name: Say \"hi\" now");

		close(preview);
		assertEquals(0, exitStatus());
		assertFalse(tmpOf(file).exists());
	}
}
