package com.oblevan.services.utilities.csv;

import au.com.bytecode.opencsv.CSVReader;

import com.oblevan.api.response.APIException;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import javax.swing.JOptionPane;

/**
 * Imports or synchronizes the rows of a CSV file into Integrity items on a worker thread.
 */
public class CSVPublish implements Runnable 
{	
	private CSVPublishFrame publishFrame;
	private CSVReader reader;
	private String [] columnNames;
	private Hashtable<String,String> columnMapping;
	private int numRecords;
	private int numErrors;
	private ItemFactory iFactory;
	private File csvFile;
	/**
	 * Shared between the worker thread and the threads calling pause, resume and getState.
	 */
	private volatile boolean pauseWork = false;
	/**
	 * Moves from New to Started, then Running, Paused while waiting, and Finished. After a resume
	 * it reads Paused until the next record starts.
	 */
	private volatile String state = "New";
	private Thread workerThread;
	private boolean isAdminUser;
	private CSVReimportHelper syncConfig;
	private Hashtable<String,String> hierarchyHash;
	private String typeClass;	
	private List<SimpleDateFormat> dateFormatList = new ArrayList<SimpleDateFormat>();
	private List<String[]> errorDataSet;
	
	public CSVPublish(ItemFactory itemFactory, String [] columns, Hashtable<String,String> colMap, File csvFile, CSVReimportHelper reimportConfig, CSVPublishFrame pubFrame)
	{          
		// Longer patterns come first. parse stops at the first pattern that fits the start of the
		// text and ignores trailing characters. With "MM/dd/yy" first, "03/15/21 2:30 PM" would
		// lose its time. As listed, the first two patterns fail at the seconds and the third
		// yields 14:30.
		dateFormatList.add(new SimpleDateFormat("MM/dd/yy h:mm:ss a"));
		dateFormatList.add(new SimpleDateFormat("MM/dd/yy h:mm:ss"));
		dateFormatList.add(new SimpleDateFormat("MM/dd/yy h:mm a"));
		dateFormatList.add(new SimpleDateFormat("MM/dd/yy h:mm"));
		dateFormatList.add(new SimpleDateFormat("MM/dd/yy"));

		columnNames = columns;
		columnMapping =  colMap;
		numRecords = 0;
		numErrors = 0;
		iFactory = itemFactory;
		this.csvFile = csvFile;
		syncConfig = reimportConfig;
		publishFrame = pubFrame;
		// Starts out using importItem. The first "requires Admin permission" error switches the
		// rest of the run to createItem.
		isAdminUser = true;
		hierarchyHash = new Hashtable<String,String>();
		typeClass = itemFactory.getTypeClass(reimportConfig.getTypeName());
		// The empty string keeps the later "node" comparison from failing for a type with no
		// class.
		typeClass = (typeClass == null) ? "" : typeClass;
		errorDataSet = new ArrayList<String[]>();

		/**
		 * Initialize List with column names for writing error data set.
		 */
		errorDataSet.add(columnNames);

		/**
		 * Obtain the cache of items to match against if we're executing re-import/synchronization.
		 */
		primeItemsHash();
	}

	/**
	 * Build the item cache for the relationship walk or query modes; exits on failure.
	 */
	private void primeItemsHash()
	{
		try
		{
			// Only modes 2 and 4 build a cache up front. Modes 1 and 3 resolve each record as it
			// arrives.
			switch (syncConfig.getMode())
			{
				/**
				 * Walk the relationship specified in the syncConfig Object.
				 * 
				 */
				case CSVReimportHelper.ITEM_RELATIONSHIP_MODE:
				{
					iFactory.walkRelationship(syncConfig.getItemID(), syncConfig.getTraverseField(),
							syncConfig.getExternalIDField());
					break;
				}
				case CSVReimportHelper.SYSTEM_QUERY_MODE:
				{
					iFactory.runQueryDefinition(syncConfig.getQueryDefinition(), syncConfig.getExternalIDField());
					break;
				}
				default:
				{
					//Do nothing...
				}
			}
		}
		catch (APIException aex)
		{
			ExceptionHandler eh = new ExceptionHandler(aex);
			iFactory.log("DEBUG", eh.getCommand());
			iFactory.log("ERROR", 2, eh.getMessage());
			switch (syncConfig.getMode())
			{
				case CSVReimportHelper.ITEM_RELATIONSHIP_MODE:
				{
					JOptionPane.showMessageDialog(publishFrame,
							"Failed to walk relationships for item " + syncConfig.getItemID() + "!" + CSVImporter.nl
									+ eh.getMessage(), "API Exception", JOptionPane.ERROR_MESSAGE);	
					break;
				}
				case CSVReimportHelper.SYSTEM_QUERY_MODE:
				{
					JOptionPane.showMessageDialog(publishFrame,
							"Failed to execute query " + syncConfig.getQueryDefinition() + "!" + CSVImporter.nl
									+ eh.getMessage(), "API Exception", JOptionPane.ERROR_MESSAGE);
					break;
				}
				default:
				{
					//Do nothing
				}
			}
			// Reached only from modes 2 and 4, since the other modes make no API call here.
			System.exit(128);
		}
	}
	
