/*
 * Collects MKS Integrity connection details in a modal dialog: host, port, a secure-port flag,
 * username and password. The constructor resolves the local host name as a fallback.
 * `showLoginWindow` builds the widgets through `createLoginWindow`, sizes, centres and shows the
 * dialog, then blocks until the dialog is hidden. Login hides and disposes the dialog so the
 * caller can read the getters. Cancel exits the JVM. Before the widgets exist, the getters report
 * "" or 0, and `createLoginWindow` relies on that to choose its defaults.
 */
package com.oblevan.services.utilities.csv;

import com.oblevan.api.util.MKSLogger;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/*
 * IntegrityLogin.java
 * 
 * This is a modal login window that prompts the user for
 * the host, port, username and password.
 */
public class IntegrityLogin extends JDialog implements ActionListener {
	private static final long serialVersionUID = 93445465923L;
	
	private JPanel mainPanel, hostPortPanel, userPasswordPanel,
			buttonPanel;
	private JButton loginButton, cancelButton;
	private JTextField hostNameField, userNameField;
	private JLabel hostNameLabel;
	private IntegerTextField portField;
	private JLabel portLabel;
	private JCheckBox secureField;
	private JLabel userNameLabel;
	private JPasswordField passwordField;
	private JLabel passwordLabel;
	/**
	 * Local machine name, resolved once in the constructor; it only becomes the default host when
	 * the host field has no text yet.
	 */
	private String hostName;
	
	private MKSLogger logger;

	public IntegrityLogin(MKSLogger logger) {
		// Passing true makes the dialog modal, so `setVisible(true)` in `showLoginWindow` does not
		// return until Login or Cancel hides it.
		super( new JFrame(), "MKS Integrity Login", true );
		this.setDefaultCloseOperation( DISPOSE_ON_CLOSE );

		this.logger = logger;
		
		try {
			InetAddress addr = InetAddress.getLocalHost();
			hostName = addr.getHostName();
		} catch( UnknownHostException uhe ) {
			// If the local host cannot be resolved, "localhost" is used as the default host.
			hostName = "localhost";
		}

	}

	
	/**
	 * Create the modal login window.
	 */
	private void createLoginWindow() {
		logger.message( "DEBUG", "Creating login window..." );
		
		hostPortPanel = new JPanel( new FlowLayout() );
		hostNameLabel = new JLabel( "Hostname: " );
		hostNameLabel.setPreferredSize( new Dimension( 55, 20 ) );
		
		// On the first call `hostNameField` is still null, so `getHostName` returns "" and the
		// resolved local name is used. On a repeated call, whatever text the field already holds
		// is kept.
		hostNameField = new JTextField( 
				getHostName().length() > 0 ? getHostName() : hostName );
		hostNameField.setPreferredSize( new Dimension( 150, 20 ) );
		
		portLabel = new JLabel( "Port: " );
		portLabel.setPreferredSize( new Dimension( 55, 20 ) );
		
		// A missing field makes `getPort` return 0, so the port defaults to "7001"; a port typed
		// earlier is reused on a repeated call.
		portField = new IntegerTextField( 
				getPort() > 0 ? String.valueOf( getPort() ) : "7001" );
		portField.setPreferredSize( new Dimension( 50, 20 ) );
		
		secureField = new JCheckBox( "Secure Port?" );
		secureField.setPreferredSize( new Dimension( 90, 20 ) );
		
		hostPortPanel.add( hostNameLabel );
		hostPortPanel.add( hostNameField );
		hostPortPanel.add( portLabel );
		hostPortPanel.add( portField );
		hostPortPanel.add( secureField );
		
		userPasswordPanel = new JPanel( new FlowLayout() );
		
		userNameLabel = new JLabel( "Username: " );
		userNameLabel.setPreferredSize( new Dimension( 55, 20 ) );
		
		// With no earlier username, the operating-system account name from the "user.name"
		// property is offered.
		userNameField = new JTextField( 
				getUserName().length() > 0 ? getUserName() : 
					System.getProperty( "user.name" ) );
		userNameField.setPreferredSize( new Dimension( 150, 20 ) );
		
		passwordLabel = new JLabel( "Password: " );
		passwordLabel.setPreferredSize( new Dimension( 55, 20 ) );
		
		passwordField = new JPasswordField();
		passwordField.setPreferredSize( new Dimension( 150, 20 ) );
		
		userPasswordPanel.add( userNameLabel );
		userPasswordPanel.add( userNameField );
		userPasswordPanel.add( passwordLabel );
		userPasswordPanel.add( passwordField );
		
		buttonPanel = new JPanel( new FlowLayout() );
		
		loginButton = new JButton( "Login" );
		// Login is handled by this dialog's own `actionPerformed`, which only closes the window
		// and leaves the entered values readable.
		loginButton.addActionListener( this );
		
		cancelButton = new JButton( "Cancel" );
		cancelButton.addActionListener( 
				new ActionListener() {
					@Override
					public void actionPerformed( ActionEvent e ) {
						// Cancel terminates the whole program, so a caller of `showLoginWindow`
						// only regains control after Login.
						logger.message( "DEBUG", "Shutting down..." );
						
						setVisible( false );
						dispose();
						// normally we don't want to do this, however
						// since the login dialog is used exclusively
						// as a login dialog, this is acceptable.
						System.exit( 0 );
					}
		} );
		
		buttonPanel.add( loginButton );
		buttonPanel.add( cancelButton );
		
		mainPanel = new JPanel( new BorderLayout() );
		mainPanel.setBorder( 
				BorderFactory.createEmptyBorder( 5, 5, 5, 5 ) );
		mainPanel.add( hostPortPanel, BorderLayout.PAGE_START );
		mainPanel.add( userPasswordPanel, BorderLayout.CENTER );
		mainPanel.add( buttonPanel, BorderLayout.PAGE_END );
		mainPanel.setOpaque( true );
	}
	
