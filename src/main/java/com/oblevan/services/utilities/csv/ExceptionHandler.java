package com.oblevan.services.utilities.csv;

import com.oblevan.api.response.APIException;

/**
 * Gives the message of a failed API command and the command itself as text, for logging and for
 * the recovery checks in CSVPublish.
 */
public class ExceptionHandler {
	private String message;
	private String command;
	
	public ExceptionHandler(APIException aex) {
		this.message = aex.getMessage();
		this.command = aex.getCommand();
	}
	
	public String getMessage() {
		return message;
	}
	
	public String getCommand() {
		return command;
	}
}
