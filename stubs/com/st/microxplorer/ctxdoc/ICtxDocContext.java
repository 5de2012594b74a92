/* Stand-in for the host program that loads the LPBAM plug-in (see README.md): plain, only what the plug-in calls. */
package com.st.microxplorer.ctxdoc;

import com.st.microxplorer.db.TechDoc;

import java.util.SortedMap;

import javax.swing.JComponent;

/** What a component's contextual documentation is computed from. */
public interface ICtxDocContext {

	String getCtxTitle(JComponent c);

	String getCtxShortDesc(JComponent c);

	String getCtxExtDesc(JComponent c);

	String getCtxObjectName(JComponent c);

	String getCtxMcuName(JComponent c);

	String getCtxMcuFamily(JComponent c);

	Boolean doesMcuHasIp(JComponent c, String ip);

	String getCtxDiagnostic(JComponent c);

	SortedMap<String, TechDoc> getCtxDoc(JComponent c);
}
