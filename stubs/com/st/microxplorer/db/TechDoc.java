/* Stand-in for the host program that loads the LPBAM plug-in (see README.md): plain, only what the plug-in calls. */
package com.st.microxplorer.db;

/** A technical document of the MCU: its type (datasheet, reference manual...) and title. */
public class TechDoc {

	private final String type;
	private final String title;

	public TechDoc(String type, String title) {
		this.type = type;
		this.title = title;
	}

	public String getType() {
		return type;
	}

	public String getTitle() {
		return title;
	}
}
