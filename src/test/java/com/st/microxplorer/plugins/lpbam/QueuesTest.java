/*
 * Drives the LPBAM plug-in's queue handling through its Swing views and checks each result in both
 * the model and the screen. Each test acts on the event thread with onEdt or later and then calls
 * drain(). It then compares the model's queue list from lpbam() with the queue bar, the tree rows
 * and the header path. The tests assume a project that opens with the single queue Queue1.
 */
package com.st.microxplorer.plugins.lpbam;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.st.microxplorer.customgui.STGraphicChart;

import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.JToolTip;
import javax.swing.ToolTipManager;

import org.junit.jupiter.api.Test;

/** Jobs 7 to 14: queues, through the queue bar, the tree and the right panel's queue settings. */
class QueuesTest extends HostTestSupport {

	/**
	 * Lists the queue user names in model order. The tests compare this list with queueBar() to
	 * show that the model and the bar agree.
	 */
	static List<String> queues() {
		List<String> names = new ArrayList<>();
		for (Object q : lpbam().getQueues()) {
			names.add(lpbam().getQueueUserName(q));
		}
		return names;
	}

	/**
	 * Clicks the bar button with that label on the event thread, then calls drain() before the
	 * caller reads any state.
	 */
	void press(String barButton) throws Exception {
		onEdt(() -> queueBarButton(barButton).doClick());
		drain();
	}

	@Test
	void addFromTreeAndBarUntilNoFreeQueue() throws Exception {
		// Clicking "Add Queue" adds Queue2, makes it active and leaves the tree editing its name.
		clickTreeRow("Add Queue", MouseEvent.BUTTON1);
		assertEquals(List.of("Queue1", "Queue2"), queues());
		assertEquals("Queue2", lpbam().getActiveQueueName());
		assertTrue(onEdt(() -> tree().isEditing()));
		press("+");
		press("+");
		assertEquals(List.of("Queue1", "Queue2", "Queue3", "Queue4"), queues());
		assertEquals(List.of("Queue1", "Queue2", "Queue3", "Queue4"), queueBar());
		assertEquals("LpbamAp1/Scenario/Queue4", header());
		// Queue1 plus three additions makes four queues, and at that point "+" is disabled with a
		// tooltip giving the reason.
		assertFalse(onEdt(() -> queueBarButton("+").isEnabled()));
		assertEquals("The maximum Queues number is reached", onEdt(() -> queueBarButton("+").getToolTipText()));
		// A tree click at the limit must add nothing.
		clickTreeRow("Add Queue", MouseEvent.BUTTON1);
		assertEquals(4, queues().size());

		// Resting the mouse on the greyed row shows why.
		int row = treeRows().indexOf("Add Queue");
		onEdt(() -> {
			// A zero initial delay lets the tooltip appear within the 300 ms sleep. ToolTipManager
			// needs the entered event and then the moved event, both inside the row bounds.
			ToolTipManager.sharedInstance().setInitialDelay(0);
			Rectangle r = tree().getRowBounds(row);
			mouse(tree(), MouseEvent.MOUSE_ENTERED, r.x + 5, r.y + 3, MouseEvent.NOBUTTON);
			mouse(tree(), MouseEvent.MOUSE_MOVED, r.x + 5, r.y + 3, MouseEvent.NOBUTTON);
		});
		Thread.sleep(300);
		// Gathers every JToolTip in every window. Expecting exactly one text proves that a single
		// tooltip shows and that it carries the reason.
		assertEquals(List.of("The maximum Queues number is reached"), onEdt(() -> {
			List<String> tips = new ArrayList<>();
			for (Window w : Window.getWindows()) {
				for (JToolTip t : all(w, JToolTip.class)) {
					tips.add(t.getTipText());
				}
			}
			return tips;
		}));
	}

	@Test
	void selectFromBarAndTree() throws Exception {
		press("+");
		// Selecting from the bar changes the active queue and the header and leaves only one bar
		// button selected.
		onEdt(() -> queueBarButton("Queue1").doClick());
		drain();
		assertEquals("Queue1", lpbam().getActiveQueueName());
		assertEquals("LpbamAp1/Scenario/Queue1", header());
		assertTrue(onEdt(() -> queueBarButton("Queue1").isSelected() && !queueBarButton("Queue2").isSelected()));
		// Selecting from the tree must give the same result as selecting from the bar.
		clickTreeRow("Queue2", MouseEvent.BUTTON1);
		assertEquals("Queue2", lpbam().getActiveQueueName());
		assertEquals("LpbamAp1/Scenario/Queue2", header());
		assertTrue(onEdt(() -> queueBarButton("Queue2").isSelected()));
	}

