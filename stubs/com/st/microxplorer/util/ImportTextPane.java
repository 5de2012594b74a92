/* Stand-in for the host program that loads the LPBAM plug-in (see README.md): plain, only what the plug-in calls. */
package com.st.microxplorer.util;

import java.awt.Frame;

import javax.swing.JTextPane;
import javax.swing.text.BadLocationException;

/** A read-only text pane that messages are appended to, one line each. */
public class ImportTextPane extends JTextPane {

	public ImportTextPane(Frame owner, boolean triggerEvent) {
		setEditable(false);
	}

	public void printMessage(String msg) {
		try {
			getDocument().insertString(getDocument().getLength(), msg + "\n", null);
		} catch (BadLocationException e) {
			throw new IllegalStateException(e);
		}
	}
}
