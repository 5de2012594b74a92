/* Stand-in for the host program that loads the LPBAM plug-in (see README.md): plain, only what the plug-in calls. */
package com.st.microxplorer.mcu.lpbam;

import java.util.LinkedList;

/** The project's LPBAM applications, kept by the LPBAM service. */
public class LPBAMProjectConfigurator {

	private final LPBAMService lpbam;

	public LPBAMProjectConfigurator(LPBAMService lpbam) {
		this.lpbam = lpbam;
	}

	/** The application names in creation order. */
	public LinkedList<String> getLPBAMConfigurations() {
		return new LinkedList<>(lpbam.getLPBAMConfigNames());
	}

	/** "" when there is none. */
	public String getActiveConfig() {
		return lpbam.getActiveConfigName();
	}

	public boolean isExistingConfig(String name) {
		return lpbam.isExistingConfig(name);
	}

	public void deleteLPBAMConfiguration(String name) {
		lpbam.deleteConfig(name);
	}

	public boolean renameLPBAMConfiguration(String oldName, String newName) {
		return lpbam.renameConfig(oldName, newName);
	}

	public String getError() {
		return lpbam.getError();
	}
}
