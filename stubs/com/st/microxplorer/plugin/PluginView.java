/* Stand-in for the host program that loads the LPBAM plug-in (see README.md): plain, only what the plug-in calls. */
package com.st.microxplorer.plugin;

import com.st.microxplorer.maingui.MainPanel;

import java.awt.Component;
import java.io.PrintWriter;

import javax.swing.JTabbedPane;

/** What the host asks of a plug-in's view. */
public abstract class PluginView {

	/** The host's main panel, set by the host before it calls getUI(). */
	protected MainPanel parentPanel;

	private boolean pluginError;

	public void setParentPanel(MainPanel panel) {
		parentPanel = panel;
	}

	public void setPluginError(boolean error) {
		pluginError = error;
	}

	public boolean isPluginError() {
		return pluginError;
	}

	public abstract void addToToolBar(IPluginToolBar toolBar);

	public abstract void addToMenuBar(IPluginMenuBar menuBar);

	public abstract void addToOutputTab(JTabbedPane outputTab);

	public abstract void addToRibbonBar(IPluginRibbonBar ribbon);

	public abstract void UpdateRibbonBar(String newCurrentRibbonLocation, String newMcuButtonLbl, String newProjectButtonLbl, String newConfigurationButtonLbl);

	public abstract String getPathName();

	public abstract String getName();

	public abstract Component getUI();

	public abstract void activatePlugin();

	public abstract boolean isVisible();

	public abstract boolean generateTextReport(PrintWriter out);

	public abstract void saveConfig(String path);

	public abstract void loadConfig(String path);

	public abstract void resize();

	public abstract void skipToError(String error);
}
