package com.oblevan.services.utilities.csv;

import com.oblevan.api.Command;
import com.oblevan.api.MultiValue;
import com.oblevan.api.Option;
import com.oblevan.api.response.APIException;
import com.oblevan.api.response.Field;
import com.oblevan.api.response.Item;
import com.oblevan.api.response.Response;
import com.oblevan.api.response.WorkItem;
import com.oblevan.api.response.WorkItemIterator;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Integrity Item factory providing create, edit and import methods
 * along with query and other convenience methods
 */
public class ItemFactory {
	/**
	 * Used by getRightHandSide for Date values: DATEFORMAT for date-only fields, TIMEFORMAT when
	 * showDateTime is true.
	 */
	public static final SimpleDateFormat DATEFORMAT = new SimpleDateFormat("MMM d, yyyy");
	public static final SimpleDateFormat TIMEFORMAT = new SimpleDateFormat("MMM d, yyyy h:mm:ss a");
	public static final FileFilter filesOnly = new FileFilter() {
		@Override
		public boolean accept(File file) {
			// Lets directory expansion skip subdirectories.
			return file.isFile();
		}
	};
	
	private APISession api;
	private Hashtable<String, String> relationshipHash;
	
	private Hashtable<String, String> dateFields;				// <Field Name>, <Show Date Time>
	private List<String> attachmentFields;						// <Field Name>
	private List<String> relationshipFields;					// <Field Name>
	private List<String> textFields;							// <Field Name>
	private List<String> pickFields;							// <Field Name>
	private List<String> richContentFields;						// <Field Name>
	private Hashtable<String, String> typeClass;				// <Type Name>, <Type Class>
	
	private Hashtable<String, String> externalIDHash;
	
	/**
	 * Kept as CharSequence to fit String.contains and String.replace(CharSequence, CharSequence);
	 * the Java literal "\\:" is a backslash followed by a colon.
	 */
	private static final CharSequence colon = new StringBuffer(":");
	private static final CharSequence colonFix = new StringBuffer("\\:");
	private static final CharSequence comma = new StringBuffer(",");
	private static final CharSequence commaFix = new StringBuffer("\\,");
	
	/**
	 * constructor which requires an active API session whose logger
	 * is used by this class
	 * @param session
	 */
	public ItemFactory(APISession session) {
		// init data structures
		this.relationshipHash = new Hashtable<String, String>();
		this.externalIDHash = new Hashtable<String, String>();
		this.dateFields = new Hashtable<String, String>();
		this.attachmentFields = new ArrayList<String>();
		this.relationshipFields = new ArrayList<String>();
		this.textFields = new ArrayList<String>();
		this.pickFields = new ArrayList<String>();
		this.richContentFields = new ArrayList<String>();	
		this.typeClass = new Hashtable<String, String>();
		
		// keep API session
		this.api = session;
		// This call uses the session at once, so a null session throws NullPointerException here.
		log("DEBUG", 10, "ItemFactory created...");
	}
	
	/**
	 * convenience log method for declared Integrity logger
	 * @param category
	 * @param priority
	 * @param message
	 */
	public void log(String category, int priority, String message) {
		api.getLogger().message(category, priority, message);
	}
	
	/**
	 * convenience method for writing a message of a given category using the
	 * Integrity logger of the API session
	 * @param category
	 * @param message
	 */
	public void log(String category, String message) {
		api.getLogger().message(category, message);
	}
	
	/**
	 * convenience log method for declared Integrity logger
	 * @param message
	 */
	public void log(String message) {
		api.getLogger().message(message);
	}
	
	/**
	 * convenience method which accepts an administrative command
	 * ('store', 'type', 'field', etc.) and returns a list of all
	 * qualifying entities
	 * @param adminCmd
	 * @return
	 * @throws APIException
	 */
	public List<String> getAdminObjectList(String adminCmd) throws APIException {
		List<String> adminObjList = new ArrayList<String>();
		Command adminListCmd = new Command("im", adminCmd);
		adminListCmd.addOption(new Option("noAsAdmin"));
		// For types the command also asks for typeClass, filling the cache read by getTypeClass;
		// until this runs with "types", getTypeClass returns null.
		if (adminCmd.equals("types")) {
			MultiValue mvFields = new MultiValue(",");
			mvFields.add("name");
			mvFields.add("typeClass");
			adminListCmd.addOption(new Option("fields", mvFields));
		} else {
			adminListCmd.addOption(new Option("fields", "name"));
		}
		Response res = api.runCommand(adminListCmd);
		if (res == null) {
			log("ERROR", "Response was null!");
		} else {
			WorkItemIterator wit = res.getWorkItems();
			if (wit != null) {
				while (wit.hasNext()) {
					WorkItem wi = wit.next();					
					String fieldName = wi.getField("name").getValueAsString();
					if (adminCmd.equals("types")) {
						Field typeClassFld = wi.getField("typeClass");
						// Types without a typeClass value are listed but not cached.
						if (typeClassFld != null && typeClassFld.getValueAsString() != null) {
							typeClass.put(fieldName, typeClassFld.getValueAsString());
						}						
					}
					adminObjList.add(fieldName);
				}
			}
		}
		// Sorted by name; a null response yields an empty list after the error is logged.
		Collections.sort(adminObjList);
		return adminObjList;
	}
	
