/*
 * Shows the progress of a data import in a window: rows passed to addRow fill a read-only table,
 * two labels show counts, and the selected row's fields are listed in a details pane below. The
 * Pause and Resume buttons call the CSVPublish object stored by showWindow. The export button
 * writes that object's error data set to a CSV file the user picks. addRow, the label setters,
 * setSaveButtonEnabled and setSelectionInterval only queue their work with
 * SwingUtilities.invokeLater, so callers off the event dispatch thread can use them. showWindow
 * must run before any button is pressed, because the handlers use the stored object.
 */
package com.oblevan.services.utilities.csv;

import au.com.bytecode.opencsv.CSVWriter;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

public class CSVPublishFrame extends JFrame implements ActionListener
{
	private static final long serialVersionUID = 7897471239923L;
	/**
	 * Ends each name-value line written into the details pane.
	 */
	private static final String nl = System.getProperty("line.separator");
	
	private DefaultTableModel dataModel;
	private JPanel mainPanel;
	private JPanel buttonPanel;
	private JButton pauseButton;
	private JButton resumeButton;
	private JButton saveErrorButton;
	private JLabel rowsImported;
	private JLabel errorCount;
	private JScrollPane scrollPane;
	private JScrollPane detailsPane;
	private JTextPane importDetails;
	private JTable table;
	
	/**
	 * Null until showWindow stores it; it must be set before any button is used.
	 */
	private CSVPublish publishThread;
	
	public CSVPublishFrame(String[] columns)
	{
		super("Integrity Data Import");
		// Closing this window exits the whole JVM, including any import still running.
		this.setDefaultCloseOperation(EXIT_ON_CLOSE);

		// No table cell can be edited.
		dataModel = new DefaultTableModel()
		{
			private static final long serialVersionUID = 7888933465923L;

			public boolean isCellEditable(int row, int column)
	         {
	             return false;
	         }
		};
		// Columns are added in array order, so column i shows element i of each row passed to
		// addRow; an empty array gives a table with no columns.
		for (int i = 0; i < columns.length; i++)
		{
			dataModel.addColumn(columns[i]);
		}

		// Must run before the layout below, which places buttonPanel in the NORTH region.
		createButtonPanel();
		
		table = new JTable(dataModel);
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.setColumnSelectionAllowed(false);
		table.setRowSelectionAllowed(true);
		table.setPreferredScrollableViewportSize(new Dimension(800, 300));
		// Each settled selection change rewrites the details pane from the selected row.
		table.getSelectionModel().addListSelectionListener(new RowListener());
		scrollPane = new JScrollPane(table);
		
		importDetails = new JTextPane();
		importDetails.setEditable(false);
		detailsPane = new JScrollPane(importDetails);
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
	}
	
	public void addRow(final String[] row)
	{
		// Queued on the event dispatch thread; invokeLater runs tasks in the order posted, so rows
		// appear in the order addRow was called.
		Runnable addNewRow = new Runnable() {
			@Override
			public void run() {
				dataModel.addRow(row);
				// A full data-changed event makes JTable clear its selection, so any selection
				// shown after this comes from a later setSelectionInterval call.
				dataModel.fireTableDataChanged();
			}
		};
		SwingUtilities.invokeLater(addNewRow);
	}
	
