/*
 * These tests cover the functions of the active queue: adding them from the toolbox "+" buttons,
 * selecting, renaming from the settings field and inline, editing parameters within their range,
 * deleting, reordering by drag, and moving the circular start node. A last test shows how
 * switching a peripheral mode off marks a function and the plug-in. Mouse events go straight to
 * the synoptic at points computed from each function's box, and the synoptic is repainted first so
 * those boxes match the current queue. Results are checked through the LPBAM service, the IP
 * parameter values, the header label and the settings fields.
 */
package com.st.microxplorer.plugins.lpbam;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.st.microxplorer.customgui.STGraphicChart;
import com.st.microxplorer.mcu.IP;
import com.st.microxplorer.peripheralpanel.PeripheralTree;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

/** Jobs 15 to 22: functions, through the toolbox, the synoptic and the function settings. */
class FunctionsTest extends HostTestSupport {

	/**
	 * Collects the user names in queue order; each test compares the whole list so that both order
	 * and naming are checked.
	 */
	static List<String> functions() {
		List<String> names = new ArrayList<>();
		for (Object f : lpbam().getFunctions()) {
			names.add(lpbam().getFunctionUserName(f));
		}
		return names;
	}

	LPBAMQueueSynoptic synoptic() {
		return find(LPBAMQueueSynoptic.class);
	}

	/** The function's box in the synoptic, as last painted. */
	Rectangle box(int index) throws Exception {
		return onEdt(() -> {
			// The boxes are positions from the last paint, so painting now makes the rectangle
			// match the queue as it stands; the copy is not changed by later painting.
			synoptic().paintImmediately(synoptic().getVisibleRect());
			return new Rectangle(synoptic().functions.get(index).getFunctRect());
		});
	}

	/** The synoptic's inline rename field. */
	JTextField inlineField() throws Exception {
		// The inline rename field is the first JTextField in the renamingDIalog's content pane.
		return onEdt(() -> all(synoptic().renamingDIalog.getContentPane(), JTextField.class).get(0));
	}

	void synopticMouse(int id, Point p) throws Exception {
		onEdt(() -> mouse(synoptic(), id, p.x, p.y, MouseEvent.BUTTON1));
		drain();
	}

	void clickFunction(int index) throws Exception {
		Rectangle r = box(index);
		// The point sits 15 px in from the left at mid-height, well away from the small cross near
		// the top-right corner that deletes the function.
		synopticMouse(MouseEvent.MOUSE_PRESSED, new Point(r.x + 15, r.y + r.height / 2));
		synopticMouse(MouseEvent.MOUSE_RELEASED, new Point(r.x + 15, r.y + r.height / 2));
	}

	/**
	 * The press is followed by a drag at the same point before the move to the target, then a
	 * release at the target.
	 */
	void drag(Point from, Point to) throws Exception {
		synopticMouse(MouseEvent.MOUSE_PRESSED, from);
		synopticMouse(MouseEvent.MOUSE_DRAGGED, from);
		synopticMouse(MouseEvent.MOUSE_DRAGGED, to);
		synopticMouse(MouseEvent.MOUSE_RELEASED, to);
	}

	IP ip(String instance) {
		return com.st.microxplorer.mxsystem.MxSystem.getMxMcu().getIP(instance);
	}

	String value(String instance, String param) {
		// Returns the stored string, for example "8B" rather than the "8 bits" the combo box
		// shows.
		return ip(instance).getParameterValue(ip(instance).getParameter(param));
	}

	@Test
	void addFromToolboxJustAfterTheActiveFunction() throws Exception {
		addFunction("ADC_Start");
		addFunction("ADC_Stop");
		// Selecting the first function makes it active, so the next add goes right after it and
		// before ADC_Stop_1.
		clickFunction(0);
		addFunction("LPTIM_PWM");
		// Each added function is named after its mode with the suffix "_1".
		assertEquals(List.of("ADC_Start_1", "LPTIM_PWM_1", "ADC_Stop_1"), functions());
		assertEquals("LPTIM_PWM_1", lpbam().getFunctionUserName(lpbam().getActiveFunction()));
		// The header ends with the function's peripheral instance, here LPTIM1, and its name.
		assertEquals("LpbamAp1/Scenario/Queue1/LPTIM1:LPTIM_PWM_1", header());
	}