	/**
	 * convenience method for obtaining a list of all visible flields for a taken in
	 * item type.  Populates special fields of type date, relationships, and attachments
	 * for use by this ItemFactory.
	 * @param type
	 * @return
	 * @throws APIException
	 */
	public List<String> getVisibleFields(String type) throws APIException {
		List<String> visibleFieldsList = new ArrayList<String>();
		// These three are seeded so they are present even when not reported as visible; the
		// contains check below keeps them from being added twice.
		visibleFieldsList.add("ID");
		visibleFieldsList.add("Created Date");
		visibleFieldsList.add("Created By");
		
		// need to get visible fields
		Command viewType = new Command("im", "types");
		viewType.addOption(new Option("noAsAdmin"));
		viewType.addOption(new Option("fields", "visibleFieldsForMe"));
		viewType.addSelection(type);
		Response res = api.runCommand(viewType);
		if (res == null) {
			log("ERROR", "Response was null!");
		} else {
			WorkItem wi = res.getWorkItem(type);
			if (wi != null) {
				Field visibleFields = wi.getField("visibleFieldsForMe");
				List<Item> itemList = visibleFields.getList();
				if (itemList != null) {
					Iterator<Item> iterator = itemList.iterator();
					while (iterator.hasNext()) {
						String visibleField = iterator.next().getId();
						if (!visibleFieldsList.contains(visibleField)) {
							visibleFieldsList.add(visibleField);
						}
					}
				}			
			}
		}
		
		// need to check attributes of visible fields
		if (visibleFieldsList.size() > 0) {
			// Refreshes the field classification lists; the rest of this factory reads them for
			// the type last passed here.
			setSpecialFields(visibleFieldsList);
		}
		
		// sort list and return
		Collections.sort(visibleFieldsList);
		return visibleFieldsList;
	}
	
	/**
	 * method accepts a list of fields names and uses that list in order to run a
	 * 'fields' command to obtain the type of fields within an item.  Populates 
	 * relationshipFields, attachmentFields and dateFields private member variables
	 * as well as textFields and pickFields variables
	 * @param visibleFields
	 * @throws APIException
	 */
	private void setSpecialFields(List<String> visibleFields) throws APIException {
		// reset member variable data structures
		this.dateFields = new Hashtable<String, String>();
		this.attachmentFields = new ArrayList<String>();
		this.relationshipFields = new ArrayList<String>();
		this.textFields = new ArrayList<String>();
		this.pickFields = new ArrayList<String>();
		this.richContentFields = new ArrayList<String>();
		
		// One fields command covers every visible field. The type string, compared without case,
		// decides which list each name joins; shorttext and longtext both count as text.
		Command fieldsCmd = new Command("im", "fields");
		fieldsCmd.addOption(new Option("noAsAdmin"));
		fieldsCmd.addOption(new Option("fields", "name,type,showDateTime,richContent"));		
		Iterator<String> it = visibleFields.iterator();
		while (it.hasNext()) {
			fieldsCmd.addSelection(it.next());
		}
		Response res = api.runCommand(fieldsCmd);
		if (res == null) {
			log("ERROR", "Response was null!");
		} else {
			WorkItemIterator wit = res.getWorkItems();
			if (wit != null) {
				while (wit.hasNext()) {
					WorkItem wi = wit.next();
					String fieldName = wi.getField("name").getValueAsString();
					Field fieldType = wi.getField("type");
					Field isRichContent = wi.getField("richContent");
					
					if (fieldType.getValueAsString().compareToIgnoreCase("date") == 0) {
						// Stored as text and read back by getRightHandSide with
						// Boolean.parseBoolean.
						dateFields.put(fieldName, wi.getField("showDateTime").getValueAsString());
					}
					if (fieldType.getValueAsString().compareToIgnoreCase("attachment") == 0) {
						attachmentFields.add(fieldName);
					}
					if (fieldType.getValueAsString().compareToIgnoreCase("relationship") == 0) {
						relationshipFields.add(fieldName);
					}
					if (fieldType.getValueAsString().compareToIgnoreCase("shorttext") == 0) {
						textFields.add(fieldName);
					}
					if (fieldType.getValueAsString().compareToIgnoreCase("longtext") == 0) {
						textFields.add(fieldName);
					}
					if (fieldType.getValueAsString().compareToIgnoreCase("pick") == 0) {
						pickFields.add(fieldName);
					}
					// Both null checks are needed because unboxing a null Boolean would throw.
					if (isRichContent != null && isRichContent.getBoolean() != null && isRichContent.getBoolean()) {
						richContentFields.add(fieldName);
					}
				}
			}
		}
	}
	
