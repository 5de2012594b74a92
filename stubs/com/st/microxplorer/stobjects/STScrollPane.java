/* Stand-in for the host program that loads the LPBAM plug-in (see README.md): plain, only what the plug-in calls. */
package com.st.microxplorer.stobjects;

import java.awt.Component;

import javax.swing.JScrollPane;

public class STScrollPane extends JScrollPane {

	public STScrollPane(Component view) {
		super(view);
	}

	public STScrollPane(int vsbPolicy, int hsbPolicy) {
		super(vsbPolicy, hsbPolicy);
	}
}
