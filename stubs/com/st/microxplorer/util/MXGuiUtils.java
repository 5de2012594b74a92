/* Stand-in for the host program that loads the LPBAM plug-in (see README.md): plain, only what the plug-in calls. */
package com.st.microxplorer.util;

import java.awt.Image;
import java.awt.image.BufferedImage;

public class MXGuiUtils {

	private static final Image APPLICATION_ICON = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);

	public static Image getApplicationIcon() {
		return APPLICATION_ICON;
	}
}
