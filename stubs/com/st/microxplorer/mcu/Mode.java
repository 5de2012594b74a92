/* Stand-in for the host program that loads the LPBAM plug-in (see README.md): plain, only what the plug-in calls. */
package com.st.microxplorer.mcu;

import java.util.ArrayList;
import java.util.List;

/** A mode of an IP; for an LPBAM IP, a function of the toolbox. The peripheral tree switches it on and off. */
public class Mode {

	private final String name, userName, ipInstance;
	private final boolean fullDuplex;
	private final List<String> attributeWarnings = new ArrayList<>();
	private boolean enabled = true;

	public Mode(String ipInstance, String name, String userName, boolean fullDuplex) {
		this.ipInstance = ipInstance;
		this.name = name;
		this.userName = userName;
		this.fullDuplex = fullDuplex;
	}

	public String getName() {
		return name;
	}

	public String getUserName() {
		return userName;
	}

	public String getIPInstance() {
		return ipInstance;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/** Why the mode is disabled, or no line while it is enabled. */
	public List<String> getDiagnostic() {
		List<String> lines = new ArrayList<>();
		if (!enabled) {
			lines.add(userName + " of " + ipInstance + " is switched off in the peripheral tree");
		}
		return lines;
	}

	/** A full-duplex mode needs a coupled queue to receive. */
	public boolean isFullDuplex() {
		return fullDuplex;
	}

	public List<String> getAttributeWarnings() {
		return attributeWarnings;
	}
}
