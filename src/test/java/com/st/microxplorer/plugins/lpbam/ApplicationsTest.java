/*
 * These tests drive the plug-in's real Swing components to check how applications and scenarios
 * are added, selected, deleted and renamed, through the LPBAM menu and the navigation tree's
 * clicks, popups and in-place editor. Each test gets a freshly started host, and the expected
 * lists show that it begins with the single application "LpbamAp1", which holds "Scenario" and
 * "Queue1". UI actions run on the event dispatch thread through onEdt, and drain runs afterwards
 * so work deferred with invokeLater has finished. Results are read back from the project
 * configurator, the LPBAM service, the tree's rendered rows, the menu items and the header label.
 */
package com.st.microxplorer.plugins.lpbam;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.st.microxplorer.mxsystem.MxSystem;

import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JMenuItem;

import org.junit.jupiter.api.Test;

/** Jobs 2 to 6: applications and the scenario, through the LPBAM menu and the tree. */
class ApplicationsTest extends HostTestSupport {

	/**
	 * Once the last application is deleted this is the empty string, as
	 * deleteFromMenuAndTreeUntilNoneRemains expects.
	 */
	static String active() {
		return MxSystem.getMxSystem().getLPBAMProjectConfigurator().getActiveConfig();
	}

	/**
	 * The tests compare this list with List.of, so both the order and the names must match.
	 */
	static List<String> applications() {
		return MxSystem.getMxSystem().getLPBAMProjectConfigurator().getLPBAMConfigurations();
	}

	/** The item's icon is the ok icon when it differs from the other items' (the arrow). */
	JMenuItem item(String submenu, String name) throws Exception {
		// Returns null when the submenu has no item of that name; the delete test relies on that.
		return onEdt(() -> menuItem(submenu, name));
	}

	void addFromMenu() throws Exception {
		// The LPBAM menu's first component is taken as the add item; in these tests it appends
		// "Application1" and makes it active.
		onEdt(() -> ((JMenuItem) lpbamMenu().getMenuComponent(0)).doClick());
		drain();
	}

	@Test
	void addFromMenuAndFromTree() throws Exception {
		addFromMenu();
		assertEquals(List.of("LpbamAp1", "Application1"), applications());
		assertEquals("Application1", active());
		assertTrue(treeRows().contains("Application1"));
		assertNotNull(item("Select an Application", "Application1"));
		assertNotNull(item("Delete an Application", "Application1"));
		assertTrue(host.getMainPanel().isModified());

		// A left click on the "Add Application" row adds "LpbamAp2", activates it and opens the
		// tree's editor on it. The header then shows the new application's scenario and queue.
		clickTreeRow("Add Application", MouseEvent.BUTTON1);
		assertEquals(List.of("LpbamAp1", "Application1", "LpbamAp2"), applications());
		assertEquals("LpbamAp2", active());
		assertTrue(onEdt(() -> tree().isEditing()));
		assertEquals("LpbamAp2/Scenario/Queue1", header());
	}

	@Test
	void selectFromMenuTreeAndQueueKeepsModifiedFlag() throws Exception {
		// A second queue is added first, so that LpbamAp1's remembered active queue (Queue2) shows
		// in the header when LpbamAp1 is reselected.
		onEdt(() -> queueBarButton("+").doClick());
		drain();
		addFromMenu();
		// The flag is cleared here so the last assert proves that selecting from the menu, the
		// tree and a queue never marks the project modified.
		onEdt(() -> host.getMainPanel().resetModified());
		onEdt(() -> menuItem("Select an Application", "LpbamAp1").doClick());
		drain();
		assertEquals("LpbamAp1", active());
		assertTrue(((ImageIcon) item("Select an Application", "LpbamAp1").getIcon()).getDescription().endsWith("ok.png"));
		assertTrue(((ImageIcon) item("Delete an Application", "Application1").getIcon()).getDescription().endsWith("arrow.png"));
		assertEquals("LpbamAp1/Scenario/Queue2", header());

		clickTreeRow("Application1", MouseEvent.BUTTON1);
		assertEquals("Application1", active());

		expandTree();
		// Clicking the first "Queue1" row activates that queue and also its application LpbamAp1,
		// although Application1 was active.
		clickTreeRow("Queue1", MouseEvent.BUTTON1);
		assertEquals("LpbamAp1", active());
		assertEquals("Queue1", lpbam().getActiveQueueName());
		assertEquals("LpbamAp1/Scenario/Queue1", header());
		assertFalse(host.getMainPanel().isModified());
	}