	/**
	 * creates an option object with the specified called from getItemAttachments()
	 * method when attempting to determine the list of attachments for a field
	 * @param attachment
	 * @param attachmentField
	 * @return
	 */
	private Option getSingleAttachment(File attachment, String attachmentField) {
		// The addAttachment option separates its parts with commas, so commas in the name are
		// replaced by underscores by renaming the file on disk: "a,b.txt" becomes "a_b.txt".
		// getRightHandSide applies the same replacement when querying attachment names.
		if (attachment.getName().indexOf(',') >= 0) {
			File renamedFile = new File(attachment.getAbsolutePath().replace(',', '_'));
			attachment.renameTo(renamedFile);
			attachment = renamedFile;
		}
		
		Option attachOption = new Option("addAttachment");
		// Each part is a key=value pair, and the four pairs are joined by the "," separator set
		// below.
		MultiValue mvAttachField = new MultiValue("=");
		MultiValue mvAttachPath = new MultiValue("=");
		MultiValue mvAttachName = new MultiValue("=");
		MultiValue mvAttachSummary = new MultiValue("=");
		mvAttachField.add("field");
		mvAttachField.add(attachmentField);
		mvAttachPath.add("path");
		mvAttachPath.add("remote://" + attachment.getAbsolutePath());
		mvAttachName.add("name");
		mvAttachName.add(attachment.getName());
		mvAttachSummary.add("summary");
		mvAttachSummary.add(attachment.getName());
		attachOption.setSeparator(",");
		attachOption.add(mvAttachField);
		attachOption.add(mvAttachPath);
		attachOption.add(mvAttachName);
		attachOption.add(mvAttachSummary);
		return attachOption;
	}
	
	/**
	 * support method for creating, editing, or importing workflow items which
	 * returns a list of attachment related options.  Requires a delimited list
	 * of files names on the integration server, and will parse file names looking
	 * for paths including subdirectories, and ignoring non-existent or unreadable
	 * files.
	 * @param attachmentValue
	 * @return
	 */
	private List<Option> getItemAttachments(String attachmentValue, String attachmentField) {
		List<Option> attachmentsList = new ArrayList<Option>();
		// Several entries are separated by semicolons and each is trimmed; every entry may be a
		// file or a directory.
		if (attachmentValue.indexOf(';') > 0) {
			StringTokenizer fileTokens = new StringTokenizer(attachmentValue, ";");
			while (fileTokens.hasMoreTokens()) {
				String attachToken  = fileTokens.nextToken().trim();
				File attachFile = new File(attachToken);
				// A directory contributes only its direct plain files, through filesOnly;
				// subdirectories are not followed.
				if (attachFile.isDirectory()) {
					File[] fileList = attachFile.listFiles(filesOnly);
					for (int i=0; i< fileList.length; i++) {
						File attachment = fileList[i];
						attachmentsList.add(getSingleAttachment(attachment, attachmentField));
					}
				} else {
					// Missing or unreadable entries are logged as warnings and skipped instead of
					// failing the whole command.
					if (attachFile.isFile() && attachFile.canRead()) {
						attachmentsList.add(getSingleAttachment(attachFile, attachmentField));
					} else {
						log("WARNING", "Attachment directory or file '" + attachToken + "' does not exist!");
					}
				}
			}
		} else {
			// contains only one file or one directory
			File itemAttachmentDir = new File(attachmentValue);
			if (itemAttachmentDir.isDirectory()) {
				File[] fileList = itemAttachmentDir.listFiles(filesOnly);
				for (int i=0; i< fileList.length; i++) {
					File attachment = fileList[i];
					attachmentsList.add(getSingleAttachment(attachment, attachmentField));
				}				
			} else {
				if (itemAttachmentDir.isFile() && itemAttachmentDir.canRead()) {
					attachmentsList.add(getSingleAttachment(itemAttachmentDir, attachmentField));
				} else {
					log("WARNING", "Attachment directory or file '" + attachmentValue + "' does not exist!");
				}
			}
		}
		// May be empty when nothing usable was found; callers then add no attachment option.
		return attachmentsList;
	}
	
	/**
	 * convenience method for creating an Integrity Item and accepts a hashtable
	 * of data to be entered during CreateIssue command execution
	 * @param itemData
	 * @return
	 * @throws APIException
	 */
	public String createItem(String type, Hashtable<String, String> itemData) throws APIException {
		Command create = new Command("im", "createissue");
		create.addOption(new Option("displayIdOnly"));
		create.addOption(new Option("type", type));
		// Fields are added in Hashtable iteration order, which is unspecified. Names are matched
		// against the lists filled by getVisibleFields, so that call must come first for the same
		// type; otherwise attachment and rich content fields go out as plain field options.
		for (Iterator<String> it = itemData.keySet().iterator(); it.hasNext(); ) {
			// check for illegal or overridden fields to avoid errors in command
			String fieldName = it.next().toString();
			// These four names are rejected, ignoring case, and only logged; the command still
			// runs with the remaining fields.
			if (fieldName.equalsIgnoreCase("ID")) {
				log("WARNING", "Cannot modify 'ID' field for the create issue command!  Ignoring mapping!");
				continue;
			}
			if (fieldName.equalsIgnoreCase("Created Date")) {
				log("WARNING", "Cannot modify 'Created Date' field for the create issue command!  Ignoring mapping!");
				continue;				
			}
			if (fieldName.equalsIgnoreCase("Created By")) {
				log("WARNING", "Cannot modify 'Created By' field for the create issue command!  Ignoring mapping!");
				continue;				
			}
			if (fieldName.equalsIgnoreCase("Type")) {
				log("WARNING", "Cannot modify 'Type' field for the create issue command!  Ignoring mapping!");
				continue;				
			}
			
			// determine what kind of field we're dealing with 
			String fieldValue = itemData.get(fieldName).toString();
			// An attachment value is a file or directory list, expanded into one addAttachment
			// option per file.
			if (attachmentFields.contains(fieldName)) {
				List<Option> attachmentOptions = getItemAttachments(fieldValue, fieldName);
				if (attachmentOptions != null && attachmentOptions.size() > 0) {
					for (Iterator<Option> ait = attachmentOptions.iterator(); ait.hasNext(); ) {
						create.addOption(ait.next());
					}
				}
			} else {
				MultiValue mv = new MultiValue("=");
				mv.add(fieldName);
				mv.add(fieldValue);
				// Rich content fields need their own option; all others go through field with a
				// name=value pair.
				if (richContentFields.contains(fieldName)) {
					create.addOption(new Option("richContentField", mv));
				} else {
					create.addOption(new Option("field", mv));
				}
			}			
		}
		Response res = api.runCommand(create);
		// Returns the ID of the resultant item; an APIException from runCommand reaches the
		// caller.
		return res.getResult().getField("resultant").getItem().getId();
	}
	
