package com.oblevan.services.utilities.csv;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Toolkit;

/*
 * Centralizer.java
 *
 * Basic utility method to centralize a window on the screen.
 */
public class Centralizer {

	/**
	 * Centralize the component on the screen.
	 * 
	 * @param c
	 *            the component.
	 */
	public static void centralize(Component c) {
		// Uses the preferred size, so it works before pack; e.g. a 1920x1080 screen and a 465x140
		// dialog give (728, 470).
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension compSize = c.getPreferredSize();
		c.setLocation((screenSize.width / 2) - (compSize.width / 2),
				(screenSize.height / 2) - (compSize.height / 2));
	}

}