	@Test
	void deleteAfterConfirmationFromBarAndTree() throws Exception {
		press("+");
		press("+");
		// The click runs through later() because the confirmation dialog is modal and would block
		// a direct call. answerDialog picks the button and returns the message text.
		later(() -> queueBarButton("-").doClick());
		assertTrue(answerDialog("No").contains("The current Queue will be removed"));
		assertEquals(List.of("Queue1", "Queue2", "Queue3"), queues());
		// A dialog closed without an answer deletes nothing either.
		later(() -> queueBarButton("-").doClick());
		answerDialog(null);
		assertEquals(List.of("Queue1", "Queue2", "Queue3"), queues());
		later(() -> queueBarButton("-").doClick());
		// "Yes" removes the active Queue3, and Queue2 becomes active.
		answerDialog("Yes");
		assertEquals(List.of("Queue1", "Queue2"), queues());
		assertEquals("Queue2", lpbam().getActiveQueueName());
		assertEquals(List.of("Queue1", "Queue2"), queueBar());

		// A right-click opens the tree's popup menu, whose Delete asks for the same confirmation.
		clickTreeRow("Queue1", MouseEvent.BUTTON3);
		later(() -> shownItem("Delete").doClick());
		answerDialog("Yes");
		assertEquals(List.of("Queue2"), queues());
		assertFalse(treeRows().contains("Queue1"));
		// With one queue left, both the bar's "-" and the popup's Delete are disabled.
		assertFalse(onEdt(() -> queueBarButton("-").isEnabled()));
		assertEquals("There should be at least one Queue", onEdt(() -> queueBarButton("-").getToolTipText()));
		clickTreeRow("Queue2", MouseEvent.BUTTON3);
		assertFalse(onEdt(() -> shownItem("Delete").isEnabled()));
	}

	@Test
	void reorderWithArrows() throws Exception {
		press("+");
		press("+");
		// A new queue is appended and becomes active, so ">" is disabled. Two "<" presses move it
		// to the front: [1,2,3] becomes [1,3,2], then [3,1,2].
		assertFalse(onEdt(() -> queueBarButton(">").isEnabled()));
		press("<");
		press("<");
		assertEquals(List.of("Queue3", "Queue1", "Queue2"), queues());
		assertEquals(List.of("Queue3", "Queue1", "Queue2"), queueBar());
		assertFalse(onEdt(() -> queueBarButton("<").isEnabled()));
		assertTrue(treeRows().containsAll(List.of("Queue3", "Queue1", "Queue2")));
		// The tree shows the new order, with Queue1 directly after Queue3.
		int first = treeRows().indexOf("Queue3");
		assertEquals(first + 1, treeRows().indexOf("Queue1"));
	}

	@Test
	void renameFromTreeAndFromSettingsField() throws Exception {
		// Renaming in the tree and renaming in the settings field must each update the model, the
		// bar, the header and the tree.
		renameInTree("Queue1", "Acquire");
		assertEquals(List.of("Acquire"), queues());
		assertEquals(List.of("Acquire"), queueBar());
		assertEquals("LpbamAp1/Scenario/Acquire", header());

		JTextField name = onEdt(() -> all(find(QueueSettingsPanel.class), JTextField.class).get(0));
		onEdt(() -> {
			name.setText("Measure");
			// postActionEvent fires the field's action listeners as Enter would, and that is what
			// commits the name.
			name.postActionEvent();
		});
		drain();
		assertEquals(List.of("Measure"), queues());
		assertEquals(List.of("Measure"), queueBar());
		assertEquals("LpbamAp1/Scenario/Measure", header());
		assertTrue(treeRows().contains("Measure"));
	}

	@Test
	void refusedNamesAreMarked() throws Exception {
		press("+");
		// An existing name is refused: the field takes the error color and a tooltip, and the
		// queue list stays unchanged.
		JTextField name = onEdt(() -> all(find(QueueSettingsPanel.class), JTextField.class).get(0));
		onEdt(() -> {
			name.setText("Queue1");
			name.postActionEvent();
		});
		assertEquals(STGraphicChart.Fuschia85percent.getColor(), onEdt(() -> name.getBackground()));
		assertEquals("The queue name Queue1 is already used", onEdt(() -> name.getToolTipText()));
		assertEquals(List.of("Queue1", "Queue2"), queues());

		clickTreeRow("Queue2", MouseEvent.BUTTON3);
		onEdt(() -> shownItem("Rename").doClick());
		// later() is needed because committing an empty name opens a modal message, which
		// answerDialog closes with OK.
		later(() -> {
			type(treeEditor(), "");
			pressEnter(treeEditor());
		});
		assertTrue(answerDialog("OK").contains("must not be empty"));
		assertEquals(List.of("Queue1", "Queue2"), queues());
	}

