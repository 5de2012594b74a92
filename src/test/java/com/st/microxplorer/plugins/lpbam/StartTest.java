/*
 * Checks what the host shows right after a project opens: the LPBAM menu, the tree rows in order,
 * the single queue in the bar, the active queue's header path and the output log tab title.
 */
package com.st.microxplorer.plugins.lpbam;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Job 1: the plug-in loads and shows the project that opens. */
class StartTest extends HostTestSupport {

	@Test
	void projectOpensWithMenuTreeQueueBarAndHeader() throws Exception {
		assertTrue(onEdt(() -> lpbamMenu().isVisible()));
		assertEquals("LPBAM", onEdt(() -> lpbamMenu().getText()));
		assertEquals(List.of("LPBAM Manager", "LpbamAp1", "Scenario", "Queue1", "Add Queue", "Add Application"), treeRows());
		assertEquals(List.of("Queue1"), queueBar());
		assertEquals("LpbamAp1/Scenario/Queue1", header());
		assertEquals("LPBAM Output Log", onEdt(() -> host.getMainPanel().getOutputTab().getTitleAt(0)));
	}
}
