/*
 * Shows a modal dialog that asks for a document ID and for the CSV column holding section numbers,
 * used before a content import. The constructor fills the column list, and showDialogWindow builds
 * the panels and blocks until OK, Cancel or a close. Callers then read okClicked, getDocumentID
 * and the section column getters.
 */
package com.oblevan.services.utilities.csv;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class CSVDocImportDialog
	extends JDialog
	implements ActionListener
{
	private static final long 	serialVersionUID = 93445465923L;

	private JPanel				mainPanel;
	private JPanel				docIDPanel;
	private JPanel				sectionPanel;
	private JPanel				buttonPanel;

	private JButton				okButton;
	private JButton				cancelButton;

	private JLabel				docIDLabel;
	private IntegerTextField 	docIDField;
	private JLabel				sectionColumnLabel;
	private JComboBox			sectionColumns;
	
	/**
	 * Set to true only by OK; Cancel and the window's close button both leave it false.
	 */
	private boolean				okClicked;
	
	public CSVDocImportDialog(JFrame parent, String[] columnNames)
	{
	  	super(parent, "Integrity Data Import Utility - Content Import", true);
	  	setModal(true);
	  	setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		
		// Filled in columnNames order, so the selected index is a CSV column index. The first
		// column added becomes the default selection, so the index is -1 only when the column list
		// is empty.
		sectionColumns = new JComboBox();
		for (int i = 0; i < columnNames.length; i++)
		{
			sectionColumns.addItem(columnNames[i]);
		}
		
		okClicked = false;
	}
	
	private void
	createDialogWindow()
	{
	  	// create doc ID panel
	  	docIDPanel = new JPanel(new FlowLayout());
	  	docIDLabel = new JLabel("Specify the Document ID for this content import: ");
	  	docIDLabel.setPreferredSize(new Dimension(300, 20));
	  	// Created on each showDialogWindow call, so getDocumentID is only usable after the dialog
	  	// has been shown.
	  	docIDField = new IntegerTextField("");
	  	docIDField.setPreferredSize(new Dimension(170, 20));
	  	docIDPanel.add(docIDLabel);
	  	docIDPanel.add(docIDField);
	  	
	  	// create section panel
	  	sectionPanel = new JPanel(new FlowLayout());
	  	sectionColumnLabel = new JLabel("Specify the column name that contains the section numbers: ");
	  	sectionColumnLabel.setPreferredSize(new Dimension(300, 20));
	  	sectionColumns.setPreferredSize(new Dimension(170, 20));
	  	sectionPanel.add(sectionColumnLabel);
	  	sectionPanel.add(sectionColumns);
	  	
	  	// create button panel
	  	buttonPanel = new JPanel(new FlowLayout());
	  	okButton = new JButton("OK");
	  	okButton.addActionListener(this);
	  	cancelButton = new JButton("Cancel");
	  	cancelButton.addActionListener(new ActionListener()
	  	{
	  		@Override
	  		public void actionPerformed(ActionEvent e)
	  		{
	  			CSVDocImportDialog.this.setVisible(false);
	  			CSVDocImportDialog.this.dispose();
	  		}
	  	});
	  	buttonPanel.add(okButton);
	  	buttonPanel.add(cancelButton);
	
	  	// add the panels to the main panel
	  	mainPanel = new JPanel(new BorderLayout());
	  	mainPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
	  	mainPanel.add(docIDPanel, BorderLayout.PAGE_START);
	  	mainPanel.add(sectionPanel, BorderLayout.CENTER);
	  	mainPanel.add(buttonPanel, BorderLayout.PAGE_END);
	  	mainPanel.setOpaque(true);
	}
	
	/*
	 * Handles the OK button click
	 */
	@Override
	public void
	actionPerformed(ActionEvent e)
	{
	  	okClicked = true;
	  	setVisible(false);
	  	// The fields are not checked here; the caller validates the ID and the section index after
	  	// the dialog returns.
	  	dispose();
	}
	  	
	public void
	showDialogWindow()
	{
		createDialogWindow();
	  	add(mainPanel, BorderLayout.CENTER);
	  	this.setContentPane(mainPanel);
	  	this.setPreferredSize(new Dimension(520, 140));
	
	  	this.setMinimumSize(new Dimension(520, 140));
	  	
		try 
		{
		  	java.awt.image.BufferedImage mksIcon = javax.imageio.ImageIO.read(getClass().getResource("icon16x16_SI.gif"));
		  	setIconImage(mksIcon);
		} 
		catch (IOException e) 
		{
		  	e.printStackTrace();
		}

	  	Centralizer.centralize(this);
	  	pack();
	  	// The dialog is modal, so this call returns only once the dialog is hidden or disposed.
	  	setVisible(true);
	}
	
	public boolean
	okClicked()
	{
	  	return okClicked;
	}
	
	public String
	getDocumentID()
	{
	  	return docIDField.getText();
	}
	
	public String
	getSectionColumnName()
	{
		// Returns an empty string when nothing is selected, as getSectionColumnIndex returns -1.
		if (sectionColumns.getSelectedIndex() >= 0)
		{
			return sectionColumns.getSelectedItem().toString();
		}
		else
		{
			return "";
		}
	}
	
	public int
	getSectionColumnIndex()
	{
		return sectionColumns.getSelectedIndex();
	}
}