	/**
	 * Determine the Integrity item ID matching the given record.
	 * @param rowData
	 * @param itemDataHash
	 * @return the item ID, "NEW" if a new item must be created, or "ERROR"
	 * @throws APIException 
	 */
	private String getExistingItemID(String [] rowData, Hashtable<String,String> itemDataHash) throws APIException
	{
		// Result row layout: first CSV column, item ID, status, message.
		String[] importOutcome = new String[4];
		importOutcome[0] = rowData[0];
		
		// Modes other than 1 to 4 keep "NEW", so every record creates an item.
		String itemID = "NEW"; 
				
		switch (syncConfig.getMode())
		{
			case CSVReimportHelper.ITEM_ID_MODE:
			{
				// Mode 1 takes the ID straight from the field mapped to "ID".
				itemID = itemDataHash.get("ID");
				if(itemID == null)
				{
					itemID = "NEW";
					iFactory.log("WARNING", rowData[0] + " does not have a value for the Integrity Item ID!  New item will be created!");
				}
				break;
			}
			case CSVReimportHelper.ITEM_RELATIONSHIP_MODE:
			{
				/**
				 * Look up the value of the "External ID" field in the cache
				 * built from the relationship walk in "primeItemsHash()".
				 */
				String externalIDField = syncConfig.getExternalIDField();
				String externalIDValue = itemDataHash.get(externalIDField);
				// A missing or empty external ID marks the record as an error and skips it. Only a
				// value with no cache match creates a new item.
				if(externalIDValue != null && externalIDValue.length()> 0)
				{
					itemID = iFactory.getItemIDForExternalID(externalIDValue,CSVReimportHelper.ITEM_RELATIONSHIP_MODE);
					if(itemID == null)
					{
						itemID = "NEW";
						iFactory.log("WARNING", "External ID field '" + externalIDField + "', value " + externalIDValue 
								+ " did not yield a match for an Integrity Item ID!  New item will be created!");
					}
				}
				else
				{					
					numErrors++;
					itemID = "ERROR";
					importOutcome[1] ="";
					importOutcome[2] = "Error";
					importOutcome[3] = "External ID field '" + externalIDField +"' has no value in data set!  Skipping...";
					iFactory.log("ERROR", importOutcome[3]);
					
					//Update the Synchronization Result set
					publishFrame.setErrorCountText(" " + numErrors + " errors found");
					publishFrame.addRow(importOutcome);
					
					//Add record to the errorDataSet List.
					errorDataSet.add(rowData);
				}	
				break;
			}
			case CSVReimportHelper.ITEM_QUERY_MODE:
			{	
				List<String> queryFields = syncConfig.getQueryFields(); 
				Hashtable<String,Object> queryData = new Hashtable<String,Object>();
				
				/**
				 * Iterate over the queryFields list.  For each field name, see if a value 
				 * exists in the itemDataHash.  If so, include it in the query data map.
				 */
				for (String queryField : queryFields)
				{
					String queryFieldValue = itemDataHash.get(queryField);
					// Empty values are left out of the query data.
					if(queryFieldValue != null && queryFieldValue.length() > 0)
					{
						queryData.put(queryField, queryFieldValue);
					}
				}	
				
				String queryDefinition = iFactory.getQueryDefinition(queryData, syncConfig.getQueryDefinition());
				List<String> itemIDList = iFactory.runQueryDefinition(queryDefinition);
				
				/**
				 * Now that we have the Item Query Results, let's see if we got back more than one match
				 * If we did, we'll mark the record as an error and go to the next record.
				 * If we got NO matches, we'll flag as a new item to create.
				 * Otherwise, if we got back one result, we can use the itemID for the upcoming edit.
				 */
				if(itemIDList.size() > 1)
				{
					numErrors++;
					itemID = "ERROR";
					importOutcome[1] ="";
					importOutcome[2] = "Error";
					importOutcome[3] = "External ID fields " + syncConfig.getQueryFields() 
							+ ", query " + queryDefinition +" resulted in more than one match!  Item will not be synchronized!";
					iFactory.log("ERROR", importOutcome[3]);
					
					//Update the Synchronization Result set
					publishFrame.setErrorCountText(" " + numErrors + " errors found");
					publishFrame.addRow(importOutcome);
					
					//Add record to the errorDataSet List.
					errorDataSet.add(rowData);
				}
				else if (itemIDList.size() == 0)
				{
					itemID = "NEW";
					iFactory.log("WARNING", "External ID fields " + syncConfig.getQueryFields() 
							+ ", query " + queryDefinition +" did not yield a match for an Integrity Item ID!  New item will be created!");
				}
				else
				{
					itemID = itemIDList.get(0);
				}
				break;
			}
			case CSVReimportHelper.SYSTEM_QUERY_MODE:
			{	
				/**
				 * First, we need to grab the value from the field in the current import record
				 * that has been designated as the "External ID" field.  Then we look it up
				 * in the cache built from the query run in "primeItemsHash()". 
				 */
				String externalIDField = syncConfig.getExternalIDField();
				String externalIDValue = itemDataHash.get(externalIDField);
				if(externalIDValue != null && externalIDValue.length()> 0)
				{
					itemID = iFactory.getItemIDForExternalID(externalIDValue,CSVReimportHelper.SYSTEM_QUERY_MODE);
					if(itemID == null)
					{
						itemID = "NEW";
						iFactory.log("WARNING", "External ID field '" + externalIDField + "', value " + externalIDValue 
								+ " did not yield a match for an Integrity Item ID!  New item will be created!");
					}
				}
				else
				{					
					numErrors++;
					itemID = "ERROR";
					importOutcome[1] ="";
					importOutcome[2] = "Error";
					importOutcome[3] = "External ID field '" + externalIDField +"' has no value in data set!  Skipping...";
					iFactory.log("ERROR", importOutcome[3]);
					
					//Update the Synchronization Result set
					publishFrame.setErrorCountText(" " + numErrors + " errors found");
					publishFrame.addRow(importOutcome);
					
					//Add record to the errorDataSet List.
					errorDataSet.add(rowData);
				}	
				break;
			}
			default:
			{
				//Do Nothing
			}
		}
		return itemID;	
	}
	
