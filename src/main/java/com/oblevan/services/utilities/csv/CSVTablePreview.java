/*
 * Previews a CSV file in a read-only table before field mapping. showTable writes a copy of the
 * file with backslash escapes rewritten to a .tmp file beside it, parses that copy with opencsv,
 * turns the non-empty header names into columns, builds the window and shows the first page of
 * rows. The Continue button pages onward, up to 50 rows at a time, from an iterator shared with
 * showTable. Selecting a row lists its fields below the table. The mapping button closes the
 * preview and hands the column names and the .tmp file to CSVDataMapper.
 */
package com.oblevan.services.utilities.csv;

import au.com.bytecode.opencsv.CSVReader;

import com.oblevan.api.response.APIException;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

public class CSVTablePreview extends JFrame implements ActionListener
{
	private static final long serialVersionUID = 83423471239923L;
	private static final String nl = System.getProperty("line.separator");
	/**
	 * Joins the original file's folder and name to form the .tmp path.
	 */
	private static final String fs = System.getProperty("file.separator");
	
	/**
	 * All parsed lines, header first; replaced by the readAll result in showTable.
	 */
	private List<String[]> dataSet;
	/**
	 * Data rows only, header excluded; shown as the total in the row counter label.
	 */
	private int dataSetSize;
	/**
	 * Shared cursor: showTable takes the header from it, and each nextButtonClicked call continues
	 * where the previous one stopped.
	 */
	private Iterator<String[]> dataSetIterator;
	/**
	 * Count of non-empty header names, which is also the number of table columns.
	 */
	private int numColumns;
	/**
	 * Raw header field count, empty names included.
	 */
	private int numHeaderFields;
	/**
	 * Rows added to the table so far, across all pages.
	 */
	private int numRows;
	private DefaultTableModel dataModel;
	private JPanel mainPanel;
	private JPanel buttonPanel;
	private JButton nextButton;
	private JLabel rowsDisplayed;
	private JButton mapButton;
	private JScrollPane scrollPane;
	private JScrollPane detailsPane;
	private JTextPane rowDetails;
	private JTable table;
	private File csvFile;
	/**
	 * Points at the original file until fixCSVEscapeCharacters switches it to the .tmp copy; the
	 * window-closing handler deletes the file it points at.
	 */
	private File csvFixedFile;
	
	public CSVTablePreview(File csvFile)
	{
		super("Comma Separated File - Data Preview");
		this.setDefaultCloseOperation(EXIT_ON_CLOSE);
		this.csvFile = csvFile;
		this.csvFixedFile = csvFile;
		numColumns = 0;
		numRows = 0;
		dataSet = new ArrayList<String[]>();
		// Zero here; showTable sets the real count.
		dataSetSize = dataSet.size();
		dataSetIterator = dataSet.iterator();

		dataModel = new DefaultTableModel()
		{
			private static final long serialVersionUID = 788423465923L;

			public boolean isCellEditable(int row, int column)
	         {
	             return false;
	         }
		};
		
		// JFrame runs window listeners before EXIT_ON_CLOSE ends the JVM, so the delete happens
		// before the exit.
		addWindowListener(new WindowAdapter() 
		{
		    public void windowClosing(WindowEvent winEvt) 
		    {
		    	if (csvFixedFile.canRead())
		    	{
		    		System.out.println("Cleaning up temporary file: " + csvFixedFile.getAbsolutePath());
		    		csvFixedFile.delete();
		    	}
		    }
		});
	}
	
	/**
	 * Queued on the event thread; showTable queues every column before the first page of rows.
	 */
	public void addColumn(final Object col)
	{
		Runnable addCol = new Runnable() {
			@Override
			public void run() {
				dataModel.addColumn(col);
			}
		};
		SwingUtilities.invokeLater(addCol);
	}
	
