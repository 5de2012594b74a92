/* Stand-in for the host program that loads the LPBAM plug-in (see README.md): plain, only what the plug-in calls. */
package com.st.microxplorer.ctxdoc;

import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.JToolTip;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicToolTipUI;

/** Tool tips whose text is the contextual documentation of the component they belong to. */
public class PanelToolTipUI extends BasicToolTipUI {

	private static final String CTX_DOC = "CtxDoc";
	private static final PanelToolTipUI INSTANCE = new PanelToolTipUI();

	public static ComponentUI createUI(JComponent c) {
		return INSTANCE;
	}

	public static void setToolTip(JComponent c, CtxDoc doc) {
		UIManager.put("ToolTipUI", PanelToolTipUI.class.getName());
		UIManager.put(PanelToolTipUI.class.getName(), PanelToolTipUI.class);
		c.putClientProperty(CTX_DOC, doc);
		ToolTipManager.sharedInstance().registerComponent(c);
	}

	public static void clearToolTip(JComponent c) {
		c.putClientProperty(CTX_DOC, null);
	}

	@Override
	public Dimension getPreferredSize(JComponent c) {
		JToolTip tip = (JToolTip) c;
		JComponent owner = tip.getComponent();
		if (owner != null && owner.getClientProperty(CTX_DOC) instanceof CtxDoc) {
			String text = ((CtxDoc) owner.getClientProperty(CTX_DOC)).getText(owner);
			if (!text.equals(tip.getTipText())) {
				tip.setTipText(text);
			}
		}
		return super.getPreferredSize(c);
	}
}
