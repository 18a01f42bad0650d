/*
 * Shows a window in which each column of a CSV file is mapped to a field of a chosen item type. It
 * then hands the mappings, the chosen project and type, and the reimport synchronization settings
 * to a background publish step. The constructor loads the project and type lists through an
 * ItemFactory, and showDataMapper must be called next to build the panels and the table. Choosing
 * a type refills the field editor and the key and relationship lists on the event thread, and
 * pre-maps columns whose names match a field. Every change to the table, whether typed or
 * pre-mapped, is recorded in fieldMappings through tableChanged.
 */
package com.oblevan.services.utilities.csv;

import com.oblevan.api.response.APIException;

import java.awt.BorderLayout;
import java.awt.ComponentOrientation;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

public class CSVDataMapper
	extends JFrame
	implements TableModelListener
{
	private static final long 				serialVersionUID = 23445465923L;

	/**
	 * The window owns this file until import: a user close deletes it, while the import path
	 * passes it on to the publish thread.
	 */
	private File							csvFile;
	/**
	 * Holds one entry per table row, in the same order, so row i of dataModel and of the
	 * pre-mapping loop always refers to columnNames[i].
	 */
	private String[]						columnNames;
	private DefaultTableModel				dataModel;

	private JPanel							mainPanel;				// main panel
	private JPanel							headerPanel;			// header panel (contains buttonPanel)
	private JPanel							buttonPanel;			// button panel (added to top of header)
	private JPanel							syncOptsPanel;			// sync options panel (added to header below buttonPanel)
	private JPanel							sRelOptionsPanel;		// relationship options sub panel within syncOptsPanel
	private JPanel							sQueryOptionsPanel;		// query options sub panel within syncOptsPanel
	private JPanel							sSysQryOptionsPanel;	// system query options sub panel within syncOptsPanel

	private JButton							importButton;			// import button within buttonPanel

	private JScrollPane						scrollPane;
	private JTable							table;

	private JComboBox						iProjectComboBox;		// combo box within buttonPanel
	private JComboBox						iTypeComboBox;			// combo box within buttonPanel

	private JComboBox						syncOption;				// combo box within buttonPanel
	private IntegerTextField				documentID;				// sRelOptionsPanel
	private JComboBox						traverseField;			// sRelOptionsPanel
	private JComboBox						externalID;				// sRelOptionsPanel, sSysQryOptionsPanel
	private JComboCheckBox					externalKeys;			// sQueryOptionsPanel
	private JTextField						queryDefinition;		// sQueryOptionsPanel, sSysQryOptionsPanel

	private DefaultCellEditor				iCellEditor;

	private List<String>					projectsList;
	private List<String>					typesList;
	/**
	 * Maps a CSV column name to a chosen field name. Keys are only ever put, never removed, so a
	 * column the user clears keeps its key with the value "".
	 */
	private Hashtable<String, String>		fieldMappings;

	private ItemFactory						iFactory;

	@SuppressWarnings("serial")
	public CSVDataMapper(APISession api, String[] columns, File csvFile) throws APIException
	{
		
		super("Integrity Field Mapping Setup");
		// With EXIT_ON_CLOSE the process exits on a user close, after the closing listener
		// registered below has run.
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		this.csvFile = csvFile;
		columnNames = columns;

		dataModel = new DefaultTableModel()
		{
			private static final long serialVersionUID = 788423465923L;

			@Override
			public boolean isCellEditable(int row, int column)
			{
				// Column 0 shows the CSV column names and stays read-only; only the field column
				// can be edited.
				if (column == 0)
				{
					return false;
				}
				return true;
			}
		};
		// Creates one row per CSV column. The second column starts as null in every row, which
		// tableChanged skips and the pre-mapping loop treats as unmapped.
		dataModel.addColumn("Data Column Name", columnNames);
		dataModel.addColumn("Integrity Field Name");

		iFactory = new ItemFactory(api);
		projectsList = iFactory.getAdminObjectList("projects");
		typesList = iFactory.getAdminObjectList("types");
		fieldMappings = new Hashtable<String, String>();

		addWindowListener(new WindowAdapter()
		{
			@Override
			public void windowClosing(WindowEvent winEvt)
			{
				iFactory.log("DEBUG", "User cancelling import, data mapper window closing...");
				iFactory.release();

				// This runs only on a user close. It releases the factory and deletes the CSV file
				// if the file can still be read.
				if (csvFile.canRead())
				{
					iFactory.log("DEBUG", "Cleaning up temporary file: " + csvFile.getAbsolutePath());
					csvFile.delete();
				}
			}
		});
	}

  private void
	createHeaderPanel()
  {
	headerPanel = new JPanel(new BorderLayout());
	buttonPanel = new JPanel();
	  
	iTypeComboBox = new JComboBox();
	iTypeComboBox.addItem("-- Select Type --");
	// Types whose class is shareditem are left out. A type with a null class counts as "" and so
	// is still listed.
	for (Iterator<String> it = typesList.iterator(); it.hasNext();)
	{
		String typeName = it.next();
		String typeClass = iFactory.getTypeClass(typeName);
		typeClass = typeClass == null ? "" : typeClass;
		if (!typeClass.equalsIgnoreCase("shareditem"))
		{
			iTypeComboBox.addItem(typeName);
		}
	}
	iTypeComboBox.addActionListener(new ActionListener()
	{
		@Override
		public void actionPerformed(ActionEvent e)
		{
			typeSelectionChanged();
		}
	});

	iProjectComboBox = new JComboBox();
	iProjectComboBox.addItem("-- Select Project --");
	for (Iterator<String> it = projectsList.iterator(); it.hasNext();)
	{
		iProjectComboBox.addItem(it.next());
	}
	iProjectComboBox.addActionListener(new ActionListener()
	{
		@Override
		public void actionPerformed(ActionEvent e)
		{
			projectSelectionChanged();
		}
	});

	importButton = new JButton("Import Data");
	importButton.addActionListener(new ActionListener()
	{
		@Override
		public void actionPerformed(ActionEvent e)
		{
			importButtonClicked();
		}
	});

	// Item order matters here: the selected index is compared with the CSVReimportHelper mode
	// constants and passed straight to setMode, and index 0 is the placeholder.
	syncOption = new JComboBox();
	syncOption.addItem("-- Reimport Synchronization Options --");
	syncOption.addItem("Data set contains Integrity Item IDs");
	syncOption.addItem("Using a root item, find all related items for synchronization");
	syncOption.addItem("Query the system for each item using an external ID");
	syncOption.addItem("Query the system for all items using a single query call");
	syncOption.addActionListener(new ActionListener()
	{
		@Override
		public void actionPerformed(ActionEvent e)
		{
		  syncOptionSelectionChanged();
		}
	});
		
	buttonPanel.add(iTypeComboBox);
	buttonPanel.add(iProjectComboBox);
	buttonPanel.add(syncOption);
	buttonPanel.add(importButton);

	syncOptsPanel = new JPanel();

	sRelOptionsPanel = new JPanel();
	FlowLayout relOptionsLayout = new FlowLayout();
	sRelOptionsPanel.setLayout(relOptionsLayout);
	// The placeholder text is cleared on first focus and turned into "" at import, so it never
	// reaches the reimport settings.
	documentID = new IntegerTextField("-- Item ID --");
	documentID.setPreferredSize(new Dimension(65, 20));
	documentID.addFocusListener(new FocusListener()
	{
		@Override
		public void focusGained(FocusEvent arg0)
		{
			if (documentID.getText().equals("-- Item ID --"))
			{
				resetDocumentID();
			}
		}

		@Override
		public void focusLost(FocusEvent arg0)
		{
		}
	});
	sRelOptionsPanel.add(documentID);
	traverseField = new JComboBox();
	traverseField.addItem("-- Relationship Field --");
	sRelOptionsPanel.add(traverseField);
	// externalID is not added to any panel here; syncOptionSelectionChanged adds it to whichever
	// options panel the chosen mode uses.
	externalID = new JComboBox();
	externalID.addItem("-- External ID --");
	sRelOptionsPanel.setVisible(false);

	sQueryOptionsPanel = new JPanel();
	FlowLayout qryOptionsLayout = new FlowLayout();
	sQueryOptionsPanel.setLayout(qryOptionsLayout);
	externalKeys = new JComboCheckBox();
	externalKeys.addItem("-- External ID Fields --");
	sQueryOptionsPanel.add(externalKeys);
	queryDefinition = new JTextField("-- Query Definition --");
	queryDefinition.setPreferredSize(new Dimension(300, 20));
	queryDefinition.addFocusListener(new FocusListener()
	{
		@Override
		public void focusGained(FocusEvent arg0)
		{
			if (queryDefinition.getText().equals("-- Query Definition --"))
			{
				resetQueryDefinition();
			}
		}

		@Override
		public void focusLost(FocusEvent arg0)
		{
		}
	});
	sQueryOptionsPanel.setVisible(false);

	sSysQryOptionsPanel = new JPanel();
	FlowLayout sysQryOptionsLayout = new FlowLayout();
	sSysQryOptionsPanel.setLayout(sysQryOptionsLayout);
	sSysQryOptionsPanel.setVisible(false);
		
	syncOptsPanel.setBorder(BorderFactory.createTitledBorder("Configure Synchronization Options"));
	syncOptsPanel.add(sRelOptionsPanel, BorderLayout.PAGE_START);
	syncOptsPanel.add(sQueryOptionsPanel, BorderLayout.CENTER);
	syncOptsPanel.add(sSysQryOptionsPanel, BorderLayout.PAGE_END);
	// The whole options area stays hidden until a matching mode is chosen.
	syncOptsPanel.setVisible(false);

	headerPanel.add(buttonPanel, BorderLayout.PAGE_START);
	headerPanel.add(syncOptsPanel, BorderLayout.CENTER);
  }

  private void
    showResyncOptions(final boolean enable)
  {
    SwingUtilities.invokeLater(new Runnable()
    {
      @Override
      public void run()
      {
        // Only enables or disables the mode combo; the option panels keep their current
        // visibility.
        syncOption.setEnabled(enable);
      }
    });
  }

  private void
    resetDocumentID()
  {
    SwingUtilities.invokeLater(new Runnable()
    {
      @Override
      public void run()
      {
        documentID.setText("");
      }
    });
  }

  private void
    resetQueryDefinition()
  {
    SwingUtilities.invokeLater(new Runnable()
    {
      @Override
      public void run()
      {
        queryDefinition.setText("");
      }
    });
  }

  private void
    syncOptionSelectionChanged()
  {
    SwingUtilities.invokeLater(new Runnable()
    {
      @Override
      public void run()
      {
        // A Swing component has only one parent. Adding externalID or queryDefinition here
        // therefore moves it out of any other options panel, so the two modes share the same
        // controls and their selections.
        if (syncOption.getSelectedIndex() == CSVReimportHelper.ITEM_RELATIONSHIP_MODE)
        {
          sRelOptionsPanel.add(externalID);
          sRelOptionsPanel.setComponentOrientation(ComponentOrientation.LEFT_TO_RIGHT);
          sRelOptionsPanel.setVisible(true);

          sQueryOptionsPanel.setVisible(false);
          sSysQryOptionsPanel.setVisible(false);

          syncOptsPanel.setVisible(true);
        }
        else if (syncOption.getSelectedIndex() == CSVReimportHelper.ITEM_QUERY_MODE)
        {
          sRelOptionsPanel.setVisible(false);

          sQueryOptionsPanel.add(queryDefinition);
          sQueryOptionsPanel.setComponentOrientation(ComponentOrientation.LEFT_TO_RIGHT);
          sQueryOptionsPanel.setVisible(true);

          sSysQryOptionsPanel.setVisible(false);

          syncOptsPanel.setVisible(true);
        }
        else if (syncOption.getSelectedIndex() == CSVReimportHelper.SYSTEM_QUERY_MODE)
        {
          sRelOptionsPanel.setVisible(false);
          sQueryOptionsPanel.setVisible(false);
          sSysQryOptionsPanel.add(externalID);
          sSysQryOptionsPanel.add(queryDefinition);
          sSysQryOptionsPanel.setComponentOrientation(ComponentOrientation.LEFT_TO_RIGHT);
          sSysQryOptionsPanel.setVisible(true);
            
          syncOptsPanel.setVisible(true);
        }
        else
        {
          // Any other index, including the placeholder at 0, hides every option panel.
          sRelOptionsPanel.setVisible(false);
          sQueryOptionsPanel.setVisible(false);
          sSysQryOptionsPanel.setVisible(false);
          syncOptsPanel.setVisible(false);
        }
      }
    });
  }

  private void
	showVisibleFields(final String type)
  {
	  
	// Runs later on the event thread and needs table to exist. That holds because type changes
	// come from the combo only after showDataMapper has built the table.
	Runnable mapVisibleFields = new Runnable()
	{
	  @Override
	  @SuppressWarnings("unchecked")
		public void run()
		{
			List<String> fieldsList = null;
			try {
				fieldsList = iFactory.getVisibleFields(type);
				Collections.sort(fieldsList);
				TableColumn iFieldColumn = table.getColumnModel().getColumn(1);
				JCheckBox iFldCheckBox;
				JComboBox iFieldsComboBox = new JComboBox();
				// The placeholder first entries are saved before clearing and put back first, so
				// index 0 stays the placeholder in both lists.
				String eFirstItem = (String)externalKeys.getItemAt(0);
				String eidFirstItem = (String)externalID.getItemAt(0);
				String iFieldName;
				externalKeys.removeAllItems();
				externalID.removeAllItems();
				// The blank first entry lets a user clear a mapping; tableChanged then stores ""
				// for that column.
				iFieldsComboBox.addItem("");
				externalKeys.addItem(eFirstItem);
				externalID.addItem(eidFirstItem);
				for (Iterator<String> it = fieldsList.iterator(); it.hasNext();)
				{
					iFieldName = it.next();
					iFieldsComboBox.addItem(iFieldName);
					iFldCheckBox = new JCheckBox(iFieldName);
					externalKeys.addItem(iFldCheckBox);
					externalID.addItem(iFieldName);
				}
				// A new editor is built for each type, so a cell can only be set to a field of the
				// current type.
				iCellEditor = new DefaultCellEditor(iFieldsComboBox);
				iFieldColumn.setCellEditor(iCellEditor);

				// pre-map data columns whose names match a field name
				int ndx = 0;
				// Example: a column named summary, with Summary in the field list, gets Summary in
				// column 1. The setValueAt call also fires tableChanged, which records the same
				// mapping. A column that matches no field keeps its earlier value unless the check
				// above cleared it.
				for (String csvName : columnNames)
				{
					// A mapping to a field that this type lacks is cleared.
					if (dataModel.getValueAt(ndx, 1) != null && !fieldsList.contains(dataModel.getValueAt(ndx, 1)))
						dataModel.setValueAt("", ndx, 1);
					for (int j = 0; j < iFieldsComboBox.getItemCount(); j++)
					{
						String comboItem = (String)iFieldsComboBox.getItemAt(j);
						// Only a match that ignores case counts, and the first match ends the
						// search. The blank entry at index 0 matches only an empty column name.
						if (csvName.compareToIgnoreCase(comboItem) == 0)
						{
							dataModel.setValueAt(comboItem, ndx, 1);
							fieldMappings.put(columnNames[ndx], comboItem);
							break;
						}
					}
					ndx++;
				}

				// The relationship fields are fetched without the type. They are refreshed on each
				// type change, with the placeholder kept first.
				List<String> relFldList = iFactory.getRelationshipFields();
				Collections.sort(relFldList);
				String tFirstItem = (String)traverseField.getItemAt(0);
				traverseField.removeAllItems();
				traverseField.addItem(tFirstItem);
				for (Iterator<String> relFldIt = relFldList.iterator(); relFldIt.hasNext();)
				{
					traverseField.addItem(relFldIt.next());
				}
            } catch (APIException aex) {
                 // On failure the error is only logged. Lists rebuilt before the failure keep
                 // their new entries, and the rest keep their old ones.
                 ExceptionHandler eh = new ExceptionHandler(aex);
                 iFactory.log("DEBUG", eh.getCommand());
                 iFactory.log("ERROR", 2, eh.getMessage());
             }
        }
	};
	SwingUtilities.invokeLater(mapVisibleFields);
  }

  private void
	typeSelectionChanged()
  {
	String selectedType = iTypeComboBox.getSelectedItem().toString();
	String typeClass = iFactory.getTypeClass(selectedType);
	typeClass = typeClass == null ? "" : typeClass;
	  
	// Node types disable the mode combo. At import they instead ask for a document ID and a
	// section column.
	if (!typeClass.equalsIgnoreCase("node"))
	{
	  showResyncOptions(true);
	}
	else
	{
	  showResyncOptions(false);
	}
	showVisibleFields(iTypeComboBox.getSelectedItem().toString());
	iFactory.log("DEBUG", 10, "Type = " + selectedType);
  }

  private void
	projectSelectionChanged()
  {
	iFactory.log("DEBUG", 10, "Project = " + iProjectComboBox.getSelectedItem().toString());
  }

  private void
	importButtonClicked()
  {
	String rootIDInput = "";
	int sectionColumn = -1;
	  
	String selectedType = iTypeComboBox.getSelectedItem().toString();
	String typeClass = iFactory.getTypeClass(selectedType);
	typeClass = typeClass == null ? "" : typeClass;
	// For node types a modal dialog blocks here until it closes. Cancel, closing the dialog, an
	// empty ID or no section column each end the import and leave this window open.
	if (typeClass.equalsIgnoreCase("node"))
	{
	  CSVDocImportDialog contentDialog = new CSVDocImportDialog(CSVDataMapper.this, columnNames);
	  contentDialog.showDialogWindow();
	  if (!contentDialog.okClicked())
	  {
		return;
	  }
	  rootIDInput = contentDialog.getDocumentID();
	  if (rootIDInput == null || rootIDInput.length() == 0)
	  {
			JOptionPane.showMessageDialog(CSVDataMapper.this, "Invalid entry received for document container item ID!",
							"Integrity Data Import Utility", JOptionPane.ERROR_MESSAGE);
			return;
	  }
	  // This index is into columnNames, since the dialog lists the columns in the same order.
	  sectionColumn = contentDialog.getSectionColumnIndex();
	  if (sectionColumn < 0)
	  {
		JOptionPane.showMessageDialog(CSVDataMapper.this, "Invalid entry received for section number column!",
						  "Integrity Data Import Utility", JOptionPane.ERROR_MESSAGE);
		return;
	  }
	}
	  
	// The window is disposed before publishing starts. Dispose does not fire windowClosing, so the
	// factory is not released and the CSV file is kept for the import.
	dispose();
	CSVReimportHelper reimportConfig = new CSVReimportHelper();
	reimportConfig.setMode(syncOption.getSelectedIndex());
	// A placeholder selection at index 0 leaves the type, and likewise the project, unset on the
	// helper.
	if (iTypeComboBox.getSelectedIndex() > 0)
	  reimportConfig.setTypeName(iTypeComboBox.getSelectedItem().toString());
	if (iProjectComboBox.getSelectedIndex() > 0)
	  reimportConfig.setProject(iProjectComboBox.getSelectedItem().toString());
	reimportConfig.setItemID(documentID.getText().equals("-- Item ID --") ? "" : documentID.getText());
	reimportConfig.setDocumentID(rootIDInput);
	reimportConfig.setSectionColumnIdx(sectionColumn);
	reimportConfig.setTraverseField((String)traverseField.getSelectedItem());
	reimportConfig.setExternalIDField((String)externalID.getSelectedItem());
	reimportConfig.setQueryFields(externalKeys.getSelectedItems());
	reimportConfig.setQueryDefinition(queryDefinition.getText().equals("-- Query Definition --") ? "" : queryDefinition.getText());

	// The first CSV column gives the heading of the key column in the progress window; an empty
	// file has no columns and leaves it blank.
	final CSVPublishFrame pubFrame = new CSVPublishFrame(new String[] { columnNames.length > 0 ? columnNames[0] : "", "Integrity Item ID", "Import Status", "Import Messages" });
	// fieldMappings is passed as it stands; a column that was never changed has no key in it at
	// all.
	final CSVPublish publishThread = new CSVPublish(iFactory, columnNames, fieldMappings, csvFile, reimportConfig, pubFrame);
	// The progress window is shown later on the event thread, while start is called directly from
	// this listener.
	SwingUtilities.invokeLater(new Runnable()
	{
		@Override
		public void run()
		{
	  		pubFrame.showWindow(publishThread);
		}
	});
	publishThread.start(true);
  }

  public void
    showDataMapper()
  {
      createHeaderPanel();

    	// The listener is added after the model already holds its rows, so creating those rows
    	// never reached tableChanged.
    	table = new JTable(dataModel);
    	table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    	table.setColumnSelectionAllowed(false);
    	table.setRowSelectionAllowed(false);
    	table.setPreferredScrollableViewportSize(new Dimension(800, 600));
    	table.getModel().addTableModelListener(this);

    	scrollPane = new JScrollPane(table);
    	scrollPane.setBorder(BorderFactory.createTitledBorder("Configure Field Mappings"));

    	mainPanel = new JPanel(new BorderLayout());
    	mainPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
    	mainPanel.add(headerPanel, BorderLayout.PAGE_START);
    	mainPanel.add(scrollPane, BorderLayout.CENTER);
    	mainPanel.setOpaque(true);
    	add(mainPanel, BorderLayout.CENTER);
    	this.setContentPane(mainPanel);

	try 
	{
	  	// The icon is loaded from a class resource. An IOException is logged and printed, and the
	  	// window is still shown.
	  	java.awt.image.BufferedImage mksIcon = javax.imageio.ImageIO.read(getClass().getResource("icon16x16_SI.gif"));
	  	setIconImage(mksIcon);
	} 
	catch (IOException e) 
	{
		iFactory.log("ERROR", 2, e.getMessage());
	  	e.printStackTrace();
	}
    	
    	pack();
    	setVisible(true);
      	Centralizer.centralize(this);
  }
  
  /*
   * Invoked when the user enters a value in the JTable for mapping columns.
   */
  @Override
  public void
	tableChanged(TableModelEvent e)
  {
	// Uses the event's cell, so the changed cell is recorded whether the user edited it or a type
	// change pre-mapped it. The row indexes columnNames, and an empty choice is stored as "" rather
	// than being removed.
	int selectedRow = e.getFirstRow();
	int selectedCol = e.getColumn();
	// A row of -1 marks a header or structure change, and a column of -1 marks an all-columns
	// change; such events are skipped.
	if ((selectedRow >= 0) & (selectedCol >= 0))
	{
	  	TableModel model = (TableModel)e.getSource();
	  	Object selectedValue = model.getValueAt(selectedRow, selectedCol);
	  	if (selectedValue != null)
	  	{
		  	iFactory.log("DEBUG", 10, columnNames[selectedRow] + " = " + selectedValue.toString());
		  	// Only column 1 is ever changed, so this stores the field name for that row's CSV
		  	// column. A later change to the same row overwrites it.
		  	fieldMappings.put(columnNames[selectedRow], selectedValue.toString());
	  	}
	}
  }
}
