/*
 * Base class for the GUI tests, driving the utility's Swing windows as a user would. Before each
 * test it starts an ItemServer that loads stubs/items.txt and serves on a free loopback port. It
 * also installs ExitTrap so that System.exit records its status and does not end the JVM. After
 * each test it removes the trap, closes the socket and disposes every window. Helpers do all Swing
 * work on the event thread through onEdt and poll with waitFor, with a 20 second limit. preview,
 * mapper, importData and finished chain the program's windows in order, and run, create, query and
 * field reach the server directly as admin.
 */
package com.oblevan.services.utilities.csv;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.oblevan.api.Command;
import com.oblevan.api.Connection;
import com.oblevan.api.MultiValue;
import com.oblevan.api.Option;
import com.oblevan.api.response.Response;
import com.oblevan.api.response.WorkItemIterator;
import com.oblevan.api.server.ItemServer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.table.TableModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * Drives the utility's windows as a user would, against the stand-in item server started
 * in-process on a free port, and catches the program's System.exit calls.
 */
public abstract class GuiTestSupport
{
	/**
	 * The folder is new for each test; csv() always writes data.csv in it, so a second call in one
	 * test overwrites the first file.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	protected ItemServer server;
	protected ServerSocket listener;
	protected int port;
	/**
	 * Opened lazily by run() as admin/admin; JUnit builds a new instance for each test, so each
	 * test gets its own connection.
	 */
	private Connection admin;
	private ExitTrap exitTrap;

	/**
	 * Records the status of System.exit and stops it; other checks pass.
	 */
	private static class ExitTrap extends SecurityManager
	{
		/**
		 * Set by whichever thread calls System.exit and read by the polling test thread, so it is
		 * volatile.
		 */
		private volatile Integer status;

		/**
		 * An empty override allows every other check, including the one to set a new security
		 * manager.
		 */
		@Override
		public void checkPermission(Permission permission)
		{
		}

		@Override
		public void checkExit(int exitStatus)
		{
			// JFrame.setDefaultCloseOperation checks too; only Runtime.exit is stopped.
			for (StackTraceElement frame : Thread.currentThread().getStackTrace())
			{
				if (frame.getClassName().equals(Runtime.class.getName()) && frame.getMethodName().equals("exit"))
				{
					status = exitStatus;
					throw new SecurityException("System.exit(" + exitStatus + ") stopped by the test");
				}
			}
		}
	}

	@Before
	public void startServer() throws Exception
	{
		server = new ItemServer(new File("stubs/items.txt"));
		// Port 0 lets the system pick a free port, which is read back for the login dialog and
		// run(). The backlog is 50, bound to the loopback address only.
		listener = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		port = listener.getLocalPort();
		Thread serving = new Thread(() -> {
			try
			{
				// serve returns by IOException once stopServer closes the listener, and that ends
				// the thread quietly.
				server.serve(listener);
			}
			catch (IOException closed)
			{
			}
		});
		// As a daemon, the serving thread cannot keep the JVM alive if it is still blocked on the
		// socket.
		serving.setDaemon(true);
		serving.start();
		exitTrap = new ExitTrap();
		System.setSecurityManager(exitTrap);
	}

	@After
	public void stopServer() throws Exception
	{
		System.setSecurityManager(null);
		listener.close();
		// Disposed windows no longer show, so window() in the next test cannot match a leftover
		// window with the same title.
		edt(() -> {
			for (Window window : Window.getWindows())
				window.dispose();
		});
	}

