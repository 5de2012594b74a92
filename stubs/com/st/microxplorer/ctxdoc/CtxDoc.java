/* Stand-in for the host program that loads the LPBAM plug-in (see README.md): plain, only what the plug-in calls. */
package com.st.microxplorer.ctxdoc;

import com.st.microxplorer.db.TechDoc;

import java.util.Map;

import javax.swing.JComponent;

/** The contextual documentation of a component, computed by its context when it is shown. */
public class CtxDoc {

	private final ICtxDocContext context;

	public CtxDoc(ICtxDocContext context) {
		this.context = context;
	}

	/** The tool tip's html: title, MCU name and family, the documents by type, the diagnostic. */
	public String getText(JComponent c) {
		String title = context.getCtxTitle(c);
		StringBuilder html = new StringBuilder("<html><b>").append(title).append("</b>");
		if (context.getCtxShortDesc(c) != null) {
			html.append("<br>").append(context.getCtxShortDesc(c));
		}
		html.append("<br>MCU: ").append(context.getCtxMcuName(c)).append(" (").append(context.getCtxMcuFamily(c)).append(")");
		if (context.doesMcuHasIp(c, title)) {
			for (Map.Entry<String, TechDoc> doc : context.getCtxDoc(c).entrySet()) {
				html.append("<br>").append(doc.getKey()).append(": ").append(doc.getValue().getTitle());
			}
		}
		String diagnostic = context.getCtxDiagnostic(c);
		if (diagnostic != null && !diagnostic.isEmpty()) {
			html.append("<br>").append(diagnostic);
		}
		return html.append("</html>").toString();
	}
}
