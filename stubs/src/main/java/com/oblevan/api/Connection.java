/*
 * Stand-in for the item server's client API (stubs/): a connection to the stand-in server,
 * com.oblevan.api.server.ItemServer, as one user. Plain TCP: each command goes out serialized with
 * the user and password, and its Response, or the server's error message, comes back. The stand-in
 * has no TLS, so the secure flag is taken and has no effect.
 */
package com.oblevan.api;

import com.oblevan.api.response.APIException;
import com.oblevan.api.response.Response;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;

public class Connection {
	private final String user;
	private final String password;
	private final String login;
	private final Socket socket;
	private final ObjectOutputStream out;
	private final ObjectInputStream in;

	/**
	 * Connects and logs in; an unreachable server or a refused login throws APIException.
	 */
	public Connection(String host, int port, boolean secure, String user, String password) throws APIException {
		this.user = user;
		this.password = password;
		this.login = "connect --hostname=" + host + " --port=" + port + " --user=" + user;
		try {
			socket = new Socket(host, port);
			out = new ObjectOutputStream(socket.getOutputStream());
			out.flush();
			in = new ObjectInputStream(socket.getInputStream());
		} catch (IOException e) {
			throw new APIException("Unable to connect to " + host + ":" + port + " (" + e + ")", login);
		}
		// No command only checks the user and password.
		execute(null);
	}

	/**
	 * Runs the command and returns its Response; a command the server refuses throws APIException
	 * with the server's message.
	 */
	public synchronized Response execute(Command command) throws APIException {
		String commandText = command == null ? login : command.toString();
		Object reply;
		try {
			out.writeObject(new Object[] { user, password, command });
			out.flush();
			out.reset();
			reply = in.readObject();
		} catch (IOException | ClassNotFoundException e) {
			throw new APIException("Lost the connection to the item server (" + e + ")", commandText);
		}
		if (reply instanceof String) {
			throw new APIException((String) reply, commandText);
		}
		return (Response) reply;
	}

	public void release() throws IOException {
		socket.close();
	}
}