	/**
	 * Parse a CSV date value, trying each supported format in turn.
	 * @param dateStr
	 * @return
	 * @throws ParseException if no format matches
	 */
	private Date parseCSVDateString(String dateStr) throws ParseException
	{
		iFactory.log("DEBUG","Current Value: " + dateStr);
		
		Iterator<SimpleDateFormat> it = dateFormatList.iterator();
		while(it.hasNext())
		{
			try
			{
				SimpleDateFormat sdf = it.next();
				iFactory.log("DEBUG","Applying Date Format: " + sdf.toPattern());
				// Returns on the first format that parses. Only the last format's ParseException
				// reaches the caller.
				return sdf.parse(dateStr);
			}
			catch(ParseException pe)
			{
				if(!it.hasNext())
				{
					throw pe;
				}
			}
		}
		// Reached only if the format list is empty.
		return null;
	}	
	
	/**
	 * Create or update the Integrity item for one CSV record.
	 * @param rowData
	 * @param syncItemID item ID to use, or "0" to look it up
	 */
	public boolean synchronizeItem(String [] rowData, String syncItemID)
	{
		String[] importOutcome = new String[4];
		importOutcome[0] = rowData[0];
		
		/**
		 * If the number of data values received does not match the number of column names,
		 * abandon this record.
		 */
		if (rowData.length != columnNames.length)
		{
			numErrors++;
			importOutcome[1] ="";
			importOutcome[2] = "Error";
			importOutcome[3] = "Incorrect number of data values received.  Expecting " + columnNames.length + ", received " +  rowData.length;
			iFactory.log("ERROR",importOutcome[3]);
			
			//Update the Synchronization Result set
			publishFrame.setErrorCountText(" " + numErrors + " errors found");
			publishFrame.addRow(importOutcome);
			
			//Add record to the errorDataSet List.
			errorDataSet.add(rowData);
			return false;
		}
		
		//Retrieve the value of the Project and Type from the re-import configuration
		String typeName = syncConfig.getTypeName();
		String project  = syncConfig.getProject();
		
		//The Type is mandatory; without it the record can't be imported.
		if(typeName== null || typeName.length() == 0)
		{
			numErrors++;
			importOutcome[1] ="";
			importOutcome[2] = "Error";
			importOutcome[3] = "Missing value for mandatory 'Type' field!";
			iFactory.log("ERROR",importOutcome[3]);
			
			//Update the Synchronization Result set
			publishFrame.setErrorCountText(" " + numErrors + " errors found");
			publishFrame.addRow(importOutcome);
			
			//Add record to the errorDataSet List.
			errorDataSet.add(rowData);
			return false;
		}
	
		/***
		 * Instantiate a Hashtable object to map Integrity field names to their values.
		 */
    	Hashtable <String,String> itemDataHash = new Hashtable<String,String>();
    	// The configured project fills "Project" only when no CSV column maps to it. The branch
    	// further down does the same when that column's value is empty.
    	if(project != null && project.length() > 0 && !columnMapping.containsValue("Project"))
    	{
    		itemDataHash.put("Project",project);
    	}

		for (int i=0;i < columnNames.length; i++)
		{
			//Retrieve the column name.  This is the original column name from the CSV file!
			String colName = columnNames[i];
			
			//Retrieve the mapped field name from the column mapping Hashtable
			String iFieldName = columnMapping.get(colName);
			
			//If the field name is null or empty, just jump to the next field.
			if(iFieldName == null || iFieldName.length() < 1)
			{
				continue;
			}
			
			//Retrieve the value from the row data array 
			String iFieldValue =  rowData[i];
			
			//if the iFieldValue is non-null and > 0 length, place it in the itemDataHash
			if(iFieldValue != null && iFieldValue.length() > 0)
			{
				//trim leading and trailing whitespace
				iFieldValue = iFieldValue.trim();
				
				//Check if the field is a Date
				if(iFactory.getDateFields().containsKey(iFieldName))
				{
					try
					{	
						// Date fields map the field name to "true" for datetime fields; any other
						// value means date only.
						String showDateTime = iFactory.getDateFields().get(iFieldName);
						if(showDateTime.equalsIgnoreCase("true"))
						{
							iFactory.log("DEBUG","Field " + iFieldName + " is a Datetime field!");
							Date csvDate = parseCSVDateString(iFieldValue);
							if(csvDate !=null)
							{
								iFactory.log("DEBUG","Integrity Format: " + ItemFactory.TIMEFORMAT.toPattern());
								iFieldValue = ItemFactory.TIMEFORMAT.format(csvDate);
								iFactory.log("DEBUG","Integrity Value: " + iFieldValue); 
							}
						}
						else
						{
							iFactory.log("DEBUG","Field " + iFieldName + " is a Date field!");
							Date csvDate = parseCSVDateString(iFieldValue);
							if (csvDate != null)
							{
								iFactory.log("DEBUG","Integrity Format: " + ItemFactory.DATEFORMAT.toPattern());
								iFieldValue = ItemFactory.DATEFORMAT.format(csvDate);
								iFactory.log("DEBUG","Integrity Value: " + iFieldValue);
							}
						}
						
					} 
					catch (ParseException e) 
					{
						/**
						 * Date Value can not be parsed.  Leaving date field blank!
						 */
						iFactory.log("ERROR","Unable to parse/format date, leaving blank. (" + e.getMessage() + ")");
						// Skipping the put leaves this field out of the item data entirely.
						continue;
					}	
				}
				//Otherwise, check if it is a Summary field whose value will exceed 250 chars.
				else if (iFieldName.equalsIgnoreCase("Summary") && iFieldValue.length() > 250)
				{
					// The length check runs on the trimmed value. A 300-character summary keeps
					// its first 250 characters.
					iFactory.log("WARNING", "Summary field is too long!  Truncating...");
					iFieldValue = iFieldValue.substring(0, 250);	
				}
				
				//Place the field's value into the item data
				itemDataHash.put(iFieldName,iFieldValue);
			}
			else if(iFieldName.equals("Project") && project != null && project.length() > 0)
			{
				itemDataHash.put("Project",project);
			}				
		}	
		
		// A record with no mapped values makes no API call and still counts as imported.
		if(itemDataHash.size() > 0)
		{
			String itemID = "0";
			try 
			{
				// "0" asks for a lookup. Retries pass the ID already resolved, so the lookup isn't
				// repeated, and a retry of a failed create passes "NEW". If the lookup itself
				// threw, itemID is still "0".
				itemID = syncItemID.equals("0") ? getExistingItemID(rowData, itemDataHash) : syncItemID;	
				
				/**
				 * Skip records for which the item lookup reported an error
				 */
				if(!itemID.equals("ERROR"))
				{
					/**
					 * If the itemID value is NEW, then we're creating a new item.
					 * Otherwise, we're editing an existing Item!
					 */
					if(itemID.equals("NEW"))
					{
						//Run the import process
						if (typeClass.equalsIgnoreCase("node"))
						{
							// Sections form a dotted hierarchy. For "1.2.3" the parent is the item
							// created for "1.2" earlier in this run, otherwise the document.
							// Parents must therefore come before children in the file. A section
							// with no dot, or only a leading dot, attaches to the document.
							String parentID = syncConfig.getDocumentID();
							String contentSection = rowData[syncConfig.getSectionColumnIdx()];
							if (contentSection.indexOf('.') > 0)
							{
								String parentSection = contentSection.substring(0, contentSection.lastIndexOf('.'));
								if(hierarchyHash.get(parentSection) != null)
								{
									parentID = hierarchyHash.get(parentSection);
								}
							}
							itemID = iFactory.createContent(typeName, parentID, itemDataHash);
							// Only sections created in this run are recorded; edited items never
							// enter the map.
							hierarchyHash.put(contentSection, itemID);
						}
						else
						{
							if (isAdminUser)
							{
								itemID = iFactory.importItem(typeName, itemDataHash);
							}
							else
							{
								itemID = iFactory.createItem(typeName, itemDataHash);								
							}
						}
					}
					else
					{
						iFactory.editItem(itemID, itemDataHash);
					}									
					importOutcome[1] =itemID;
					importOutcome[2] = "Success";
					importOutcome[3] = "";
					
					//Update the Synchronization Result set
					publishFrame.addRow(importOutcome);
					return true;
				}
				return false;	
			} 
			catch (APIException aex) 
			{
				aex.printStackTrace();
				ExceptionHandler eh = new ExceptionHandler(aex);
				
				if(eh.getMessage().indexOf("User") > 0 && eh.getMessage().indexOf("does not exist") > 0)
				{
					// The user name sits between ` User "` (7 characters) and the next quote. For
					// `User "abc" does not exist` this yields abc.
					int loc = eh.getMessage().lastIndexOf(" User \"");
					String userName = eh.getMessage().substring(loc+7);
					userName = userName.substring(0,userName.indexOf('"'));
					if(iFactory.importUser(userName))
					{
						// Each recovery retries the whole record with the item ID resolved so far.
						return synchronizeItem(rowData,itemID);
					}
				}
				
				if(eh.getMessage().indexOf("is not a valid picklist pick") > 0)
				{
					// Same extraction for the field name after ` Field "` (8 characters). The
					// value is appended only for known pick fields.
					int loc = eh.getMessage().lastIndexOf(" Field \"");
					String pickFieldName =eh.getMessage().substring(loc+8);
					pickFieldName = pickFieldName.substring(0,pickFieldName.indexOf('"'));
					if(iFactory.getPickFields().contains(pickFieldName))
					{
						if(iFactory.appendPickValue(pickFieldName, itemDataHash.get(pickFieldName)))
						{
							return synchronizeItem(rowData,itemID);
						}
					}
					
				}
				
				if(eh.getMessage().indexOf("requires Admin permission") >= 0)
				{
					// Switches to createItem for this and all later records.
					isAdminUser = false;
					return synchronizeItem(rowData,itemID);
				}

				numErrors++;
				// The result shows an item ID only when it names a real item.
				importOutcome[1] = (itemID.equals("0") || itemID.equals("ERROR") || itemID.equals("NEW")) ? "" : itemID;
				importOutcome[2] = "Error";
				importOutcome[3] = eh.getMessage() + CSVImporter.nl + eh.getCommand();
				iFactory.log("DEBUG",eh.getCommand());
				iFactory.log("ERROR",importOutcome[3]);
				
				//Update the Synchronization Result set
				publishFrame.setErrorCountText(" " + numErrors + " errors found");
				publishFrame.addRow(importOutcome);
				
				//Add record to the errorDataSet List.
				errorDataSet.add(rowData);
				return false;
			}
		}
		else
		{
			return true;
		}
	}

