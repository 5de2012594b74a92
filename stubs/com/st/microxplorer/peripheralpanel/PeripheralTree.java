/* Stand-in for the host program that loads the LPBAM plug-in (see README.md): plain, only what the plug-in calls. */
package com.st.microxplorer.peripheralpanel;

import com.st.microxplorer.mcu.IP;
import com.st.microxplorer.mcu.Mode;
import com.st.microxplorer.mcu.lpbam.LPBAMService;
import com.st.microxplorer.mxsystem.MxSystem;
import com.st.microxplorer.plugin.IPluginColorsManager;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/** The LPBAM IPs and their modes; a click on a mode switches it on or off. */
public class PeripheralTree extends JTree {

	private final MouseAdapter modeSwitch = new MouseAdapter() {
		@Override
		public void mouseClicked(MouseEvent e) {
			TreePath path = getPathForLocation(e.getX(), e.getY());
			if (path != null && ((DefaultMutableTreeNode) path.getLastPathComponent()).getUserObject() instanceof Mode) {
				Mode mode = (Mode) ((DefaultMutableTreeNode) path.getLastPathComponent()).getUserObject();
				mode.setEnabled(!mode.isEnabled());
				repaint();
				MxSystem.getMxSystem().fireMcuEvent("EventMcuChangeMode", null, mode);
			}
		}
	};

	public PeripheralTree(LPBAMService lpbam, IPluginColorsManager colors) {
		updateIPContext(lpbam);
		setRootVisible(false);
		setCellRenderer(new DefaultTreeCellRenderer() {
			@Override
			public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded,
					boolean leaf, int row, boolean hasFocus) {
				Object item = ((DefaultMutableTreeNode) value).getUserObject();
				String text = item instanceof Mode
						? (((Mode) item).isEnabled() ? "[x] " : "[ ] ") + ((Mode) item).getUserName()
						: String.valueOf(item);
				return super.getTreeCellRendererComponent(tree, text, sel, expanded, leaf, row, hasFocus);
			}
		});
		addMouseListener(modeSwitch);
	}

	public void updateModes() {
		repaint();
	}

	public void expandAll() {
		for (int row = 0; row < getRowCount(); row++) {
			expandRow(row);
		}
	}

	public void adjustTreeSize() {
		setPreferredSize(null);
		revalidate();
	}

	/** Rebuilds the tree from the service's LPBAM IPs. */
	public void updateIPContext(LPBAMService lpbam) {
		DefaultMutableTreeNode root = new DefaultMutableTreeNode("LPBAM");
		for (IP ip : lpbam.getLPBAMIPs()) {
			DefaultMutableTreeNode ipNode = new DefaultMutableTreeNode(ip.getInstanceName());
			for (Mode mode : ip.getModes()) {
				ipNode.add(new DefaultMutableTreeNode(mode));
			}
			root.add(ipNode);
		}
		setModel(new DefaultTreeModel(root));
		expandAll();
	}

	public void cleanUp() {
		removeMouseListener(modeSwitch);
	}
}
