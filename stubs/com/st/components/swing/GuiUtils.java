/* Stand-in for the host program that loads the LPBAM plug-in (see README.md): plain, only what the plug-in calls. */
package com.st.components.swing;

import java.awt.Component;
import java.awt.Image;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

public class GuiUtils {

	/** A real option dialog; returns the option chosen. */
	public static int showOptionDialog(Component parent, Object message, String title, int optionType, int messageType, Image icon) {
		return JOptionPane.showOptionDialog(parent, message, title, optionType, messageType,
				icon == null ? null : new ImageIcon(icon), null, null);
	}
}
