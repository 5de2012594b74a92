/* Stand-in for the host program that loads the LPBAM plug-in (see README.md): plain, only what the plug-in calls. */
package com.st.microxplorer.maingui;

import com.st.microxplorer.mcu.lpbam.ILPBAMService;
import com.st.microxplorer.mxsystem.MxSystem;
import com.st.microxplorer.plugin.PluginView;
import com.st.microxplorer.plugins.lpbam.MulticonfigView;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

/**
 * The start: the host's window with its menu bar, the LPBAM plug-in's view and the output tab pane.
 * It loads the plug-in as the host does, opens a project with one LPBAM application and sends the
 * host's events. The argument "ide" starts it in IDE mode.
 */
public class MicroXplorer {

	static final String TITLE = "LPBAM plug-in (host stand-in)";

	private static MicroXplorer mainFrame;

	private final JFrame frame = new JFrame(TITLE);
	private final JMenuBar menuBar = new JMenuBar();
	private final MainPanel mainPanel = new MainPanel(frame);
	private final PluginView plugin = new MulticonfigView();
	private Component pluginUI;

	private MicroXplorer() {
		mainFrame = this;
		JMenu project = new JMenu("Project");
		project.add(item("Close Project", () -> {
			MxSystem.getMxSystem().firePropertyChange("EventMxSystemCloseProject", null, "close");
			MxSystem.getMxSystem().closeProject();
			pluginUI.setVisible(false);
		}));
		project.add(item("New Project", () -> {
			MxSystem.getMxSystem().firePropertyChange("EventMxSystemStartNewProject", null, "new");
			openProject();
		}));
		project.add(item("Generate Code", () -> {
			if (MxSystem.getMxSystem().getLPBAMProjectConfigurator() != null) {
				ILPBAMService lpbam = MxSystem.getMxMcu().getLPBAMService();
				lpbam.runPostCheck();
				lpbam.getPostCheckResult();
				MxSystem.getMxSystem().firePropertyChange("End_Generate_Project", null, "generated");
			}
		}));
		menuBar.add(project);
		frame.setJMenuBar(menuBar);

		plugin.setParentPanel(mainPanel);
		pluginUI = plugin.getUI();
		mainPanel.add(pluginUI, BorderLayout.CENTER);
		plugin.addToMenuBar((menu, position) -> menuBar.add(menu, position));
		plugin.addToOutputTab(mainPanel.getOutputTab());
		MxSystem.getMxSystem().addPropertyChangeListener(evt -> {
			if (evt.getPropertyName().equals("EventGuiShowOutputTab")) {
				mainPanel.showOutputTab(true);
			}
		});
		frame.setContentPane(mainPanel);
		frame.setSize(1200, 800);
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		frame.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				MxSystem.getMxSystem().firePropertyChange("EventGuiFrameResized", null, frame.getSize());
			}
		});
		frame.addWindowStateListener(e -> MxSystem.getMxSystem().firePropertyChange("EventGuiFrameStateChange",
				e.getOldState(), e.getNewState()));
		openProject();
		plugin.activatePlugin();
	}

	private static JMenuItem item(String text, Runnable action) {
		JMenuItem item = new JMenuItem(text);
		item.addActionListener(e -> action.run());
		return item;
	}

	/** Opens a project with one LPBAM application, as the host does when a project is loaded. */
	private void openProject() {
		MxSystem.getMxSystem().openProject("LpbamAp1");
		mainPanel.resetModified();
		pluginUI.setVisible(true);
		plugin.addToOutputTab(mainPanel.getOutputTab());
		MxSystem.getMxSystem().firePropertyChange("EventMxSystemChangeProject", null, "open");
	}

	/** Builds the host's window with the plug-in loaded and a project open; call on the event thread. */
	public static MicroXplorer start(boolean ideMode) {
		MainPanel.setIdeMode(ideMode);
		MxSystem.create();
		return new MicroXplorer();
	}

	public static void main(String[] args) {
		SwingUtilities.invokeLater(() -> start(args.length > 0 && args[0].equals("ide")).frame.setVisible(true));
	}

	public static MicroXplorer getIMainFrame() {
		return mainFrame;
	}

	public static JFrame getMainFrame() {
		return mainFrame.frame;
	}

	public MainPanel getMainPanel() {
		return mainPanel;
	}

	public PluginView getPlugin() {
		return plugin;
	}
}