	@Test
	void selectShowsNameParametersAndHeader() throws Exception {
		addFunction("ADC_Start");
		addFunction("SPI_Transmit");
		clickFunction(0);
		assertEquals("ADC_Start_1", lpbam().getFunctionUserName(lpbam().getActiveFunction()));
		assertEquals("LpbamAp1/Scenario/Queue1/ADC4:ADC_Start_1", header());
		assertTrue(onEdt(() -> find(LPBAMFunctionSettings.class).isVisible()));
		// The function name field is the one with no component name; parameter fields carry their
		// parameter's name.
		assertEquals("ADC_Start_1", named(LPBAMFunctionSettings.class, JTextField.class, null).getText());
		assertEquals("12 bits", named(LPBAMFunctionSettings.class, JComboBox.class, "Resolution").getSelectedItem());
	}

	@Test
	void renameFromSettingsFieldAndInline() throws Exception {
		addFunction("ADC_Start");
		addFunction("ADC_Stop");
		JTextField name = named(LPBAMFunctionSettings.class, JTextField.class, null);
		onEdt(() -> {
			// postActionEvent fires the field's action listeners as Enter would. It renames the
			// active function, which is the last one added (ADC_Stop_1).
			name.setText("Convert");
			name.postActionEvent();
		});
		drain();
		assertEquals(List.of("ADC_Start_1", "Convert"), functions());
		assertEquals("LpbamAp1/Scenario/Queue1/ADC4:Convert", header());

		clickFunction(1);
		// Clicking the active function opens the inline rename dialog over its box.
		JTextField inline = inlineField();
		assertTrue(onEdt(() -> synoptic().renamingDIalog.isVisible()));
		onEdt(() -> {
			inline.setText("Halt");
			pressEnter(inline);
		});
		drain();
		assertEquals(List.of("ADC_Start_1", "Halt"), functions());
		assertEquals("LpbamAp1/Scenario/Queue1/ADC4:Halt", header());
		assertTrue(host.getMainPanel().isModified());

		// The inline field left with the name unchanged renames nothing.
		onEdt(() -> host.getMainPanel().resetModified());
		clickFunction(1);
		// Losing the focus with the name unchanged hides the dialog and leaves the modified flag
		// clear.
		onEdt(() -> focusInAndOut(inline, false));
		drain();
		assertFalse(onEdt(() -> synoptic().renamingDIalog.isVisible()));
		assertFalse(host.getMainPanel().isModified());
	}

	@Test
	void refusedNamesAreMarked() throws Exception {
		addFunction("ADC_Start");
		addFunction("ADC_Stop");
		JTextField name = named(LPBAMFunctionSettings.class, JTextField.class, null);
		for (String refused : List.of("ADC_Start_1", "")) {
			onEdt(() -> {
				name.setText(refused);
				name.postActionEvent();
			});
		}
		// These marks are read after both refusals: a fuchsia background, and the tooltip naming
		// the duplicate.
		assertEquals(STGraphicChart.Fuschia85percent.getColor(), onEdt(() -> name.getBackground()));
		assertEquals("The function name ADC_Start_1 is already used in this queue", onEdt(() -> name.getToolTipText()));
		assertEquals(List.of("ADC_Start_1", "ADC_Stop_1"), functions());

		clickFunction(1);
		JTextField inline = inlineField();
		onEdt(() -> {
			inline.setText("ADC_Start_1");
			pressEnter(inline);
		});
		// The inline field is marked in the same way, and the list keeps both names.
		assertEquals(STGraphicChart.Fuschia85percent.getColor(), onEdt(() -> inline.getBackground()));
		assertEquals(List.of("ADC_Start_1", "ADC_Stop_1"), functions());
	}