	@Test
	void circularModeStartsOnTheFirstFunctionsFirstNode() throws Exception {
		// Checking circular mode writes "Config" into the first function's private data, and
		// unchecking clears it again.
		addFunction("ADC_Start");
		addFunction("LPTIM_PWM");
		press("Queue1");
		JCheckBox circular = onEdt(() -> all(find(QueueSettingsPanel.class), JCheckBox.class).get(0));
		onEdt(() -> circular.doClick());
		drain();
		assertTrue(lpbam().isQueueCircular());
		Object first = lpbam().getFunctions().get(0);
		assertEquals("Config", lpbam().getFunctionPrivateData(first));
		onEdt(() -> circular.doClick());
		drain();
		assertFalse(lpbam().isQueueCircular());
		assertEquals("", lpbam().getFunctionPrivateData(first));
	}

	@Test
	void queueParametersAreWrittenForTheActiveQueue() throws Exception {
		press("+");
		JComboBox<?> trigger = named(QueueSettingsPanel.class, JComboBox.class, "QueueTrigger");
		// Looks up the same combo box as trigger. It is read after the switch back to Queue1 to
		// check what that queue displays.
		JComboBox<?> shown = named(QueueSettingsPanel.class, JComboBox.class, "QueueTrigger");
		JTextField timeout = named(QueueSettingsPanel.class, JTextField.class, "QueueTimeout");
		onEdt(() -> {
			trigger.setSelectedItem("EXTI line 0");
			timeout.setText("250");
			timeout.postActionEvent();
		});
		drain();
		assertEquals("EXTI0", lpbam().getLPBAMQueueIP().getParameterValue(lpbam().getLPBAMQueueIP().getParameter("QueueTrigger")));
		assertEquals("250", lpbam().getLPBAMQueueIP().getParameterValue(lpbam().getLPBAMQueueIP().getParameter("QueueTimeout")));
		onEdt(() -> {
			// The field refuses 70000 and reverts to the last accepted value, 250.
			timeout.setText("70000");
			timeout.postActionEvent();
		});
		assertEquals("250", onEdt(() -> timeout.getText()));
		// Queue1 keeps its own values, stored as NONE and shown as "No trigger", so the parameters
		// belong to each queue.
		press("Queue1");
		assertEquals("NONE", lpbam().getLPBAMQueueIP().getParameterValue(lpbam().getLPBAMQueueIP().getParameter("QueueTrigger")));
		assertEquals("No trigger", onEdt(() -> shown.getSelectedItem()));
	}

	@Test
	void fullDuplexFunctionBringsAReservedCoupledQueue() throws Exception {
		// A full-duplex function adds Coupled_Queue1 beside Queue1 in the model, the bar and the
		// tree.
		addFunction("SPI_TransmitReceive");
		assertEquals(List.of("Queue1", "Coupled_Queue1"), queues());
		assertEquals(List.of("Queue1", "Coupled_Queue1"), queueBar());
		assertTrue(treeRows().contains("Coupled_Queue1"));
		press("Coupled_Queue1");
		assertTrue(lpbam().isActiveQueueCoupled());
		JTextField name = onEdt(() -> all(find(QueueSettingsPanel.class), JTextField.class).get(0));
		assertFalse(onEdt(() -> name.isEnabled()));
		// Paints the synoptic before its text is read.
		onEdt(() -> find(LPBAMQueueSynoptic.class).paintImmediately(0, 0, 10, 10));
		assertTrue(synopticText().contains("coupled queue for <b>Queue1</b>"));
		// A coupled queue cannot be removed or moved. Each button's label is passed as the
		// assertion message.
		for (String refused : List.of("-", "<", ">")) {
			assertFalse(onEdt(() -> queueBarButton(refused).isEnabled()), refused);
		}
		assertFalse(onEdt(() -> toolbox().isVisible()));
		clickTreeRow("Coupled_Queue1", MouseEvent.BUTTON3);
		assertFalse(onEdt(() -> shownItem("Rename").isEnabled() || shownItem("Delete").isEnabled()));
		// The tree's cell editor refuses editing, and the answer is mapped to null to fit
		// assertNull.
		assertNull(onEdt(() -> tree().getCellEditor().isCellEditable(null) ? "editable" : null));
		assertNotNull(lpbam().getActiveQueue());
		// Back on Queue1, the name field is enabled again.
		press("Queue1");
		assertTrue(onEdt(() -> name.isEnabled()));
	}
}