	private void createButtonPanel()
	{
		buttonPanel = new JPanel();
		pauseButton = new JButton("Pause");
		resumeButton = new JButton("Resume");
		rowsImported = new JLabel("0 items imported");
		errorCount = new JLabel(" 0 errors found");
		saveErrorButton = new JButton("Export Failed Records");
		// Starts disabled; Pause enables it and Resume disables it again, so through the buttons
		// failed records can be exported only while the import is paused.
		saveErrorButton.setEnabled(false);
		
		pauseButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				publishThread.pause();
				setSaveButtonEnabled(true);
			}
		});
		
		resumeButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				publishThread.resume();
				setSaveButtonEnabled(false);
			}
		});
			
		saveErrorButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				saveErrorRecords();
			}
		});
		
		buttonPanel.add(pauseButton);
		buttonPanel.add(resumeButton);
		buttonPanel.add(rowsImported);
		buttonPanel.add(errorCount);
		buttonPanel.add(saveErrorButton);
	}
	
	/**
	 * Asks for a target file and forces a .csv extension. When the dialog is approved, it writes
	 * the error data set of publishThread to that file and reports success or failure in a dialog.
	 */
	private void saveErrorRecords()
	{
		JFileChooser csvFileLocation = new JFileChooser(System.getProperty("user.dir"));
		csvFileLocation.addChoosableFileFilter(CSVImporter.CSV_FILTER);
		csvFileLocation.setDialogTitle("Save failed records as a comma separated file (*.csv)");
		csvFileLocation.setApproveButtonText("Save");
		// A short-lived frame is the chooser's parent so the dialog can carry the application
		// icon; it is disposed as soon as the dialog closes.
		JFrame jFrame = new JFrame();
		jFrame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
	    try
	    {
	    	BufferedImage mksIcon = ImageIO.read(this.getClass().getResource("icon16x16_SI.gif"));
			jFrame.setIconImage(mksIcon);
	    }
		catch (IOException e) 
		{
			e.printStackTrace();
		}
		
		// Although this is an open dialog, its approve button reads Save; the returned value
		// decides at the check below whether anything is written.
		int returnVal = csvFileLocation.showOpenDialog(jFrame);
		jFrame.dispose();
		File csvFileSelection = csvFileLocation.getSelectedFile();
		// Nothing chosen (dialog cancelled)
		if (csvFileSelection == null)
			return;
		// Appends .csv unless the name already ends with it in any case: errors becomes
		// errors.csv, errors.txt becomes errors.txt.csv, errors.CSV stays, and .list (dot at index
		// 0) becomes .list.csv.
		int dotIndex = csvFileSelection.getName().lastIndexOf('.');
        if (dotIndex > 0)
    	{
        	String extension = csvFileSelection.getName().substring(dotIndex);
        	if (!extension.equalsIgnoreCase(".csv"))
        		csvFileSelection = new File(csvFileLocation.getSelectedFile().getAbsolutePath() + ".csv");
    	}
    	else
    		csvFileSelection =  new File(csvFileLocation.getSelectedFile().getAbsolutePath() + ".csv");
        
		// A file may be selected even when the dialog was cancelled, so only an approved dialog
		// leads to a write.
		if (returnVal == JFileChooser.APPROVE_OPTION)
		{
			try
			{
				// FileWriter replaces an existing file of that name without asking.
				CSVWriter csvWriter = new CSVWriter(new FileWriter(csvFileSelection.getAbsolutePath()));
				// Each record in the error data set becomes one CSV line.
				csvWriter.writeAll(publishThread.getErrorDataSet());
				// Closing flushes the buffered output; the success dialog appears only after it
				// returns.
				csvWriter.close();
				
				JOptionPane.showMessageDialog(this, "Successfully saved file " + 
						csvFileSelection.getAbsolutePath() + "!",
						"Integrity Data Import Utility",
						JOptionPane.INFORMATION_MESSAGE);
			}
			catch (IOException e)
			{
				JOptionPane.showMessageDialog(this, "Failed to save file " + 
						csvFileSelection.getAbsolutePath() + "!",
						"Integrity Data Import Utility",
						JOptionPane.ERROR_MESSAGE);
				e.printStackTrace();
			}
		}
	}

	/**
	 * The text replaces the whole label, so the caller supplies the count and wording, such as " 3
	 * errors found".
	 */
	public void setErrorCountText(final String text)
	{
		Runnable setImportedText = new Runnable() {

			@Override
			public void run() {
				errorCount.setText(text);
				
			}
			
		};
		SwingUtilities.invokeLater(setImportedText);
	}
	
	/**
	 * Same queued pattern as setErrorCountText, applied to the imported-rows label.
	 */
	public void setRowsImportedText(final String text)
	{
		Runnable setImportedText = new Runnable() {

			@Override
			public void run() {
				rowsImported.setText(text);
				
			}
			
		};
		SwingUtilities.invokeLater(setImportedText);
	}
	
	/**
	 * Lets code outside the buttons switch the export button; the change is queued like the other
	 * setters.
	 */
	public void setSaveButtonEnabled(final boolean enable)
	{
		Runnable setSaveButton = new Runnable() {

			@Override
			public void run() 
			{
				saveErrorButton.setEnabled(enable);
				
			}
			
		};
		SwingUtilities.invokeLater(setSaveButton);
	}
	
	public void actionPerformed(ActionEvent event)
	{
		
	}

	/**
	 * Stores the import object that the buttons act on, sets the icon, then packs and shows the
	 * frame. Centralizer is called last, when the window already has its packed size.
	 */
	public void showWindow(CSVPublish pubThread) 
	{
		this.publishThread = pubThread;
		    
		try
	    {
	    	// getResource looks the icon up next to this class in its package; if reading fails,
	    	// the stack trace is printed and the window shows without the icon.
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
	}
	
	/**
	 * Queues a selection of the last table row, which fires RowListener and shows that row's
	 * details. Because it is queued after earlier addRow tasks, the count already includes those
	 * rows; with no rows the index is -1, which the default selection model ignores.
	 */
	public void setSelectionInterval()
	{
		Runnable setSelInterval = new Runnable() {

			@Override
			public void run() {
				int rowCount = table.getRowCount();
				rowCount--;
	            table.getSelectionModel().setSelectionInterval(rowCount, rowCount);
			}
		};
		SwingUtilities.invokeLater(setSelInterval);
		
	}
	
	/**
	 * Fills the details pane with one line per column for the selected row.
	 */
	private class RowListener implements ListSelectionListener 
	{
        public void valueChanged(ListSelectionEvent event) 
        {
            // Skips the intermediate events of a mouse drag and acts only on the final one.
            if (event.getValueIsAdjusting())
            {
                return;
            }
            else
            {
	            int selectedRow = table.getSelectedRow();
	            // The index is -1 when nothing is selected, for example after the selection is
	            // cleared; the pane then keeps its old text.
	            if (selectedRow >= 0)
	            {
	        		SimpleAttributeSet set = new SimpleAttributeSet();
	        		importDetails.setCharacterAttributes(set, true);
	        		importDetails.setText("");

	        		// For a column Summary holding Fix, this appends "Summary: " in bold and then
	        		// Fix and a line separator in plain text; a null cell prints as null.
	        		for (int i = 0; i < table.getColumnCount(); i++) 
	        		{
	        			try 
	        			{
		        			set = new SimpleAttributeSet();
		        			StyleConstants.setBold( set, true );
							Document doc = importDetails.getStyledDocument();
		        			String colName = table.getColumnName(i) + ": ";
		        			doc.insertString(doc.getLength(), colName, set);
		        			
		        			set = new SimpleAttributeSet();
		        			doc = importDetails.getStyledDocument();
		        			// Reads the selected row again instead of using selectedRow; both give
		        			// the same value because this runs on the event thread within one
		        			// event.
		        			String rowValue = table.getValueAt(table.getSelectedRow(), i) + nl;
		        			doc.insertString(doc.getLength(), rowValue, set);
						}
						catch (BadLocationException ble)
						{
							ble.printStackTrace();
						}
					}
				}
			}
		}
	}
}
