/* Stand-in for the host program that loads the LPBAM plug-in (see README.md): plain, only what the plug-in calls. */
package com.st.microxplorer.customgui;

import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/** The host's icons; here blank placeholder images. */
public enum IconsList {
	Expand, STCube, SelectedListItem, ListItem, ErrorSmall;

	public Icon getIcon(int w, int h) {
		return new ImageIcon(new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB));
	}

	public BufferedImage getImage() {
		return new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
	}
}
