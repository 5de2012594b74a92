package com.st.microxplorer.plugins.lpbam;

import com.st.microxplorer.maingui.MicroXplorer;
import com.st.microxplorer.mcu.lpbam.LPBAMService;
import com.st.microxplorer.mxsystem.MxSystem;
import com.st.microxplorer.peripheralpanel.PeripheralTree;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JToggleButton;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import org.jdesktop.swingx.JXTaskPane;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

/** Starts the host stand-in the way the README does, and drives the plug-in's real components. */
abstract class HostTestSupport {

	protected MicroXplorer host;

	protected boolean ideMode() {
		return false;
	}

	@BeforeEach
	void startHost() throws Exception {
		onEdt(() -> {
			host = MicroXplorer.start(ideMode());
			MicroXplorer.getMainFrame().setVisible(true);
		});
		drain();
	}

	@AfterEach
	void closeWindows() throws Exception {
		onEdt(() -> {
			for (Window w : Window.getWindows()) {
				w.dispose();
			}
		});
	}

	static void onEdt(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	static <T> T onEdt(Callable<T> c) throws Exception {
		AtomicReference<T> result = new AtomicReference<>();
		SwingUtilities.invokeAndWait(() -> {
			try {
				result.set(c.call());
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		return result.get();
	}

	/** Lets the work that the plug-in defers with invokeLater run. */
	static void drain() throws Exception {
		for (int i = 0; i < 8; i++) {
			SwingUtilities.invokeAndWait(() -> {
			});
		}
	}

	static void later(Runnable r) {
		SwingUtilities.invokeLater(r);
	}

	/** The showing menu item of that text, in a popup or a menu. */
	static JMenuItem shownItem(String text) {
		for (Window w : Window.getWindows()) {
			for (JMenuItem i : all(w, JMenuItem.class)) {
				if (i.isShowing() && i.getText().equals(text)) {
					return i;
				}
			}
		}
		return null;
	}

	/** The field of the tree's in-place editor. */
	JTextField treeEditor() {
		return all(tree(), JTextField.class).get(0);
	}

	/** Types the text in a field: the key presses and releases its listeners see. */
	static void type(JTextField field, String text) {
		field.setText(text);
		field.dispatchEvent(new KeyEvent(field, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_A, 'a'));
		field.dispatchEvent(new KeyEvent(field, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_A, 'a'));
	}

	static void pressEnter(JTextField field) {
		field.dispatchEvent(new KeyEvent(field, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, '\n'));
	}

	/** The field gains the focus, then loses it. */
	static void focusInAndOut(JTextField field, boolean in) {
		for (FocusListener l : field.getFocusListeners()) {
			if (in) {
				l.focusGained(new FocusEvent(field, FocusEvent.FOCUS_GAINED));
			} else {
				l.focusLost(new FocusEvent(field, FocusEvent.FOCUS_LOST));
			}
		}
	}

	/** Right-click on the row, Rename in the popup, type the name and press Enter. */
	void renameInTree(String row, String name) throws Exception {
		clickTreeRow(row, MouseEvent.BUTTON3);
		onEdt(() -> shownItem("Rename").doClick());
		onEdt(() -> {
			type(treeEditor(), name);
			pressEnter(treeEditor());
		});
		drain();
	}

	static LPBAMService lpbam() {
		return MxSystem.getMxMcu().getLPBAMService();
	}

	static <T> List<T> all(Container root, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Component c : root instanceof JMenu ? ((JMenu) root).getMenuComponents() : root.getComponents()) {
			if (type.isInstance(c)) {
				found.add(type.cast(c));
			}
			if (c instanceof Container) {
				found.addAll(all((Container) c, type));
			}
		}
		return found;
	}

	<T> T find(Class<T> type) {
		return all(MicroXplorer.getMainFrame().getContentPane(), type).get(0);
	}

	/** The component of that type and name (null for no name) inside the plug-in's panel. */
	<T> T named(Class<? extends Container> panel, Class<T> type, String name) throws Exception {
		return onEdt(() -> {
			for (T c : all(find(panel), type)) {
				if (java.util.Objects.equals(name, ((Component) c).getName())) {
					return c;
				}
			}
			return null;
		});
	}

	JTree tree() {
		for (JTree t : all(MicroXplorer.getMainFrame().getContentPane(), JTree.class)) {
			if (!(t instanceof PeripheralTree)) {
				return t;
			}
		}
		return null;
	}

	JMenu lpbamMenu() {
		return MicroXplorer.getMainFrame().getJMenuBar().getMenu(1);
	}

	/** The item of the LPBAM menu's submenu ("Select an Application" or "Delete an Application"). */
	JMenuItem menuItem(String submenu, String item) {
		for (JMenuItem sub : all(lpbamMenu(), JMenuItem.class)) {
			if (sub.getText().equals(submenu)) {
				for (JMenuItem i : all((JMenu) sub, JMenuItem.class)) {
					if (i.getText().equals(item)) {
						return i;
					}
				}
			}
		}
		return null;
	}

	void expandTree() throws Exception {
		onEdt(() -> {
			for (int row = 0; row < tree().getRowCount(); row++) {
				tree().expandRow(row);
			}
		});
	}

	/** The tree's rows as its renderer shows them. */
	List<String> treeRows() throws Exception {
		return onEdt(() -> {
			JTree t = tree();
			List<String> rows = new ArrayList<>();
			for (int i = 0; i < t.getRowCount(); i++) {
				rows.add(((JLabel) t.getCellRenderer().getTreeCellRendererComponent(t,
						t.getPathForRow(i).getLastPathComponent(), false, false, false, i, false)).getText());
			}
			return rows;
		});
	}

	/** A press and a release of the button on the tree row that shows the label. */
	void clickTreeRow(String label, int button) throws Exception {
		int row = treeRows().indexOf(label);
		onEdt(() -> {
			JTree t = tree();
			Rectangle r = t.getRowBounds(row);
			TreePath path = t.getPathForRow(row);
			if (path == null) {
				throw new IllegalStateException("no row " + label);
			}
			mouse(t, MouseEvent.MOUSE_PRESSED, r.x + 5, r.y + r.height / 2, button);
			mouse(t, MouseEvent.MOUSE_RELEASED, r.x + 5, r.y + r.height / 2, button);
		});
		drain();
	}

	static void mouse(Component c, int id, int x, int y, int button) {
		int mask = button == MouseEvent.BUTTON1 ? MouseEvent.BUTTON1_DOWN_MASK : MouseEvent.BUTTON3_DOWN_MASK;
		c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), id == MouseEvent.MOUSE_RELEASED ? 0 : mask,
				x, y, 1, button == MouseEvent.BUTTON3, button));
	}

