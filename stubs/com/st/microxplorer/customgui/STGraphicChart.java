/* Stand-in for the host program that loads the LPBAM plug-in (see README.md): plain, only what the plug-in calls. */
package com.st.microxplorer.customgui;

import java.awt.Color;

public enum STGraphicChart {
	VeryLightGray(new Color(235, 235, 235)),
	White(Color.WHITE),
	LightGray(new Color(200, 200, 200)),
	Fuschia85percent(new Color(255, 170, 220));

	private final Color color;

	STGraphicChart(Color color) {
		this.color = color;
	}

	/** The same instance on each call. */
	public Color getColor() {
		return color;
	}

	public static Color getDarkGreyBackgroundColor() {
		return Color.DARK_GRAY;
	}

	public static Color getWhiteFontColor() {
		return Color.WHITE;
	}
}