	/**
	 * convenience method for creating an Integrity Item and accepts a hashtable
	 * of data to be entered during CreateContent command execution
	 * @param itemData
	 * @return
	 * @throws APIException
	 */
	public String createContent(String type, String parentID, Hashtable<String, String> itemData) throws APIException {
		Command create = new Command("im", "createcontent");
		create.addOption(new Option("displayIdOnly"));
		create.addOption(new Option("type", type));
		// The new content is created under parentID.
		create.addOption(new Option("parentID", parentID));
		for (Iterator<String> it = itemData.keySet().iterator(); it.hasNext(); ) {
			// check for illegal or overridden fields to avoid errors in command
			String fieldName = it.next().toString();
			if (fieldName.equalsIgnoreCase("ID")) {
				log("WARNING", "Cannot modify 'ID' field for the create content command!  Ignoring mapping!");
				continue;
			}
			if (fieldName.equalsIgnoreCase("Created Date")) {
				log("WARNING", "Cannot modify 'Created Date' field for the create content command!  Ignoring mapping!");
				continue;				
			}
			if (fieldName.equalsIgnoreCase("Created By")) {
				log("WARNING", "Cannot modify 'Created By' field for the create content command!  Ignoring mapping!");
				continue;				
			}
			if (fieldName.equalsIgnoreCase("Type")) {
				log("WARNING", "Cannot modify 'Type' field for the create content command!  Ignoring mapping!");
				continue;				
			}
			
			// determine what kind of field we're dealing with 
			String fieldValue = itemData.get(fieldName).toString();
			if (attachmentFields.contains(fieldName)) {
				List<Option> attachmentOptions = getItemAttachments(fieldValue, fieldName);
				if (attachmentOptions != null && attachmentOptions.size() > 0) {
					for (Iterator<Option> ait = attachmentOptions.iterator(); ait.hasNext(); ) {
						create.addOption(ait.next());
					}
				}
			} else {
				MultiValue mv = new MultiValue("=");
				mv.add(fieldName);
				mv.add(fieldValue);
				if (richContentFields.contains(fieldName)) {
					create.addOption(new Option("richContentField", mv));
				} else {
					create.addOption(new Option("field", mv));
				}
			}			
		}
		Response res = api.runCommand(create);
		return res.getResult().getField("resultant").getItem().getId();
	}	
	
	/**
	 * convenience method to edit an Integrity Item based on specified item ID
	 * and a hashtable of data values to update the item with.  returns true if
	 * the edit operation succeeded, false otherwise.
	 * @param itemID
	 * @param itemData
	 * @return
	 * @throws APIException
	 */
	public boolean editItem(String itemID, Hashtable<String, String> itemData) throws APIException {
		Command edit = new Command("im", "editissue");
		for (Iterator<String> it = itemData.keySet().iterator(); it.hasNext(); ) {
			String fieldName = it.next().toString();
			// ID is skipped without a warning because the item is chosen by the selection added
			// below.
			if (fieldName.equalsIgnoreCase("ID")) {
				continue;
			}
			else if (fieldName.equalsIgnoreCase("Created Date")) {
				log("WARNING", "Cannot modify 'Created Date' field for the edit issue command!  Ignoring mapping!");
				continue;				
			}
			else if (fieldName.equalsIgnoreCase("Created By")) {
				log("WARNING", "Cannot modify 'Created By' field for the edit issue command!  Ignoring mapping!");
				continue;				
			}
			else if (fieldName.equalsIgnoreCase("Type")) {
				log("WARNING", "Cannot modify 'Type' field for the edit issue command!  Ignoring mapping!");
				continue;				
			} else {
				// determine what type of field  
				String fieldValue = itemData.get(fieldName).toString();
				if (attachmentFields.contains(fieldName)) {
					List<Option> attachmentOptions = getItemAttachments(fieldValue, fieldName);
					if (attachmentOptions != null && attachmentOptions.size() > 0) {
						for (Iterator<Option> ait = attachmentOptions.iterator(); ait.hasNext(); ) {
							edit.addOption(ait.next());
						}
					}
				} else {
					MultiValue mv = new MultiValue("=");
					mv.add(fieldName);
					mv.add(fieldValue);
					if (richContentFields.contains(fieldName)) {
						edit.addOption(new Option("richContentField", mv));
					} else {
						edit.addOption(new Option("field", mv));
					}		
				}
			}	
		}
		// add item to edit and run command
		edit.addSelection(itemID);
		Response res = api.runCommand(edit);
		
		// check results and provide feedback
		if (res.getExitCode() == 0) {
			log("DEBUG", 10, res.getWorkItem(itemID).getResult().getMessage());
			return true;
		} else {
			log("ERROR", 2, "Failed to edit item: " + itemID);
			return false;
		}
	}
	