	/**
	 * Runs the task on the event thread and returns its value. If the caller is already on that
	 * thread, invokeAndWait would throw, so the task runs directly. Any failure comes back wrapped
	 * in IllegalStateException.
	 */
	protected static <T> T onEdt(Callable<T> task)
	{
		List<T> result = new ArrayList<T>();
		try
		{
			if (SwingUtilities.isEventDispatchThread())
				return task.call();
			SwingUtilities.invokeAndWait(() -> {
				try
				{
					result.add(task.call());
				}
				catch (Exception e)
				{
					throw new IllegalStateException(e);
				}
			});
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
		// The list carries the value out of the lambda, and get(0) returns it even when it is
		// null.
		return result.get(0);
	}

	protected static void edt(Runnable task)
	{
		// Besides running the task, edt(() -> {}) returns only after every event queued before it
		// has run.
		onEdt(() -> {
			task.run();
			return true;
		});
	}

	protected static void waitFor(String what, BooleanSupplier condition)
	{
		// The condition is checked on the event thread every 50 ms until it holds; 20 seconds
		// after the call the test fails.
		long end = System.currentTimeMillis() + 20000;
		while (!onEdt(condition::getAsBoolean))
		{
			if (System.currentTimeMillis() > end)
				fail("Timed out waiting for " + what);
			try
			{
				Thread.sleep(50);
			}
			catch (InterruptedException e)
			{
				throw new IllegalStateException(e);
			}
		}
	}

	/**
	 * Waits for the program's System.exit and returns its status.
	 */
	protected int exitStatus()
	{
		waitFor("System.exit", () -> exitTrap.status != null);
		int status = exitTrap.status;
		// The status is cleared so a later call waits for a new exit instead of returning the old
		// status.
		exitTrap.status = null;
		return status;
	}

	/**
	 * The showing frame or dialog with that title, once there is one.
	 */
	protected static Window window(String title)
	{
		List<Window> found = new ArrayList<Window>();
		// found.add returns true, which ends the wait at the first showing match.
		waitFor("window " + title, () -> {
			for (Window window : Window.getWindows())
			{
				// Only frames and dialogs have titles; other windows give null and never match.
				String windowTitle = window instanceof Frame ? ((Frame)window).getTitle()
						: window instanceof Dialog ? ((Dialog)window).getTitle() : null;
				if (window.isShowing() && title.equals(windowTitle))
					return found.add(window);
			}
			return false;
		});
		return found.get(0);
	}

	/**
	 * Collects matches depth first through nested containers in component order, leaving out the
	 * root itself.
	 */
	protected static <T extends Component> List<T> all(Container root, Class<T> type)
	{
		List<T> found = new ArrayList<T>();
		for (Component child : root.getComponents())
		{
			if (type.isInstance(child))
				found.add(type.cast(child));
			if (child instanceof Container)
				found.addAll(all((Container)child, type));
		}
		return found;
	}

	protected static <T extends Component> T find(Container root, Class<T> type, Predicate<T> test)
	{
		for (T component : all(root, type))
			if (test.test(component))
				return component;
		throw new AssertionError("No " + type.getSimpleName() + " found");
	}

	protected static JComboBox<?> combo(Container root, String firstItem)
	{
		// Combo boxes are told apart by the text of their first item, for example the "-- Select
		// Type --" placeholder.
		return find(root, JComboBox.class, c -> c.getItemCount() > 0 && firstItem.equals(c.getItemAt(0).toString()));
	}

	protected static List<String> items(Container root, String firstItem)
	{
		return onEdt(() -> {
			List<String> items = new ArrayList<String>();
			JComboBox<?> combo = combo(root, firstItem);
			for (int i = 0; i < combo.getItemCount(); i++)
				items.add(combo.getItemAt(i).toString());
			return items;
		});
	}

	protected static String label(Container root, String ending)
	{
		// Finds the label by the end of its text and returns the whole text, such as "50 of 121
		// rows displayed".
		return onEdt(() -> find(root, JLabel.class, l -> l.getText().endsWith(ending)).getText());
	}

	/**
	 * Clicks later on the event thread, since a click may open a modal dialog.
	 */
	protected static void click(Container root, String text)
	{
		// The button is looked up now, but the click runs after this method returns, so callers
		// wait on window() or waitFor to see its effect.
		JButton button = onEdt(() -> find(root, JButton.class, b -> text.equals(b.getText())));
		SwingUtilities.invokeLater(button::doClick);
	}

	protected static void close(Window window)
	{
		// Sends the same event as the window's close button, so the frame's own close handling
		// runs.
		SwingUtilities.invokeLater(() -> window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING)));
	}

	protected File csv(String... lines) throws IOException
	{
		File file = new File(folder.getRoot(), "data.csv");
		Files.write(file.toPath(), Arrays.asList(lines), StandardCharsets.UTF_8);
		return file;
	}

	protected static File tmpOf(File csv)
	{
		// The path of the copy the program keeps next to the CSV, for example data.csv.tmp.
		return new File(csv.getPath() + ".tmp");
	}

	protected static JFrame preview(File csv)
	{
		// Builds CSVImporter on the event thread with the file given, which skips main's file
		// chooser.
		SwingUtilities.invokeLater(() -> new CSVImporter(csv).importCSV());
		return (JFrame)window("Comma Separated File - Data Preview");
	}

	/**
	 * Fills the login dialog for the stand-in server, whose passwords here are the user names.
	 */
	protected void login(String user, String password)
	{
		Window dialog = window("MKS Integrity Login");
		edt(() -> {
			// The fields are taken in component order: host, port, user, password.
			List<JTextField> fields = all(dialog, JTextField.class);
			fields.get(0).setText("localhost");
			fields.get(1).setText(String.valueOf(port));
			fields.get(2).setText(user);
			fields.get(3).setText(password);
		});
		click(dialog, "Login");
	}

	protected JFrame mapper(File csv, String user)
	{
		// Preview, then Configure Field Mappings, then login, then the mapper window; the password
		// is the user name.
		click(preview(csv), "Configure Field Mappings");
		login(user, user);
		return (JFrame)window("Integrity Field Mapping Setup");
	}

	/**
	 * Chooses an item in the combo box that starts with firstItem, and lets what it queues run.
	 */
	protected static void choose(Container root, String firstItem, Object item)
	{
		edt(() -> combo(root, firstItem).setSelectedItem(item));
		edt(() -> {});
	}

	/**
	 * Picks the field for the column in the mapping table's editor.
	 */
	protected static void map(JFrame mapper, String column, String field)
	{
		edt(() -> {
			JTable table = find(mapper, JTable.class, t -> true);
			int row = 0;
			// The column must exist in column 0; otherwise the loop runs past the last row and
			// getValueAt throws.
			while (!column.equals(table.getValueAt(row, 0)))
				row++;
			// The cell is selected and its editor started. The editor's combo box is then set, and
			// stopCellEditing commits the value to the table model if editing is still on.
			table.changeSelection(row, 1, false, false);
			table.editCellAt(row, 1);
			((JComboBox<?>)table.getEditorComponent()).setSelectedItem(field);
			if (table.isEditing())
				table.getCellEditor().stopCellEditing();
		});
	}

	/**
	 * Starts the import and waits until the run has deleted the .tmp copy at its end.
	 */
	protected static JFrame importData(JFrame mapper, File csv)
	{
		click(mapper, "Import Data");
		return finished(csv);
	}

	protected static JFrame finished(File csv)
	{
		JFrame progress = (JFrame)window("Integrity Data Import");
		// The run deletes the .tmp copy at its end. The empty edt that follows lets table and
		// label updates queued before that run first.
		waitFor("the import to finish", () -> !tmpOf(csv).exists());
		edt(() -> {});
		return progress;
	}

	/**
	 * The rows of the first table in the window, as text.
	 */
	protected static List<List<String>> rows(Container window)
	{
		return onEdt(() -> {
			TableModel model = find(window, JTable.class, t -> true).getModel();
			List<List<String>> rows = new ArrayList<List<String>>();
			for (int row = 0; row < model.getRowCount(); row++)
			{
				List<String> cells = new ArrayList<String>();
				for (int column = 0; column < model.getColumnCount(); column++)
					cells.add(model.getValueAt(row, column) == null ? null : model.getValueAt(row, column).toString());
				rows.add(cells);
			}
			return rows;
		});
	}

	protected Response run(Command command) throws Exception
	{
		if (admin == null)
			admin = new Connection("localhost", port, false, "admin", "admin");
		return admin.execute(command);
	}

	/**
	 * Creates an item on the server, with Name=Value pairs, and returns its ID.
	 */
	protected String create(String type, String... fieldValues) throws Exception
	{
		Command create = new Command("im", "createissue");
		create.addOption(new Option("type", type));
		for (String pair : fieldValues)
		{
			MultiValue field = new MultiValue("=");
			// The pair is split at its first '=', so a value may contain '='. A pair with no '='
			// makes substring(0, -1) throw.
			field.add(pair.substring(0, pair.indexOf('=')));
			field.add(pair.substring(pair.indexOf('=') + 1));
			create.addOption(new Option("field", field));
		}
		// The new item's ID is read from the "resultant" field of the result.
		return run(create).getResult().getField("resultant").getItem().getId();
	}

	/**
	 * The IDs of the items the query finds.
	 */
	protected List<String> query(String definition) throws Exception
	{
		Command issues = new Command("im", "issues");
		issues.addOption(new Option("fields", "ID"));
		issues.addOption(new Option("queryDefinition", definition));
		List<String> ids = new ArrayList<String>();
		for (WorkItemIterator it = run(issues).getWorkItems(); it.hasNext();)
			ids.add(it.next().getId());
		return ids;
	}

	protected String field(String id, String field) throws Exception
	{
		Command issues = new Command("im", "issues");
		issues.addOption(new Option("fields", field));
		// Queries only the item with that ID and asks for one field.
		issues.addOption(new Option("queryDefinition", "(field[\"ID\"] = \"" + id + "\")"));
		// Gives null when the field has no value; LoginAndMappingTest relies on this for Notes.
		return run(issues).getWorkItem(id).getField(field).getValueAsString();
	}

	protected static void assertContains(String text, String part)
	{
		// On failure the message shows both the text and the missing part.
		assertTrue("'" + text + "' lacks '" + part + "'", text != null && text.contains(part));
	}
}
