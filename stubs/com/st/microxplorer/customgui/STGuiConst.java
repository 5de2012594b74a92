/* Stand-in for the host program that loads the LPBAM plug-in (see README.md): plain, only what the plug-in calls. */
package com.st.microxplorer.customgui;

import java.awt.Dimension;

public class STGuiConst {
	public static final Dimension DIMENSION_MENUBAR = new Dimension(70, 22);
}