	/**
	 * convenience method for importing an Integrity Item and accepts a hashtable
	 * of data to be published and overwrite any default values on Import Issue 
	 * command execution
	 * @param itemData
	 * @return
	 * @throws APIException
	 */
	public String importItem(String type, Hashtable<String, String> itemData) throws APIException {
		Command importItem = new Command("im", "importissue");
		importItem.addOption(new Option("displayIdOnly"));
		importItem.addOption(new Option("type", type));
		for (Iterator<String> it = itemData.keySet().iterator(); it.hasNext(); ) {
			String fieldName = it.next().toString();
			String fieldValue = itemData.get(fieldName).toString();
			if (fieldName.equalsIgnoreCase("ID")) {
				log("WARNING", "Cannot modify 'ID' field for the import issue command!  Ignoring mapping!");
				continue;
			}
			if (fieldName.equalsIgnoreCase("Type")) {
				log("WARNING", "Cannot modify 'Type' field for the import issue command!  Ignoring mapping!");
				continue;
			}
			// Unlike create and edit, import accepts the creation fields and passes them as
			// createdDate and createdUser options instead of field values.
			if (fieldName.equalsIgnoreCase("Created Date") ||
				fieldName.equalsIgnoreCase("Created By")) {
				importItem.addOption(new Option((fieldName.equalsIgnoreCase("Created Date") ? 
												"createdDate" : "createdUser"), fieldValue));
				continue;
			} else {
				if (attachmentFields.contains(fieldName)) {
					List<Option> attachmentOptions = getItemAttachments(fieldValue, fieldName);
					if (attachmentOptions != null && attachmentOptions.size() > 0) {
						for (Iterator<Option> ait = attachmentOptions.iterator(); ait.hasNext(); ) {
							importItem.addOption(ait.next());
						}
					}				
				} else {
					MultiValue mv = new MultiValue("=");
					mv.add(fieldName);
					mv.add(fieldValue);
					if (richContentFields.contains(fieldName)) {
						importItem.addOption(new Option("richContentField", mv));
					} else {
						importItem.addOption(new Option("field", mv));
					}
				}
			}
		}

		// run the import command and obtain the created item ID
		Response importRes = api.runCommand(importItem);
		return importRes.getResult().getField("resultant").getItem().getId();
	}
	
	/**
	 * method takes in a saved query definition and returns a list of IDs
	 * matching the query definition string
	 * @param queryDefinition
	 * @return
	 * @throws APIException
	 */
	public List<String> runQueryDefinition(String queryDefinition) throws APIException {
		List<String> itemIDs = new ArrayList<String>();
		// create and run an issues command using the supplied query definition
		Command issues = new Command("im", "issues");
		issues.addOption(new Option("fields", "ID"));
		issues.addOption(new Option("queryDefinition", queryDefinition));
		Response res = api.runCommand(issues);
		
		// process the response
		if (res != null) {
			WorkItemIterator wit = res.getWorkItems();
			while (wit.hasNext()) {
				itemIDs.add(wit.next().getField("ID").getValueAsString());
			}
		} else {
			log("ERROR", "Response from executing custom query is null!");
		}
		return itemIDs;
	}
	
	/**
	 * method takes in a saved query definition along with the name of an external
	 * identifier field loads the hashtable 'externalIDHash' with ID and match is
	 * based on the external ID field name
	 * @param queryDefinition
	 * @param externalID
	 * @return
	 * @throws APIException
	 */
	public Hashtable<String, String> runQueryDefinition(String queryDefinition, String externalID) throws APIException {
		// clear prior run data
		this.externalIDHash = new Hashtable<String, String>();
		
		// create and run an issues command using the supplied query definition
		Command issues = new Command("im", "issues");
		// externalIDHash was replaced above, not cleared, so a table returned by an earlier call
		// keeps its old contents.
		MultiValue mv = new MultiValue(",");
		mv.add("ID");
		mv.add(externalID);
		issues.addOption(new Option("fields", mv));
		issues.addOption(new Option("queryDefinition", queryDefinition));
		Response res = api.runCommand(issues);
		
		// process the response
		if (res != null) {
			log("DEBUG", "Priming Integrity Item IDs found from executing query definition...");
			WorkItemIterator wit = res.getWorkItems();
			while (wit.hasNext()) {
				WorkItem wi = wit.next();
				String itemID = wi.getField("ID").getValueAsString();
				Field externalIDField = wi.getField(externalID);
				// Items with a missing or empty external ID are skipped; when two items share a
				// value, the later one overwrites the earlier.
				if (externalIDField != null && externalIDField.getValueAsString() != null && externalIDField.getValueAsString().length() > 0) {					
					log("DEBUG", 10, "Found " + externalID + ", value '" + externalIDField.getValueAsString() + "' = ID '" + itemID + "'");
					externalIDHash.put(externalIDField.getValueAsString(), itemID);
				}
			}
		} else {
			log("ERROR", "Response from executing custom query is null!");
		}
		// Returns the internal table, which getItemIDForExternalID reads in sync mode 4.
		return this.externalIDHash;
	}
	
