/* Stand-in for the host program that loads the LPBAM plug-in (see README.md): plain, only what the plug-in calls. */
package com.st.microxplorer.mcufinder.db;

import com.st.microxplorer.db.TechDoc;

import java.util.List;

public class McuInfo {

	private final List<TechDoc> docs;

	public McuInfo(List<TechDoc> docs) {
		this.docs = docs;
	}

	public List<TechDoc> getDocsList() {
		return docs;
	}
}