	@Test
	void parametersAreWrittenPerFunctionWithinTheirRange() throws Exception {
		addFunction("ADC_Start");
		// Two functions of the same mode share the LPBAMADC4 IP, so the IP must hold the values of
		// whichever function is selected.
		addFunction("ADC_Start");
		// The function name field keeps the keyboard focus while the first function is selected.
		JTextField name = named(LPBAMFunctionSettings.class, JTextField.class, null);
		onEdt(() -> name.requestFocusInWindow());
		// Focus moves asynchronously, so this polls up to 100 times at 20 ms intervals, about 2 s,
		// before asserting.
		for (int i = 0; i < 100 && !onEdt(() -> name.isFocusOwner()); i++) {
			Thread.sleep(20);
		}
		assertTrue(onEdt(() -> name.isFocusOwner()));
		clickFunction(0);
		JComboBox<?> resolution = named(LPBAMFunctionSettings.class, JComboBox.class, "Resolution");
		// setSelectedItem fires the combo box's listeners as a user choice would.
		onEdt(() -> resolution.setSelectedItem("8 bits"));
		drain();
		JTextField sampling = named(LPBAMFunctionSettings.class, JTextField.class, "SamplingTime");
		onEdt(() -> {
			sampling.setText("20");
			sampling.postActionEvent();
		});
		drain();
		JTextField length = named(LPBAMFunctionSettings.class, JTextField.class, "DataLength");
		onEdt(() -> {
			// The value 65 is past the range, so it is not kept. The asserts expect 8 both stored
			// and shown.
			length.setText("65");
			length.postActionEvent();
		});
		drain();
		assertEquals("8B", value("LPBAMADC4", "Resolution"));
		assertEquals("20", value("LPBAMADC4", "SamplingTime"));
		assertEquals("8", value("LPBAMADC4", "DataLength"));
		assertEquals("8", named(LPBAMFunctionSettings.class, JTextField.class, "DataLength").getText());
		clickFunction(1);
		// The second function loads its own values, so the first function's "8B" did not leak into
		// it.
		assertEquals("12B", value("LPBAMADC4", "Resolution"));

		// A stored value outside min..max shows the range error, and the default is stored back.
		ip("LPBAMADC4").setParameterValue("DataLength", "99");
		// The value was written straight into the IP, so update() is called to make the panel
		// reread it.
		onEdt(() -> find(LPBAMFunctionSettings.class).update());
		JTextField shown = named(LPBAMFunctionSettings.class, JTextField.class, "DataLength");
		assertEquals("99", shown.getText());
		assertEquals("Value must in range of 1 and 64", shown.getToolTipText());
		assertEquals("8", value("LPBAMADC4", "DataLength"));
	}

	@Test
	void deleteWithTheSmallCross() throws Exception {
		addFunction("ADC_Start");
		addFunction("ADC_Stop");
		Rectangle r = box(0);
		// A point 4 px in from the box's top-right corner hits the small cross, and press then
		// release deletes the function.
		synopticMouse(MouseEvent.MOUSE_PRESSED, new Point(r.x + r.width - 4, r.y + 4));
		synopticMouse(MouseEvent.MOUSE_RELEASED, new Point(r.x + r.width - 4, r.y + 4));
		assertEquals(List.of("ADC_Stop_1"), functions());
		assertTrue(host.getMainPanel().isModified());
	}

	@Test
	void dragReordersTheSelectedFunction() throws Exception {
		addFunction("ADC_Start");
		addFunction("ADC_Stop");
		addFunction("LPTIM_PWM");
		clickFunction(0);
		onEdt(() -> host.getMainPanel().resetModified());
		// Both boxes are measured before any drag, because a reorder moves them.
		Rectangle first = box(0), last = box(2);
		// A drop onto its own place, and the inline field this press opened losing the focus,
		// change nothing.
		drag(new Point(first.x + 15, first.y + 5), new Point(first.x + 16, first.y + 6));
		JTextField inline = inlineField();
		onEdt(() -> focusInAndOut(inline, false));
		drain();
		assertEquals(List.of("ADC_Start_1", "ADC_Stop_1", "LPTIM_PWM_1"), functions());
		assertFalse(host.getMainPanel().isModified());
		// Dropping 10 px below the last box moves the first function to the end of the queue.
		drag(new Point(first.x + 15, first.y + 5), new Point(last.x + 15, last.y + last.height + 10));
		assertEquals(List.of("ADC_Stop_1", "LPTIM_PWM_1", "ADC_Start_1"), functions());
		assertTrue(host.getMainPanel().isModified());
	}