	/**
	 * private recursive method for looping through a relationship walk level by level
	 * @param children
	 */
	private void walkNextLevel(List<Item> children, String traverseField, String externalIDField) {
		// for each item, get the custom external ID field value and add to hashtable keyed from external ID field to item ID
		for (Iterator<Item> it = children.iterator(); it.hasNext(); ) {
			// for each item in the list, store the externalIDField/ID pair to the relationshipHash
			Item childItem = it.next();
			// Depth-first: each child is recorded before its descendants, one recursion level per
			// relationship level. Duplicate external IDs keep the last one visited.
			Field externalID = childItem.getField(externalIDField);
			if (externalID != null && externalID.getValueAsString() != null && externalID.getValueAsString().length() > 0) {					
					log("DEBUG", 10, "Found " + externalIDField + ", value '" + externalID.getValueAsString() + "' = ID '" + childItem.getId() + "'");
					relationshipHash.put(externalID.getValueAsString(), childItem.getId());
			}
			
			// recurse into looping for each child object if more exist
			Field grandChildren = childItem.getField(traverseField);
			if (grandChildren != null && grandChildren.getList() != null) {
				if (grandChildren.getList().size() > 0) {
					this.walkNextLevel(grandChildren.getList(), traverseField, externalIDField);
				}
			}
		}
	}
	
	/**
	 * method executes a relationship walk command and populates a hashtable using the
	 * specified custom ID field and the corresponding integrity ID based on the traverse
	 * field for the specified root ID
	 * @param rootID
	 * @param traverseField
	 * @param externalIDField
	 * @throws APIException
	 */
	public void walkRelationship(String rootID, String traverseField, String externalIDField) throws APIException {
		// clear any prior data
		this.relationshipHash = new Hashtable<String, String>();
		
		// create and execute 'relationships' command using specified parameters
		Command walk = new Command("im", "relationships");
		walk.addOption(new Option("traverseFields", traverseField));
		walk.addOption(new Option("fields", externalIDField));
		walk.addSelection(rootID);
		Response walkRes = api.runCommand(walk);
		
		// process walk output as results exist
		if (walkRes != null) {
			// Only the root's traverseField children are walked; the root itself is never entered
			// into relationshipHash.
			WorkItem root = walkRes.getWorkItem(rootID);
			Field children = root.getField(traverseField);
			if (children != null && children.getList() != null && children.getList().size() > 0) {
				log("DEBUG", "Priming Integrity Item IDs found in relationship walk...");
				this.walkNextLevel(children.getList(), traverseField, externalIDField);
			} else {
				log("WARNING", "Relationship walk for " + traverseField + " yielded no results!");
			}
		} else {
			log("ERROR", 2, "Response from relationship walk is null!");
		}
	}
	
	/**
	 * convenience method for returning the associated item id, if available,
	 * from the specified external ID.  If the specified externalID doesn't
	 * exist in the currently primed hashtable, returns null.
	 * @param externalID
	 * @return
	 */
	public String getItemIDForExternalID(String externalID, int syncMode) {
		// Mode 2 reads the relationship walk table and mode 4 the query table; each must be primed
		// by walkRelationship or the two-argument runQueryDefinition, or lookups return null.
		if (syncMode == CSVReimportHelper.ITEM_RELATIONSHIP_MODE) {
			return relationshipHash.get(externalID);
		} else if (syncMode == CSVReimportHelper.SYSTEM_QUERY_MODE) {
			return externalIDHash.get(externalID);
		} else {
			// anything else is an automatic null
			return null;
		}
	}
	
	/**
	 * method accepts an object for the fieldValue and returns a properly
	 * formatted query definition right hand side (= or between clause)
	 * @param fieldName
	 * @param fieldValue
	 * @return
	 */
	private String getRightHandSide(String fieldName, Object fieldValue) {
		// different right hand sides for different types of fields
		if (this.textFields.contains(fieldName)) {
			// Text fields match by substring, not equality.
			return " contains " + quoteField(fieldValue.toString());
		}
		else if (this.dateFields.containsKey(fieldName)) {
			// showDateTime is stored as text from the field definition; anything other than
			// "true", ignoring case, parses as false.
			boolean showDateTime = Boolean.parseBoolean(this.dateFields.get(fieldName));
			// handle both strings and dates
			String dateString = fieldValue.toString();
			// Only Date values are reformatted, with TIMEFORMAT or DATEFORMAT by the same flag;
			// strings are used unchanged and must already be in a form the query accepts.
			dateString = (fieldValue instanceof Date && showDateTime ? TIMEFORMAT.format((Date) fieldValue) : dateString);
			dateString = (fieldValue instanceof Date && !showDateTime ? DATEFORMAT.format((Date) fieldValue) : dateString);

			// Equality on a date is written as a range with the same start and end, giving "
			// between time <d> and <d>" for date-time fields.
			if (showDateTime) {
				return " between time " + dateString + " and " + dateString;
			} else {
				return " between " + dateString + " and " + dateString;
			}
		}
		else if (this.relationshipFields.contains(fieldName)) {
			// Together with the relationship["ID"] prefix from getQueryDefinition, value 42 on
			// field "Parent" gives (relationship["ID"] forwards using ["Parent"] = 42); the value
			// is not quoted.
			return " forwards using [" + quoteField(fieldName) + "] = " + fieldValue;
		}
		else if (this.attachmentFields.contains(fieldName)) {
			// Mirrors the comma-to-underscore renaming done for uploads, so the value "x/a,b.txt"
			// matches the stored name "a_b.txt". There is no leading space, which gives
			// field["Docs"][File Name] contains "a_b.txt".
			File fileValue = new File(fieldValue.toString().replace(',', '_'));
			return "[File Name] contains " + quoteField(fileValue.getName());
		} else {
			// generic field type
			return " = " + quoteField(fieldValue.toString());
		}
	}
	
