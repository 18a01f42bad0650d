package com.oblevan.services.utilities.csv;

import java.awt.event.KeyEvent;

import javax.swing.JTextField;

/*
 * The IntegerTextField is simply a JTextField which limits
 * input to digits only.  Any non-digit characters are ignored.
 * The exceptions to this are the keys that are needed for
 * basic text navigation.
 */

public class IntegerTextField extends JTextField {
	private static final long serialVersionUID = 796574539923L;
	
	public static final String VALID_NUMBER_CHARS = "0123456789";
	/**
	 * Events with these key codes skip the digit filter entirely, so navigation, deletion and V
	 * for pasting still get through.
	 */
	public static final int[] VALID_KEY_CODES = { KeyEvent.VK_BACK_SPACE, 
		KeyEvent.VK_SHIFT, KeyEvent.VK_CONTROL, KeyEvent.VK_END, 
		KeyEvent.VK_HOME, KeyEvent.VK_LEFT, KeyEvent.VK_RIGHT,
		KeyEvent.VK_V, KeyEvent.VK_DELETE };
	
	public IntegerTextField( String text ) { super( text ); }
	
	private boolean isValidKeyStroke( int keyStroke ) {
		for( int i=0; i < VALID_KEY_CODES.length; i++ )
			if( keyStroke == VALID_KEY_CODES[i] )
				return true;
		
		return false;
	}
	
	/*
	 * Filter the key strokes allowed.
	 * 
	 * @see javax.swing.JTextField#processKeyEvent(java.awt.event.KeyEvent)
	 */
	@Override
	public void processKeyEvent( KeyEvent ev ) {
		// keystrokes that are valid regardless of anything else.
		if( !isValidKeyStroke( ev.getKeyCode() ) 
				&& ( getSelectedText() == null || ev.getID() == KeyEvent.KEY_TYPED ) ) {
			
			// While text is selected, only typed characters are filtered, so shortcuts such as
			// copy still work and a typed digit replaces the selection.
			char c = ev.getKeyChar();
			if( VALID_NUMBER_CHARS.indexOf( c ) < 0 ) {
				ev.consume();
				return;
			}
			
			// conditional key strokes
			if( c == '0' && getDocument().getLength() == 0 ) {
				// A leading zero is refused while the field is empty.
				ev.consume();
				return;
			}
			
			// A single existing character that is '0' or not a digit, for example from a paste, is
			// cleared before the new digit goes in.
			if ( getDocument().getLength() == 1 ) {
				// beginning with 0 isn't permitted
				if( getText().indexOf( '0' ) == 0 ) {
					setText( "" );
				} else {
					try {
						
						// verify that the first char is an integer.
						Integer.parseInt( getText() );
					} catch( NumberFormatException nfe ) {
						// Not a valid integer.
						setText( "" );
					}
				}
			}
				
		}
		
		super.processKeyEvent( ev );
	}
}