	String header() throws Exception {
		return onEdt(() -> ((JLabel) find(RightPanel.class).getComponent(0)).getText());
	}

	List<String> queueBar() throws Exception {
		return onEdt(() -> {
			List<String> names = new ArrayList<>();
			for (JToggleButton b : all(find(LPBAMQueuesSelection.class), JToggleButton.class)) {
				names.add(b.getText());
			}
			return names;
		});
	}

	AbstractButton queueBarButton(String text) {
		for (AbstractButton b : all(find(LPBAMQueuesSelection.class), AbstractButton.class)) {
			if (b.getText().equals(text)) {
				return b;
			}
		}
		return null;
	}

	/** The toolbox's "+" of the mode. */
	LPBAMConfigurationSettings.FunctionButton toolboxButton(String modeName) {
		for (LPBAMConfigurationSettings.FunctionButton b : all(find(LPBAMConfigurationSettings.class),
				LPBAMConfigurationSettings.FunctionButton.class)) {
			if (b.getMode().getName().equals(modeName)) {
				return b;
			}
		}
		return null;
	}

	JXTaskPane toolbox() {
		for (JXTaskPane pane : all(find(LPBAMConfigurationSettings.class), JXTaskPane.class)) {
			if ("LPBAM function Toolbox".equals(pane.getTitle())) {
				return pane;
			}
		}
		return null;
	}

	void addFunction(String modeName) throws Exception {
		onEdt(() -> toolboxButton(modeName).doClick());
		drain();
	}

	/** What the synoptic's text label shows. */
	String synopticText() throws Exception {
		return onEdt(() -> all(find(LPBAMQueueSynoptic.class), JLabel.class).get(0).getText());
	}

	/**
	 * Waits for a modal dialog to show and presses its button, or closes its window when the text is
	 * null; returns the dialog's message.
	 */
	static String answerDialog(String buttonText) throws Exception {
		for (int i = 0; i < 100; i++) {
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing() && ((JDialog) w).isModal()) {
					AtomicReference<String> message = new AtomicReference<>("");
					SwingUtilities.invokeAndWait(() -> {
						for (JLabel l : all(w, JLabel.class)) {
							message.set(message.get() + l.getText());
						}
						if (buttonText == null) {
							w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING));
						}
						for (AbstractButton b : all(w, AbstractButton.class)) {
							if (b.getText().equals(buttonText)) {
								b.doClick();
							}
						}
					});
					drain();
					return message.get();
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no dialog showed");
	}
}
