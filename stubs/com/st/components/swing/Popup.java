/* Stand-in for the host program that loads the LPBAM plug-in (see README.md): plain, only what the plug-in calls. */
package com.st.components.swing;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.Timer;

/** A small text box shown over its parent at a point, hidden again after a delay. */
public class Popup extends JLabel {

	private final Timer hideTimer;
	private Rectangle shownAt = new Rectangle();

	public Popup(int delayMs, Font font, Color background, Color foreground, Color border, int borderWidth) {
		setFont(font);
		setOpaque(true);
		setBackground(background);
		setForeground(foreground);
		setBorder(BorderFactory.createLineBorder(border, borderWidth));
		hideTimer = new Timer(delayMs, e -> hidePopup());
		hideTimer.setRepeats(false);
	}

	/** Shows the html text at (x, y), kept inside the visible area. */
	public void showPopup(String html, int x, int y, Dimension visibleArea) {
		setText(html);
		Dimension size = getPreferredSize();
		int px = Math.max(0, Math.min(x + 10, visibleArea.width - size.width));
		int py = Math.max(0, Math.min(y + 10, visibleArea.height - size.height));
		shownAt = new Rectangle(px, py, size.width, size.height);
		setBounds(shownAt);
		setVisible(true);
		hideTimer.restart();
	}

	/** Stays where it was shown, whatever the parent's layout asks. */
	@Override
	public void setBounds(int x, int y, int width, int height) {
		super.setBounds(shownAt.x, shownAt.y, shownAt.width, shownAt.height);
	}

	public void hidePopup() {
		setVisible(false);
	}
}
