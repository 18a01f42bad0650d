package com.oblevan.services.utilities.csv;

import com.oblevan.api.Command;
import com.oblevan.api.Connection;
import com.oblevan.api.response.APIException;
import com.oblevan.api.response.Response;
import com.oblevan.api.util.MKSLogger;

import java.io.IOException;

/**
 * A session with the item server: asks for the login in IntegrityLogin, then runs commands as
 * that user until it is terminated.
 */
public class APISession {
	private MKSLogger logger;
	private Connection connection;
	
	public APISession() {
		this.logger = new MKSLogger();
	}
	
	/**
	 * Shows the modal login window and connects as entered; a refused login or an unreachable
	 * server throws APIException.
	 * @throws APIException
	 */
	public void connect() throws APIException {
		IntegrityLogin login = new IntegrityLogin(logger);
		login.showLoginWindow();
		connection = new Connection(login.getHostName(), login.getPort(), login.getSecureConnection(),
				login.getUserName(), login.getPassword());
	}
	
	public Response runCommand(Command command) throws APIException {
		return connection.execute(command);
	}
	
	public MKSLogger getLogger() {
		return logger;
	}
	
	/**
	 * Ends the connection; a second call does nothing.
	 * @throws APIException
	 * @throws IOException
	 */
	public synchronized void Terminate() throws APIException, IOException {
		if (connection != null) {
			logger.message("DEBUG", "Terminating API session...");
			connection.release();
			connection = null;
		}
	}
}
