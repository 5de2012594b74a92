/* Stand-in for the host program that loads the LPBAM plug-in (see README.md): plain, only what the plug-in calls. */
package com.st.microxplorer.maingui;

import com.st.microxplorer.plugin.IPluginColorsManager;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/** The host's main panel: the plug-in's view above the output tab pane, and the project's modified flag. */
public class MainPanel extends JPanel {

	private static boolean ideMode;

	private final JFrame frame;
	private final JTabbedPane outputTab = new JTabbedPane();
	private final IPluginColorsManager colorsManager = new IPluginColorsManager() {
	};
	private boolean modified;
	private boolean lpbamRibbonBarSelected = true;

	public MainPanel(JFrame frame) {
		super(new BorderLayout());
		this.frame = frame;
		outputTab.setPreferredSize(new Dimension(800, 150));
		add(outputTab, BorderLayout.SOUTH);
	}

	public static boolean isIdeMode() {
		return ideMode;
	}

	public static void setIdeMode(boolean ide) {
		ideMode = ide;
	}

	public JFrame getFrame() {
		return frame;
	}

	public JTabbedPane getOutputTab() {
		return outputTab;
	}

	public IPluginColorsManager getColorsManager() {
		return colorsManager;
	}

	public void showOutputTab(boolean show) {
		outputTab.setVisible(show);
		revalidate();
	}

	public boolean isLPBAMRibbonBarSelected() {
		return lpbamRibbonBarSelected;
	}

	public void goBackLPBAM() {
		lpbamRibbonBarSelected = true;
	}

	public void setModified() {
		modified = true;
		frame.setTitle(MicroXplorer.TITLE + " *");
	}

	public void resetModified() {
		modified = false;
		frame.setTitle(MicroXplorer.TITLE);
	}

	public boolean isModified() {
		return modified;
	}

	public McuSelectorResult getMcuSelectorResult() {
		return new McuSelectorResult();
	}
}
