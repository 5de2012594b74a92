/* Stand-in for the host program that loads the LPBAM plug-in (see README.md): plain, only what the plug-in calls. */
package com.st.microxplorer.plugin;

import javax.swing.JMenu;

public interface IPluginMenuBar {

	/** Puts a plug-in's menu in the host's menu bar at the given position. */
	void addCustomMenu(JMenu menu, int position);
}
