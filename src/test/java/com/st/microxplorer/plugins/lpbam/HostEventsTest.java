/*
 * These tests cover how the plug-in reacts to the host. They check the output tab's post-check log
 * and its warnings checkbox, the context documentation on toolbox panes, and MCU mode and context
 * events. They also cover frame iconify and resize, the project menu's Close, New and Generate
 * items, and the wiki label. IdeModeTest starts the host in IDE mode instead, and checks the
 * output tab's close button and the dirty-state property events. Model changes made without an
 * event, such as switchOffStartConversion, show up only after an event, a menu action or a
 * checkbox click makes the plug-in recheck.
 */
package com.st.microxplorer.plugins.lpbam;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.st.microxplorer.ctxdoc.CtxDoc;
import com.st.microxplorer.maingui.MicroXplorer;
import com.st.microxplorer.mxsystem.MxSystem;

import java.awt.Desktop;
import java.awt.Frame;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JTabbedPane;
import javax.swing.JTextPane;

import org.jdesktop.swingx.JXTaskPane;
import org.junit.jupiter.api.Test;

/** Jobs 23 to 26: the output log, contextual documentation, the host's events and the wiki link. */
class HostEventsTest extends HostTestSupport {

	JTabbedPane outputTab() {
		return host.getMainPanel().getOutputTab();
	}

	String outputLog() throws Exception {
		// The log is the text of the first text pane inside the output tab.
		return onEdt(() -> all(outputTab(), JTextPane.class).get(0).getText());
	}

	void projectMenu(String item) throws Exception {
		onEdt(() -> {
			// Clicks every item of the menu bar's first menu that has this text, then drains the
			// deferred work.
			for (JMenuItem i : all(MicroXplorer.getMainFrame().getJMenuBar().getMenu(0), JMenuItem.class)) {
				if (i.getText().equals(item)) {
					i.doClick();
				}
			}
		});
		drain();
	}

	void switchOffStartConversion() {
		// Writes to the model directly and fires no event, so callers must trigger a refresh
		// themselves.
		MxSystem.getMxMcu().getIP("LPBAMADC4").getModes().get(0).setEnabled(false);
	}

	@Test
	void postCheckLinesWithAndWithoutAttributeWarnings() throws Exception {
		addFunction("ADC_Start");
		addFunction("LPTIM_PWM");
		switchOffStartConversion();
		onEdt(() -> host.getMainPanel().showOutputTab(false));
		JCheckBox warnings = onEdt(() -> all(outputTab(), JCheckBox.class).get(0));
		// The first click reruns the check with warnings hidden, and the second shows them. The
		// log's path leaves out the scenario, unlike the header.
		onEdt(() -> warnings.doClick());
		String log = outputLog();
		assertTrue(log.contains("1 error(s), 0 warning(s)"), log);
		assertTrue(log.contains("ERROR: LpbamAp1/Queue1/ADC4:ADC_Start_1: Start Conversion of LPBAMADC4 is switched off"), log);
		assertFalse(log.contains("WARNING"), log);
		assertTrue(onEdt(() -> outputTab().isVisible()));
		onEdt(() -> warnings.doClick());
		assertTrue(outputLog().contains("WARNING: LpbamAp1/Queue1/LPTIM1:LPTIM_PWM_1: LPTIM1 clock attribute is not privileged"));
	}

	@Test
	void toolboxToolTipsShowTheComputedContext() throws Exception {
		LPBAMConfigurationSettings settings = find(LPBAMConfigurationSettings.class);
		String adc = "", gpio = "";
		for (JXTaskPane pane : onEdt(() -> settings.listOfJXTaskPane)) {
			// The context text is computed for each pane, and the ADC4 pane's tooltip must be
			// exactly that text.
			String text = new CtxDoc(settings).getText(pane);
			if (pane.getTitle().equals("ADC4")) {
				adc = text;
				assertEquals(text, onEdt(() -> toolTipOf(pane).getTipText()));
			} else if (pane.getTitle().equals("LPGPIO1")) {
				gpio = text;
			}
		}
		// The expected MCU and document names are those of the demo MCU that the host starts with.
		assertTrue(adc.startsWith("<html><b>LPBAMADC</b><br>MCU: DEMO-LP-MCU (DemoFamily)"), adc);
		assertTrue(adc.contains("Datasheet: Demo MCU datasheet") && adc.contains("Reference manual: Demo MCU reference manual"), adc);
		assertTrue(gpio.startsWith("<html><b>LPBAMLPGPIO</b>"), gpio);
	}

	static javax.swing.JToolTip toolTipOf(javax.swing.JComponent c) {
		// Builds the tooltip through the component's own createToolTip, then sizes it through its
		// UI before its text is read.
		javax.swing.JToolTip tip = c.createToolTip();
		tip.getUI().getPreferredSize(tip);
		return tip;
	}