	@Test
	void circularStartNodeMovesByDraggingTheArrowHead() throws Exception {
		addFunction("ADC_Start");
		addFunction("SPI_Transmit");
		// The queue settings panel's first checkbox turns circular mode on, and the first function
		// then holds the "Config" node.
		onEdt(() -> all(find(QueueSettingsPanel.class), JCheckBox.class).get(0).doClick());
		drain();
		Object first = lpbam().getFunctions().get(0), second = lpbam().getFunctions().get(1);
		assertEquals("Config", lpbam().getFunctionPrivateData(first));
		// Called only for its repaint, so the polygon read next comes from a fresh paint.
		box(0);
		Rectangle head = onEdt(() -> {
			// The polygon is read by reflection from the synoptic's circularModePolygon field.
			java.lang.reflect.Field f = LPBAMQueueSynoptic.class.getDeclaredField("circularModePolygon");
			f.setAccessible(true);
			return ((java.awt.Polygon) f.get(synoptic())).getBounds();
		});
		Rectangle target = box(1);
		// The second function's nodes stand left of its box, one row each: Config, Data, Start.
		Point dataNode = new Point(target.x - 16, target.y + target.height / 2);
		drag(new Point((int) head.getCenterX(), (int) head.getCenterY()), dataNode);
		// Moving the node clears the first function's private data and sets the second's.
		assertEquals("", lpbam().getFunctionPrivateData(first));
		assertEquals("Data", lpbam().getFunctionPrivateData(second));
		// Making the second function active loads its parameters into LPBAMSPI3, where the node
		// name can be read back.
		lpbam().setActiveFunction(second);
		assertEquals("Data", value("LPBAMSPI3", "CircularNode_SPI_Transmit"));
	}

	@Test
	void switchingTheModeOffMarksTheFunctionAndSetsTheErrorFlag() throws Exception {
		addFunction("ADC_Start");
		assertFalse(host.getPlugin().isPluginError());
		onEdt(() -> {
			PeripheralTree tree = find(PeripheralTree.class);
			// The first peripheral tree row whose label contains "Mode" is clicked near its left
			// edge; the asserts show that this switches the mode off.
			for (int row = 0; row < tree.getRowCount(); row++) {
				if (tree.getPathForRow(row).getLastPathComponent().toString().contains("Mode")) {
					Rectangle r = tree.getRowBounds(row);
					mouse(tree, MouseEvent.MOUSE_CLICKED, r.x + 5, r.y + 3, MouseEvent.BUTTON1);
					break;
				}
			}
		});
		drain();
		assertFalse(lpbam().isFunctionEnable(lpbam().getFunctions().get(0)));
		assertTrue(host.getPlugin().isPluginError());
		// The toolbox "+" button of a switched-off mode is disabled, and its tooltip gives the
		// reason.
		assertFalse(onEdt(() -> toolboxButton("ADC_Start").isEnabled()));
		assertEquals("Start Conversion of LPBAMADC4 is switched off in the peripheral tree",
				onEdt(() -> toolboxButton("ADC_Start").getToolTipText()));
		Rectangle r = box(0);
		// Hovering over the box, then repainting, shows the synoptic's popup label; index 1 skips
		// the synoptic's text label.
		synopticMouse(MouseEvent.MOUSE_MOVED, new Point(r.x + 15, r.y + 5));
		onEdt(() -> synoptic().paintImmediately(synoptic().getVisibleRect()));
		JLabel popup = onEdt(() -> all(synoptic(), JLabel.class).get(1));
		assertTrue(onEdt(() -> popup.isVisible()));
		assertEquals("Start Conversion of LPBAMADC4 is switched off in the peripheral tree", popup.getText());
		// The buttons of modes that are still on carry no tooltip.
		assertNull(toolboxButton("LPGPIO_Write").getToolTipText());
	}
}
