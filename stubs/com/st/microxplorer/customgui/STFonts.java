/* Stand-in for the host program that loads the LPBAM plug-in (see README.md): plain, only what the plug-in calls. */
package com.st.microxplorer.customgui;

import java.awt.Font;

public class STFonts {

	private static final Font SUBMENU = new Font(Font.SANS_SERIF, Font.PLAIN, 12);
	private static final Font MEDIUM_REGULAR = new Font(Font.SANS_SERIF, Font.PLAIN, 12);

	public static Font getFONT_SUBMENU() {
		return SUBMENU;
	}

	public static Font getFONT_MEDIUM_REGULAR() {
		return MEDIUM_REGULAR;
	}
}