	/**
	 * method accept two strings (field name / field value pairs) and generates
	 * a partial query definition one by one from a hashtable which can then be
	 * set within a command or saved as a custom query
	 * @param queryData
	 * @param supplementalQryDefn
	 * @return
	 */
	public String getQueryDefinition(Hashtable<String, Object> queryData, String supplementalQryDefn) {
		// build query by iterating through keys in hashtable
		StringBuffer qryDefn = (supplementalQryDefn != null && supplementalQryDefn.length() > 0 ? 
									(supplementalQryDefn.trim().endsWith(")") ? new StringBuffer(supplementalQryDefn) : new StringBuffer(('(' + supplementalQryDefn + ')'))) : 
									new StringBuffer());
		// A supplemental definition is wrapped in parentheses unless it already ends with ")".
		// Each entry adds one parenthesised clause joined by " and ", in Hashtable order;
		// supplemental "a" plus Summary="x" on a text field gives ((a) and (field["Summary"]
		// contains "x")).
		for (Enumeration<String> keys = queryData.keys(); keys.hasMoreElements(); ) {
			String fieldName = keys.nextElement();
			Object fieldValue = queryData.get(fieldName);

			qryDefn.append((qryDefn.length() > 0 ? " and " : ""));
			// relationship fields are queried through the related item ID
			if (this.relationshipFields.contains(fieldName)) {
				qryDefn.append("(" + "relationship[");
				qryDefn.append(quoteField("ID"));
				qryDefn.append("]");
			} else {
				qryDefn.append("(" + "field[");
				qryDefn.append(quoteField(fieldName));
				qryDefn.append("]");
			}
			qryDefn.append(getRightHandSide(fieldName, fieldValue));
			qryDefn.append(")");
		}
		// With no data and no supplemental definition the result is "()".
		return ('(' + qryDefn.toString() + ')');
	}
	
	/**
	 * imports the specified user.  A 'try catch' is utilized so that errors
	 * do not cause a complete failure, in which case false is returned.
	 * @param uid
	 * @return
	 */
	public boolean importUser(String uid) {
		Command importUserCmd = new Command("im", "importuser");
		importUserCmd.addOption(new Option("allowNonRealm"));
		importUserCmd.addSelection(uid);
		// Any APIException is logged at DEBUG and turned into false, so one failed user does not
		// stop a batch.
		try {
			api.runCommand(importUserCmd);
			return true;
		}
		catch(APIException aex) {
			log("DEBUG", 10, "Failed to import user '" + uid + "'");
			ExceptionHandler eh = new ExceptionHandler(aex);
			log("DEBUG", 10, eh.getCommand());
			log("DEBUG", 10, eh.getMessage());
			return false;
		}
	}
	
	/**
	 * specialized method for editing Pick field values.  Returns the
	 * specified value with colons and commas escaped
	 * @param value
	 * @return
	 */
	private String escapePickValue(String value) {
		String escapedValue = value;
		
		// colons and commas in pick labels need to be escaped
		if (escapedValue.contains(colon)) {
			escapedValue = escapedValue.replace(colon, colonFix);
		}
		if (escapedValue.contains(comma)) {
			escapedValue = escapedValue.replace(comma, commaFix);
		}
		return escapedValue;
	}
	