	/*
	 * The Login event handler.
	 * 
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	@Override
	public void actionPerformed( ActionEvent e ) {
		// Hiding the modal dialog releases the blocked `setVisible(true)` call. The Swing fields
		// keep their text after `dispose`, so the getters still return what was entered.
		logger.message( "DEBUG", "Closing login window..." );
		
		setVisible( false );
		dispose();
	}
	
	
	/**
	 * Shows the login dialog centered on the screen.
	 */
	public void showLoginWindow() {
		createLoginWindow();
		
		add( mainPanel, BorderLayout.CENTER );
		setContentPane( mainPanel );
		setPreferredSize( new Dimension( 465, 140 ) );
		setMinimumSize( new Dimension( 465, 140 ) );

        try {
            BufferedImage mksIcon = ImageIO.read(
                    this.getClass().getResource("icon16x16_SI.gif"));
            this.setIconImage(mksIcon);
        } catch( IOException e ) {
        	logger.message( "ERROR", 2, e.getMessage() );
        	e.printStackTrace();
        }
		
		// Centring uses the preferred size set above, not the packed size. For example, a
		// 1920x1080 screen and 465x140 gives a location of (960-232, 540-70) = (728, 470).
		Centralizer.centralize( this );
		pack();
		// Blocks here until the dialog is hidden.
		setVisible( true );
	}
	
	public String getHostName() {
		if( hostNameField != null && hostNameField.getText() != null ) 
			return hostNameField.getText();
		
		return "";
	}
	
	public int getPort() {
		// The text is parsed on every call rather than stored, so the value reflects the field at
		// the moment of the call.
		if( portField != null && portField.getText() != null )
			return Integer.parseInt( portField.getText() );
		
		return 0;
	}
	
	public boolean getSecureConnection() {
		return secureField.isSelected();
	}
	
	public String getUserName() {
		if( userNameField != null && userNameField.getText() != null )
			return userNameField.getText();
		
		return "";
	}
	
	public String getPassword() {
		if( passwordField != null 
				&& passwordField.getPassword() != null )
			return String.valueOf( passwordField.getPassword() );
		
		return "";
	}

}