	public void addRow(final String[] row)
	{
		Runnable addNewRow = new Runnable() {
			@Override
			public void run() {
				dataModel.addRow(row);
				// A full data-changed event makes JTable clear its selection; setTableSelection,
				// queued after the page's rows, selects again.
				dataModel.fireTableDataChanged();
			}
		};
		SwingUtilities.invokeLater(addNewRow);
	}
	
	private void createButtonPanel()
	{
		buttonPanel = new JPanel();
		nextButton = new JButton("Continue Preview >>");
		mapButton = new JButton("Configure Field Mappings");
		// Built after the header is parsed, so dataSetSize is already the real total, for example
		// "0 of 120 rows displayed".
		rowsDisplayed = new JLabel(numRows + " of " + dataSetSize + " rows displayed");

		nextButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				nextButtonClicked();
			}
		});

		
		mapButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				mapButtonClicked();
			}
		});
		
		buttonPanel.add(nextButton);
		buttonPanel.add(mapButton);
		buttonPanel.add(rowsDisplayed);
	}
	
	public void setRowsDisplayed(final String txt)
	{
		Runnable setRowsDispTxt = new Runnable() {
			@Override
			public void run() 
			{
				rowsDisplayed.setText(txt);
			}
		};
		SwingUtilities.invokeLater(setRowsDispTxt);
	}
	
	/**
	 * With no rows shown the index is -1, which the default selection model ignores.
	 */
	private void setTableSelection(final int indx)
	{
		Runnable setSelectionInterval = new Runnable() 
		{
			@Override
			public void run() 
			{
				table.getSelectionModel().setSelectionInterval(indx,indx);
			}
		};
		SwingUtilities.invokeLater(setSelectionInterval);
	}
	
	/**
	 * Shows up to 50 more data rows; the header row was already consumed by showTable. A row whose
	 * field count differs from both numColumns and the header's field count is skipped with a
	 * warning and not counted. A row with an
	 * empty first field ends the page. At end of data, next() throws NoSuchElementException. Rows
	 * added before that stay in the table, but the selection is not moved.
	 */
	private void nextButtonClicked()
	{
		try
		{
			// If showTable failed before reading any data, the iterator is over an empty list and
			// throws at once; a press after the last row also lands in the catch below.
			String[] dataLine = dataSetIterator.next();
			if (dataLine != null)
			{
				String colZeroData = dataLine[0];
				int rowCounter = 0;
				while (colZeroData != null && colZeroData.length() > 0)
				{
					// numColumns counts only the non-empty header names. For example, the header
					// "a,b," has 3 fields and numColumns is 2, so the data rows "1,2" and "1,2,"
					// are shown with their first 2 values.
					if (numColumns == dataLine.length || numHeaderFields == dataLine.length)
					{
						numRows++;
						rowCounter++;
						// Only the first numColumns fields are copied, so a row with extra
						// trailing fields fits the column count.
						String[] row = new String[numColumns];
						for (int i = 0; i < numColumns; i++)
							row[i] = dataLine[i];
						addRow(row);
						setRowsDisplayed(numRows + " of " + dataSetSize + " rows displayed");
						if (rowCounter == 50)
						{
							rowCounter = 0;
							break;
						}
					}
					else
					{
						System.out.println("Warning: Error parsing record " + dataLine[0]);
					}
						
					dataLine = dataSetIterator.next();
					if (dataLine == null)
						break;
					else
						colZeroData = dataLine[0];
				}
				// Selecting the last shown row fires RowListener, so the details pane shows it;
				// after a first page of 50 rows the index is 49.
				setTableSelection(numRows - 1);
			}
		}
		catch (NoSuchElementException nsee)
		{
			System.out.println("No more records to display!");	
		}
	}
	
	/**
	 * Closes the preview and opens the mapper with the displayed column names and the .tmp file.
	 */
	private void mapButtonClicked()
	{
		// dispose does not fire windowClosing, so the .tmp file is kept for the mapper.
		this.dispose();
		String[] columnNames = new String[numColumns];
		// Names come from the column model in display order, so a column the user dragged
		// elsewhere is named at its new position; the array has one slot per column added in
		// showTable.
		Enumeration<TableColumn> columnEnum = table.getColumnModel().getColumns();
		int i = 0;
		while (columnEnum.hasMoreElements())
		{
			columnNames[i] = columnEnum.nextElement().getHeaderValue().toString();
			i++;
		}
		try
		{
			// If connecting fails, the error details are printed and no mapper opens; the preview
			// is already disposed by then.
			APISession api = new APISession();
			api.connect();
			CSVDataMapper mapper = new CSVDataMapper(api, columnNames, csvFixedFile);
			mapper.showDataMapper();
		}
		catch (APIException aex)
		{
			ExceptionHandler eh = new ExceptionHandler(aex);
            System.out.println(eh.getCommand());
            System.out.println(eh.getMessage());
            aex.printStackTrace();
		}
	}
	
	public void actionPerformed(ActionEvent event)
	{
		
	}
	
	/**
	 * Rewrites backslash escapes line by line. For example, He said \"hi\" becomes He said "hi",
	 * and 1\,5 becomes "1,5", quoted so that it stays one field. Each line is written with the
	 * platform line separator.
	 */
	private void fixCSVEscapeCharacters() throws IOException
	{
		// These hold the two-character sequences backslash-quote and backslash-comma and their
		// one-character replacements, typed as CharSequence for contains and replace.
		CharSequence escapedDoubleQuote = new StringBuffer("\\\"");
		CharSequence doubleQuoteFix = new StringBuffer("\"");
		CharSequence escapedComma = new StringBuffer("\\,");
		CharSequence commaFix = new StringBuffer(",");
		// For /data/items.csv the copy is /data/items.csv.tmp; an existing file of that name is
		// overwritten.
		csvFixedFile = new File(csvFile.getParentFile().getAbsolutePath() + fs + csvFile.getName() + ".tmp");
		BufferedReader reader = new BufferedReader(new FileReader(csvFile));
		BufferedWriter writer = new BufferedWriter(new FileWriter(csvFixedFile));
		String line = null;
		while ((line = reader.readLine()) != null)
		{
			// Quotes are rewritten first, so the field pattern below runs on text whose quote
			// escapes are already removed.
			if (line.contains(escapedDoubleQuote))
				line = line.replace(escapedDoubleQuote, doubleQuoteFix);
			// The pattern matches a whole field that contains at least one backslash-comma, from
			// line start or a comma up to a comma or line end. The field is wrapped in quotes, and
			// then each backslash-comma becomes a plain comma. For example, a\,b,c\,d becomes
			// "a,b","c,d".
			if (line.contains(escapedComma))
				line = line.replaceAll("(?<=^|,)((?:[^,\"\\\\]|\\\\.)*\\\\,(?:[^,\"\\\\]|\\\\.)*)(?=,|$)", "\"$1\"").replace(escapedComma, commaFix);
			writer.write(line + nl);
		}
		writer.close();
		reader.close();
	}
	
	/**
	 * Entry point after construction: it prepares the data, builds the whole window and shows the
	 * first page. A read failure or an empty file is printed and leaves a table with no columns or
	 * rows, but the window is still built and shown.
	 */
	public void showTable()
	{
		try
		{
			fixCSVEscapeCharacters();
			CSVReader reader = new CSVReader(new FileReader(csvFixedFile));
			// readAll loads the whole file into memory at once; paging only limits what enters the
			// table.
			dataSet = reader.readAll();
			reader.close();
			dataSetIterator = dataSet.iterator();
			// Consuming the header here leaves the shared iterator at the first data row for
			// nextButtonClicked.
			String[] header = dataSetIterator.next();
			// For example, a file containing only a header row gives 0; an empty file keeps 0.
			dataSetSize = dataSet.size() - 1; //Account for header row, which should not be counted
			numHeaderFields = header.length;
			for (int i = 0; i < header.length; i++)
			{
				String colName = header[i];
				// Null or empty header names get no column and are not counted; for example, a,,c
				// gives columns a and c and numColumns 2.
				if (colName != null && colName.length() > 0)
				{
					addColumn(colName);
					numColumns = numColumns + 1;
				}
			}
		}
		catch (FileNotFoundException fne)
		{	   
			fne.printStackTrace();
		}
		catch (IOException ioe)
		{
			ioe.printStackTrace();
		}
		catch (NoSuchElementException nsee)
		{
			System.out.println("No header row to display!");
		}

		createButtonPanel();
		
		table = new JTable(dataModel);
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.setColumnSelectionAllowed(false);
		table.setRowSelectionAllowed(true);
		table.setPreferredScrollableViewportSize(new Dimension(800, 300));
		table.getSelectionModel().addListSelectionListener(new RowListener());
		scrollPane = new JScrollPane(table);
		
		rowDetails = new JTextPane();
		rowDetails.setEditable(false);
		detailsPane = new JScrollPane(rowDetails);
		detailsPane.setPreferredSize(new Dimension(800, 300));
		

		mainPanel = new JPanel(new BorderLayout());
		mainPanel.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));			
		
		mainPanel.add(buttonPanel, BorderLayout.NORTH);
		mainPanel.add(scrollPane, BorderLayout.CENTER);
		mainPanel.add(detailsPane, BorderLayout.SOUTH);
		
		//Make sure the panel is not transparent
		mainPanel.setOpaque(true);

		this.add(mainPanel, java.awt.BorderLayout.CENTER );
		this.setContentPane(mainPanel);
		
		try
	    {
	    	BufferedImage mksIcon = ImageIO.read(this.getClass().getResource("icon16x16_SI.gif"));
			this.setIconImage(mksIcon);
	    }
		catch (IOException e) 
		{
			e.printStackTrace();
		}
		
		this.pack();
		this.setVisible(true);
		Centralizer.centralize(this);
		
		// Shows the first page of up to 50 rows right away, without a button click.
		nextButtonClicked();
	}
	
	/**
	 * Rebuilds the details pane for one row on the event thread, writing for each column its name
	 * in bold, then the plain value and a line separator; a null cell shows as null.
	 */
	private void setRowDetails(final int selectedRow)
	{
		Runnable rowDetailsTxt = new Runnable() {
			
			@Override
			public void run() 
			{
				SimpleAttributeSet set = new SimpleAttributeSet();
				rowDetails.setCharacterAttributes(set, true);
				rowDetails.setText("");

				for (int i = 0; i < table.getColumnCount(); i++) 
				{
					try 
					{
	        			set = new SimpleAttributeSet();
	        			StyleConstants.setBold( set, true );
						Document doc = rowDetails.getStyledDocument();
	        			String colName = table.getColumnName(i) + ": ";
	        			doc.insertString(doc.getLength(), colName, set);
	        			
	        			set = new SimpleAttributeSet();
	        			doc = rowDetails.getStyledDocument();
	        			String rowValue = table.getValueAt(selectedRow, i) + nl;
	        			doc.insertString(doc.getLength(), rowValue, set);
	        			// Moving the caret to the start keeps the pane scrolled to the top rather
	        			// than at the last inserted line.
	        			rowDetails.setCaretPosition(0);
					}
					catch (BadLocationException ble)
					{
						ble.printStackTrace();
					}
				}
			}
		};
		SwingUtilities.invokeLater(rowDetailsTxt);
	}
	
	private class RowListener implements ListSelectionListener 
	{
        public void valueChanged(ListSelectionEvent event) 
        {
            // Acts only on the final event of a selection change, not the intermediate ones while
            // dragging.
            if (event.getValueIsAdjusting())
            {
                return;
            }
            else
            {
	            int selectedRow = table.getSelectedRow();
	            if (selectedRow >= 0)
	            {
	            	setRowDetails(selectedRow);
				}
			}
                
        }
     }
}