	/**
	 * Read the CSV file record by record and synchronize each one, honouring pause requests.
	 */
	public void run() 
	{		
		setState("Started");
		try
		{
			// Closing the window releases the factory, closes the reader and deletes the CSV file,
			// even in the middle of a run.
			publishFrame.addWindowListener(new WindowAdapter()
			{    
				public void windowClosing(WindowEvent winEvt)
				{
					iFactory.log("DEBUG", "User cancelling import, publish window closing...");
					iFactory.release();
					try 	
					{
						if(reader != null)
						{
							reader.close();
						}
					} 
					catch (IOException e) 
					{
						iFactory.log("ERROR",e.getMessage());
						e.printStackTrace();
					}
					if(csvFile.canRead())
					{
						iFactory.log("DEBUG", "Cleaning up temporary file: " + csvFile.getAbsolutePath());
						csvFile.delete();
					}
				}
			});
			
			reader = new CSVReader(new FileReader(csvFile));
			// Discards the header line.
			reader.readNext();
			String [] dataLine = reader.readNext();
			String colZeroData = (dataLine == null) ? null : dataLine[0];
			// Stops at end of file or at the first record whose first column is empty. Later rows
			// are never read.
			while(colZeroData != null && colZeroData.length() > 0)
			{
				setState("Running");
				// Copies at most as many values as there are columns, dropping any extras; a short
				// record stays short, so synchronizeItem reports it as an error.
				String [] row = new String [Math.min(columnNames.length, dataLine.length)];
				for(int i = 0; i < row.length; i++)
				{
					row[i] = dataLine[i]; 
				}
					
				//Now we have a 1-D array of the data values to load into Integrity!
				if(synchronizeItem(row,"0"))
				{
					numRecords++;	
				}
			
				//Update the Publish Dialog record import count
				publishFrame.setRowsImportedText(numRecords + " items imported");
	    		publishFrame.setSelectionInterval();
	    		// Pause is checked only between records, so the current record always completes. A
	    		// thread started paused still processes the first record. The loop polls every 100
	    		// ms, and resume's interrupt only cuts the sleep short.
	    		while(pauseWork)
	    		{
	    			setState("Paused");
	    			try 
	    			{
						Thread.sleep(100);
					} 
	    			catch (InterruptedException e) {}
	    		}		
	    		dataLine = reader.readNext();
	    		if(dataLine == null)
	    		{
	    			break;
	    		}
	    		else
	    		{
	    			colZeroData = dataLine[0];
	    		}
			}
			// When an IOException is thrown, this cleanup is skipped and the state never reaches
			// "Finished".
			iFactory.release();
			reader.close();
			if(csvFile.canRead())
			{
				csvFile.delete();
			}
			setState("Finished");
		}
		catch(FileNotFoundException fne)
		{
			iFactory.log("ERROR",fne.getMessage());
			fne.printStackTrace();
		}
		catch(IOException ioe)
		{
			iFactory.log("ERROR",ioe.getMessage());
			ioe.printStackTrace();
		}
	}
	
	public List<String[]> getErrorDataSet()
	{
		return errorDataSet;
	}


	public void pause() 
	{
		pauseWork = true;
	}

	public void resume() 
	{
		pauseWork = false;
		// workerThread stays null until start has run.
		if(workerThread != null)
		{
			workerThread.interrupt();
		}
	}
	
	private void setState(String state)
	{
		this.state = state;
	}
	
	public String getState()
	{
		return this.state;
	}

	public void start(boolean startImmediately) 
	{
		// Passing false raises the pause flag before the thread runs.
		pauseWork = !startImmediately;
		workerThread = new Thread(this);
		workerThread.start();
	}
}
