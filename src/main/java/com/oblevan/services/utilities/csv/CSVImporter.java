/*
 * Starts a CSV import by letting the user pick a .csv file in a Swing file chooser and opening a
 * CSVTablePreview on it. main sets the system look and feel, then on the event dispatch thread
 * builds an importer and calls importCSV to show the preview table. The no-argument constructor
 * runs the chooser and exits the process if the user cancels; the other constructor takes the file
 * directly and skips the chooser. Both build the preview in the constructor, so importCSV only
 * displays it.
 */
package com.oblevan.services.utilities.csv;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.filechooser.FileFilter;

public class CSVImporter 
{
	/**
	 * Other classes use nl to join lines of a message with the platform line separator.
	 */
	public static final String  nl 	   = System.getProperty("line.separator");
    public static final FileFilter CSV_FILTER = 	new FileFilter()
    {
        public String getDescription() 
        {
            return "Comma separated file (*.csv)";
        }
        public boolean accept(File file) 
        {
            if (file.isDirectory()) 
            {
                return true;
            } 
            else 
            {
            	String extension =   file.getName();
                // The dot must come after the first character, so a name like ".csv" is rejected,
                // while "data.CSV" yields ".CSV" and matches because case is ignored.
                if(extension.lastIndexOf('.') > 0)
                {
                	extension =  extension.substring(extension.lastIndexOf('.'));
                    return extension.equalsIgnoreCase(".csv");
                }
            }
            return false;
        }
    };
	
    private CSVTablePreview csvPreview;
    private File csvFile;
    
    /**
	 * Launch the application.
	 */
	public static void main(String[] args) 
	{
		try 
		{
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} 
		catch (Exception e) 
		{
			JOptionPane.showMessageDialog(null,"Failed to apply native look and feel!", "Integrity Data Import Utility", JOptionPane.ERROR_MESSAGE);
			// Exits with status 128 before any importer or window is created.
			System.exit(128);
		}
		SwingUtilities.invokeLater(new Runnable() 
		{
			public void run() 
			{
				CSVImporter importer = new CSVImporter();
				importer.importCSV();
			}
		});
	}

	/**
	 * Let the user browse for a CSV file and create its preview.
	 */
    public CSVImporter() 
	{
    	csvFile = browseCSVFile();
    	csvPreview = new CSVTablePreview(csvFile);
	}
    
    /**
     * Create the preview for the given CSV file.
     */
    public CSVImporter(File CSVFile) 
	{
    	csvFile = CSVFile;
    	csvPreview = new CSVTablePreview(csvFile);
	}

    /**
     * Show a file chooser for the CSV file; exits the application if the user cancels.
     * @return the selected CSV file
     */
    private File browseCSVFile()
    {
    	int returnVal;
    	JFileChooser csvFileLocation = new JFileChooser();
		csvFileLocation.addChoosableFileFilter(CSV_FILTER);
		csvFileLocation.setDialogTitle("Browse for a comma separated file (*.csv)");
    	// The frame serves only as the dialog's owner, so the dialog can carry the icon loaded
    	// below.
    	JFrame jFrame = new JFrame();
		jFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		try
		{
			BufferedImage mksIcon = ImageIO.read(this.getClass().getResource("icon16x16_SI.gif"));
			jFrame.setIconImage(mksIcon);
		}
		catch (IOException e)
		{
			// An unreadable icon only prints a stack trace; the chooser still opens.
			e.printStackTrace();
		}
		returnVal = csvFileLocation.showOpenDialog(jFrame);
		// The selection is read before the result is checked; a cancel exits the process, so the
		// parent-directory lookup below runs only for an approved file.
		File csvFileSelection = csvFileLocation.getSelectedFile();
		if (returnVal != JFileChooser.APPROVE_OPTION)
		{
			System.exit(0);
		}
		else
		{
			//Set user.dir pointing to the directory in which the CSV file was opened.
			System.setProperty("user.dir", csvFileSelection.getParentFile().getAbsolutePath());
		}
		return csvFileSelection;
    }
    
    public void importCSV()
    {    	
    	// Shows the preview that the constructor already built; the file is not read again here.
    	csvPreview.showTable();
    }
}