	@Test
	void deleteFromMenuAndTreeUntilNoneRemains() throws Exception {
		addFromMenu();
		// Deleting the application that is not active leaves LpbamAp1 active and removes the item
		// from the submenus.
		onEdt(() -> menuItem("Delete an Application", "Application1").doClick());
		drain();
		assertEquals(List.of("LpbamAp1"), applications());
		assertEquals("LpbamAp1", active());
		assertNull(item("Select an Application", "Application1"));

		// A right click opens the popup; shownItem looks only at items that are showing.
		clickTreeRow("LpbamAp1", MouseEvent.BUTTON3);
		onEdt(() -> shownItem("Delete").doClick());
		drain();
		assertEquals(List.of(), applications());
		assertEquals("", active());
		assertEquals("<html><b>Please create or activate a LPBAM application first</b></html>",
				onEdt(() -> all(find(LPBAMQueueSynoptic.class), JLabel.class).get(0).getText()));
	}

	@Test
	void renameInTreeWithEnterAndByLeavingTheField() throws Exception {
		addFromMenu();
		renameInTree("LpbamAp1", "First");
		assertEquals(List.of("First", "Application1"), applications());
		assertEquals("Application1", active());
		assertTrue(treeRows().contains("First"));
		assertNotNull(item("Select an Application", "First"));
		assertNotNull(item("Delete an Application", "First"));

		// A name left by moving the focus away renames the edited application, not the active one.
		clickTreeRow("First", MouseEvent.BUTTON3);
		onEdt(() -> shownItem("Rename").doClick());
		// focusInAndOut calls the listeners directly instead of moving the real focus. The
		// sequence gain, type, lose makes the listener commit the typed name on focus loss.
		onEdt(() -> {
			focusInAndOut(treeEditor(), true);
			type(treeEditor(), "Second");
			focusInAndOut(treeEditor(), false);
		});
		drain();
		assertEquals(List.of("Second", "Application1"), applications());
	}

	@Test
	void refusedRenameShowsTheErrorAndKeepsTheName() throws Exception {
		addFromMenu();
		// Two refused names are tried: one already used and an empty one.
		for (String refused : List.of("LpbamAp1", "")) {
			clickTreeRow("Application1", MouseEvent.BUTTON3);
			onEdt(() -> shownItem("Rename").doClick());
			// The error dialog is modal, so invokeAndWait would block until it closed. Typing and
			// Enter are therefore queued, and answerDialog waits for the dialog from the test
			// thread.
			later(() -> {
				type(treeEditor(), refused);
				pressEnter(treeEditor());
			});
			String message = answerDialog("OK");
			// The message is passed as the failure text, so a mismatch shows what the dialog said.
			assertTrue(message.contains(refused.isEmpty() ? "must not be empty" : "already used"), message);
			assertEquals(List.of("LpbamAp1", "Application1"), applications());
			assertTrue(treeRows().contains("Application1"));
		}
	}

	@Test
	void renameScenarioOfActiveApplicationOnly() throws Exception {
		renameInTree("Scenario", "Night");
		assertEquals("Night", lpbam().getScenarioName(lpbam().getActiveScenario()));
		assertTrue(treeRows().contains("Night"));
		assertEquals("LpbamAp1/Night/Queue1", header());

		addFromMenu();
		expandTree();
		// Once Application1 is active, the Rename item on the Night row of the inactive LpbamAp1
		// is disabled.
		clickTreeRow("Night", MouseEvent.BUTTON3);
		assertFalse(onEdt(() -> shownItem("Rename").isEnabled()));
	}
}
