/*
 * Holds the settings of one re-import as plain fields, each paired with a setter and a getter that
 * store and return the value unchanged, with no validation. A new instance starts with mode 0
 * (IMPORT_MODE), section column index 0 and every String and List field null. The mode is a plain
 * int that callers compare against the five constants.
 */
package com.oblevan.services.utilities.csv;

import java.util.List;

public class CSVReimportHelper 
{
	/**
	 * Distinct codes 0 to 4; setMode accepts any int, so a value outside this range is stored as
	 * given.
	 */
	public static final int IMPORT_MODE = 0;
	public static final int ITEM_ID_MODE = 1;
	public static final int ITEM_RELATIONSHIP_MODE = 2;
	public static final int ITEM_QUERY_MODE = 3;
	public static final int SYSTEM_QUERY_MODE = 4;
	
	private int reimportMode;
	private String typeName;
	private String project;
	private List<String> queryFields;
	private String supplementalQryDefn;
	private String itemID;
	private String documentID;
	private int sectionColumnIdx;
	private String traverseField;
	private String externalIDField;
	
	/**
	 * Sets the re-import mode
	 * @param mode One of the following values:
	 * IMPORT_MODE
	 * ITEM_ID_MODE
	 * ITEM_RELATIONSHIP_MODE
	 * ITEM_QUERY_MODE
	 * SYSTEM_QUERY_MODE 
	 */
	public void setMode(int mode)
	{
		this.reimportMode = mode;
	}
	
	public int getMode()
	{
		return this.reimportMode;
	}
	
	public void setTypeName(String type)
	{
		this.typeName = type;
	}
	
	public String getTypeName()
	{
		return this.typeName;
	}
	
	public void setProject(String projectValue)
	{
		this.project = projectValue;
	}
	
	public String getProject()
	{
		return this.project;
	}
	
	/**
	 * Stores the caller's list reference itself, so later changes to that list are seen through
	 * getQueryFields.
	 */
	public void setQueryFields(List<String> externalIDFields)
	{
		this.queryFields = externalIDFields;
	}
	
	public List<String> getQueryFields()
	{
		return this.queryFields;
	}
	
	public void setQueryDefinition(String queryDefinition)
	{
		this.supplementalQryDefn = queryDefinition;
	}
	
	public String getQueryDefinition()
	{
		return this.supplementalQryDefn;
	}
	
	public void setItemID(String ID)
	{
		this.itemID = ID;
	}
	
	public String getItemID()
	{
		return this.itemID;
	}
	
	public void setDocumentID(String ID)
	{
		this.documentID = ID;
	}
	
	public String getDocumentID()
	{
		return this.documentID;
	}
	
	/**
	 * No range check; the index is kept as given, and it is 0 until set.
	 */
	public void setSectionColumnIdx(int columnIndex)
	{
		this.sectionColumnIdx = columnIndex;
	}
	
	public int getSectionColumnIdx()
	{
		return this.sectionColumnIdx;
	}
	
	
	public void setTraverseField(String relationshipField)
	{
		this.traverseField = relationshipField;
	}
	
	public String getTraverseField()
	{
		return this.traverseField;
	}
	
	public void setExternalIDField(String uniqueIDField)
	{
		this.externalIDField = uniqueIDField;
	}
	
	public String getExternalIDField()
	{
		return this.externalIDField;
	}
}
