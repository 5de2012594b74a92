/* Stand-in for the host program that loads the LPBAM plug-in (see README.md): plain, only what the plug-in calls. */
package com.st.microxplorer.maingui;

import com.st.microxplorer.mcufinder.db.McuInfo;
import com.st.microxplorer.mxsystem.MxSystem;

/** The MCU chosen for the project: the stand-in's one MCU. */
public class McuSelectorResult {

	public McuInfo getInfoForSelectedMcu() {
		return new McuInfo(MxSystem.getMxMcu().getDocs());
	}
}
