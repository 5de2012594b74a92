/* Stand-in for the host program that loads the LPBAM plug-in (see README.md): plain, only what the plug-in calls. */
package com.st.microxplorer.mcu.lpbam;

/** The project's configuration: its active one is the active LPBAM application. */
public class ProjectConfigurator {

	private final LPBAMService lpbam;

	public ProjectConfigurator(LPBAMService lpbam) {
		this.lpbam = lpbam;
	}

	/** "" when there is none. */
	public String getActiveConfig() {
		return lpbam.getActiveConfigName();
	}
}