	@Test
	void mcuModeAndContextChangesRefreshThePanels() throws Exception {
		addFunction("ADC_Start");
		switchOffStartConversion();
		// A context change naming LPBAMADC4 refreshes the toolbox, which disables the switched-off
		// mode's button.
		MxSystem.getMxSystem().fireMcuEvent("EventMcuContextChange", "LPBAMADC4", null);
		drain();
		assertFalse(onEdt(() -> toolboxButton("ADC_Start").isEnabled()));
		Object shown = onEdt(() -> find(LPBAMQueueSynoptic.class).functions.get(0));
		onEdt(() -> MxSystem.getMxSystem().fireMcuEvent("EventMcuChangeMode", null,
				MxSystem.getMxMcu().getIP("LPBAMADC4").getModes().get(0)));
		// A different object at index 0 shows that the mode change rebuilt the synoptic's function
		// entries.
		assertNotSame(shown, onEdt(() -> find(LPBAMQueueSynoptic.class).functions.get(0)));
		assertTrue(host.getPlugin().isPluginError());
	}

	@Test
	void frameResizeAndIconifyRedrawTheSynoptic() throws Exception {
		addFunction("ADC_Start");
		Object before = onEdt(() -> find(LPBAMQueueSynoptic.class).functions.get(0));
		// Iconifying, and after it a resize, each rebuild the synoptic's entries, as the
		// assertNotSame checks show.
		onEdt(() -> MxSystem.getMxSystem().firePropertyChange("EventGuiFrameStateChange", Frame.NORMAL, Frame.ICONIFIED));
		Object iconified = onEdt(() -> find(LPBAMQueueSynoptic.class).functions.get(0));
		assertNotSame(before, iconified);
		onEdt(() -> MicroXplorer.getMainFrame().setSize(900, 700));
		drain();
		assertNotSame(iconified, onEdt(() -> find(LPBAMQueueSynoptic.class).functions.get(0)));
	}

	@Test
	void closeAndNewProjectHideTheMenuAndRebuildTheOutputTabOnce() throws Exception {
		projectMenu("Close Project");
		assertFalse(onEdt(() -> lpbamMenu().isVisible()));
		// Closing the project hides the LPBAM menu and removes every output tab.
		assertEquals(0, onEdt(() -> outputTab().getTabCount()));
		projectMenu("New Project");
		assertTrue(onEdt(() -> lpbamMenu().isVisible()));
		// A second New Project must still leave exactly one tab and one warnings checkbox, so the
		// tab is not rebuilt twice.
		projectMenu("New Project");
		assertEquals(1, onEdt(() -> outputTab().getTabCount()));
		assertEquals(1, onEdt(() -> all(outputTab(), JCheckBox.class).size()));
		assertEquals(List.of("LpbamAp1"), MxSystem.getMxSystem().getLPBAMProjectConfigurator().getLPBAMConfigurations());
	}

	@Test
	void endOfGenerationRefreshesTheView() throws Exception {
		addFunction("ADC_Start");
		switchOffStartConversion();
		// Code generation runs the check, which sets the error flag, disables the button and
		// writes the error count to the log.
		projectMenu("Generate Code");
		assertTrue(host.getPlugin().isPluginError());
		assertFalse(onEdt(() -> toolboxButton("ADC_Start").isEnabled()));
		assertTrue(outputLog().contains("1 error(s)"));
	}

	@Test
	void wikiLabelAsksTheDesktopToBrowse() throws Exception {
		JLabel wiki = onEdt(() -> {
			for (JLabel l : all(find(LPBAMConfigurationSettings.class), JLabel.class)) {
				if ("Information available on Wiki".equals(l.getText())) {
					return l;
				}
			}
			return null;
		});
		// The click is dispatched straight to the label.
		Runnable click = () -> mouse(wiki, MouseEvent.MOUSE_CLICKED, 5, 5, MouseEvent.BUTTON1);
		// The click runs only where browsing is unsupported, and must then throw; where browsing
		// is supported, nothing is clicked, so no browser opens.
		if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
			assertThrows(UnsupportedOperationException.class, click::run);
		}
	}
}

/** Job 25 in IDE mode: the output tab's close button and the dirty-state events. */
class IdeModeTest extends HostTestSupport {

	@Override
	protected boolean ideMode() {
		// Makes startHost start the host in IDE mode.
		return true;
	}

	@Test
	void outputTabCloseButtonAndDirtyStateEvents() throws Exception {
		List<String> events = new java.util.ArrayList<>();
		// Registered before any action, so it records the name of every property event MxSystem
		// fires.
		MxSystem.getMxSystem().addPropertyChangeListener(e -> events.add(e.getPropertyName()));
		// The close button is the first JButton inside the component of the output tab's first
		// tab.
		JButton close = onEdt(() -> all((java.awt.Container) host.getMainPanel().getOutputTab().getTabComponentAt(0), JButton.class).get(0));
		onEdt(() -> close.doClick());
		assertFalse(onEdt(() -> host.getMainPanel().getOutputTab().isVisible()));
		// Adding an application from the menu fires EventLpbamDirtyState.
		onEdt(() -> ((JMenuItem) lpbamMenu().getMenuComponent(0)).doClick());
		drain();
		assertTrue(events.contains("EventLpbamDirtyState"), events.toString());
		onEdt(() -> host.getMainPanel().resetModified());
		onEdt(() -> queueBarButton("+").doClick());
		drain();
		// After the flag is reset, adding a queue and selecting Queue1 must fire
		// EventLpbamChangeDirtyState.
		onEdt(() -> queueBarButton("Queue1").doClick());
		drain();
		assertTrue(events.contains("EventLpbamChangeDirtyState"), events.toString());
	}
}