	/**
	 * specialized method for editing Pick field values.  Method accepts a Field
	 * object that is a list of picks, and returns a MultiValue including all
	 * active pick labels and values, plus a retired value only when it matches
	 * the new pick value, and appends the new pick value if not yet present.
	 * @param curPicks
	 * @return
	 */
	private MultiValue getAllPicks(Field curPicks, String newPickValue) {
		MultiValue mv = new MultiValue(",");
		List<String> existingPickList = new ArrayList<String>();
		
		int valueID = 0;
		if (curPicks.getList() != null) {
			List<Item> pickList = curPicks.getList(); 
			Iterator<Item> it= pickList.iterator();
			while (it.hasNext()) {
				Item curPickItem = it.next();
				String pickLabel = curPickItem.getField("label").getValueAsString();
				int pickValue = Integer.parseInt(curPickItem.getField("value").getValueAsString());
				boolean isActive = curPickItem.getField("active").getBoolean();
				log("DEBUG", 10, "Extract Pick(" + pickValue + "): " + pickLabel + "; IsActive: " + isActive);
				
				// Tracks the largest pick value seen across active and retired picks, so a new
				// pick gets one more than any number in use; for values 1, 3 and 7 the new pick
				// becomes 8.
				if (pickValue > valueID) {
					valueID = pickValue;
				}
				// Active picks are always sent back, so the edited list keeps them next to the new
				// value.
				if (isActive) {
					// active values are simple - add to MV and LIST
					existingPickList.add(pickLabel);
					// Each entry is "label:value" inside a comma-separated list, which is why the
					// label is escaped first.
					mv.add(escapePickValue(pickLabel) + ':' + pickValue);
				} else {
					// only add inactive values if they match the target pick value
					if (newPickValue.equals(pickLabel)) {
						existingPickList.add(pickLabel);
						mv.add(escapePickValue(pickLabel) + ':' + pickValue);
					}
				}
			}
			
			// by definition, functions as final max value in iteration
			log("DEBUG", 10, "Last Used Pick Value ID: " + valueID);
			
			// add new pick value
			if (!existingPickList.contains(newPickValue)) {
				valueID++;
				log("DEBUG", 10, "Adding New Pick(" + valueID + "): " + newPickValue);
				mv.add(escapePickValue(newPickValue) + ':' + valueID);		
			}
			
		} else {
			// add first pick value
			log("DEBUG", 10, "Adding New Pick(" + valueID + "): " + newPickValue);
			mv.add(escapePickValue(newPickValue) + ':' + valueID);			
			valueID++;
		}
		return mv;
	}
	
	/**
	 * convenience method for appending a new field value to the list of
	 * existing pick field values.
	 * @param pickFieldName
	 * @param pickFieldValue
	 */
	public boolean appendPickValue(String pickFieldName, String pickFieldValue) {
		log("DEBUG", 10, "Attempting to get current picks for field '" + pickFieldName + "'");
		try {
			// Reads the current picks, rebuilds the full list with getAllPicks, then writes it
			// back with editfield; a non-zero exit and an APIException both return false.
			Command fieldsCMD = new Command("im", "fields");
			fieldsCMD.addOption(new Option("fields", "picks"));
			fieldsCMD.addSelection(pickFieldName);
			
			// un-nest Field which contains the list of pick values
			Response fieldsOut = api.runCommand(fieldsCMD);
			Field currentPicks = fieldsOut.getWorkItem(pickFieldName).getField("picks");
			
			Command editFieldCMD = new Command("im", "editfield");
			editFieldCMD.addOption(new Option("picks", getAllPicks(currentPicks, pickFieldValue)));
			editFieldCMD.addSelection(pickFieldName);
			log("DEBUG", 10, "Attempting to update picks for field '" + pickFieldName + "'");
			Response editOut = api.runCommand(editFieldCMD);
			if (editOut.getExitCode() == 0) {
				log("DEBUG", 10, "Successfully updated picks for field '" + pickFieldName + "'");
				return true;
			} else {
				log("DEBUG", 10, "Failed to update picks for field '" + pickFieldName + "'");
				return false;
			}
		}
		catch(APIException aex) {
			log("DEBUG", 10, "Failed to update picks for field '" + pickFieldName + "'");
			ExceptionHandler eh = new ExceptionHandler(aex);
			log("DEBUG", 10, eh.getCommand());
			log("DEBUG", 10, eh.getMessage());
			return false;
		}			
	}
	
	/**
	 * convenience method to quote a field name
	 * @param fieldName
	 * @return
	 */
	private String quoteField(String fieldName) {
		// Wraps the text in double quotes unchanged: Summary becomes "Summary".
		return '"' + fieldName + '"'; 
	}

	/**
	 * returns the api API session currently in use by this class
	 * @return
	 */
	public APISession getAPISession() {
		return this.api;
	}
	
	/**
	 * method to properly end the API session used by this class
	 */
	public void release() {
		// Terminate failures are logged and printed, never rethrown.
		if (api != null) {
			try {
				api.Terminate();
			} catch (APIException e) {
				log("ERROR", 2, e.getMessage());
				e.printStackTrace();
			} catch (IOException e) {
				log("ERROR", 2, e.getMessage());
				e.printStackTrace();
			}
		}
	}

	/**
	 * access method for the date field list
	 * @return the dateField
	 */
	public Hashtable<String, String> getDateFields() {
		// Returns the table itself, so changes by the caller show up here; setSpecialFields swaps
		// in a new table, leaving earlier references on old data.
		return dateFields;
	}
	
	/**
	 * access method for the relationship field list
	 * @return
	 */
	public List<String> getRelationshipFields() {
		// Returns the live list, which setSpecialFields replaces on the next getVisibleFields
		// call.
		return this.relationshipFields;
	}

	/**
	 * access method for the pick field list
	 * @return
	 */
	public List<String> getPickFields() {
		return this.pickFields;
	}	
	
	/**
	 * access method for the rich content field list
	 * @return
	 */
	public List<String> getRichContentFields() {
		return this.richContentFields;
	}	
	
	/**
	 * access method for the type name to type class associations
	 * @param typeName
	 * @return
	 */
	public String getTypeClass(String typeName) {
		// The guard is needed because Hashtable.get throws NullPointerException on a null key.
		if (typeName != null) {
			return this.typeClass.get(typeName);
		} else {
			return null;
		}
	}
}
