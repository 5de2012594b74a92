/*
 * Builds a horizontal strip of toggle buttons, one per LPBAM queue read from the service, followed
 * by move-left, move-right, add and remove buttons, and rebuilds the whole strip each time
 * update() runs. propertyChange() sends selection, rename and coupled-queue events to update(),
 * and add or delete events to addQueue() or deleteQueue(). Those actions, and clicks on a queue
 * button, first change the service state, then fire LPBAM_EVENT_SELECT_QUEUE to this panel's
 * listeners and defer update() with invokeLater. The service's active queue is the shared state:
 * it decides which button is selected and which arrow and remove buttons are enabled.
 */
package com.st.microxplorer.plugins.lpbam;

import com.st.components.swing.GuiUtils;
import com.st.microxplorer.maingui.MainPanel;
import com.st.microxplorer.maingui.MicroXplorer;
import com.st.microxplorer.mcu.lpbam.ILPBAMService;
import com.st.microxplorer.mxsystem.MxSystem;
import com.st.microxplorer.stobjects.STToggleButton;
import com.st.microxplorer.util.MXGuiUtils;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.LinkedList;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * GUI for LPBAM plugins that may hold queue selector
 *
 */
@SuppressWarnings("serial")
class LPBAMQueuesSelection extends JPanel implements PropertyChangeListener 
{
	LPBAMQueuesSelection() {
	super();
	this.setLayout(new BoxLayout(this,BoxLayout.X_AXIS));
	this.setAlignmentX(JPanel.LEFT_ALIGNMENT);
	}
	
	/**
	 * True only when more than one queue is not coupled, so a removal still leaves a normal queue;
	 * e.g. [normal, coupled, normal] counts 2 and allows removal, while [normal, coupled] counts 1
	 * and forbids it.
	 */
	public static  boolean mayRemoveQueue () {
		int normalQueue=0;
		ILPBAMService lpbam = MxSystem.getMxMcu().getLPBAMService();
		for (Object queue : lpbam.getQueues()) {
			if (!lpbam.isCoupledQueue(queue))
				normalQueue++;
		}
		return normalQueue>1;
	}
	
	/**
	 * Button to represent Queue 
	 *
	 */
	@SuppressWarnings("serial")
	class QueueButton extends STToggleButton
	{
		/**
		 * Opaque queue handle from the service, compared by identity with getActiveQueue() in the
		 * click handler.
		 */
		private Object queue;
		
		private QueueButton(String queueName, Object queue) {
			super (queueName);
			this.queue=queue;
			Dimension dim = this.getPreferredSize();
			// Pads the preferred size by 10 pixels in width and 20 in height beyond what the label
			// needs.
			this.setPreferredSize(new Dimension ((int)(dim.getWidth()+10), (int)(dim.getHeight()+20)));
		}
		
		public Object getQueue() {
	        return this.queue;
		}
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		 if ((MulticonfigViewConstant.LPBAM_EVENT_SELECT_QUEUE.equals(evt.getPropertyName()))||
			 (MulticonfigViewConstant.LPBAM_EVENT_CHANGE_QUEUE_NAME.equals(evt.getPropertyName()))||
			 (MulticonfigViewConstant.LPBAM_EVENT_COUPLEDQUEUE_CHANGE.equals(evt.getPropertyName()))) {
			  update();
		} else if (MulticonfigViewConstant.LPBAM_EVENT_ADD_QUEUE.equals(evt.getPropertyName())) {
			addQueue();
		} else if (MulticonfigViewConstant.LPBAM_EVENT_DELETE_QUEUE.equals(evt.getPropertyName())) {
			deleteQueue();
		}
	}
	
	/**
	 * Tries Queue1, Queue2 and so on, and returns the first name no existing queue uses; with
	 * queues Queue1 and Queue3 it returns Queue2. The loop runs at least once, so "untitle" is
	 * never returned.
	 */
	private String computeQueueName(ILPBAMService lpbam) {
		boolean proposalOK = false;
		String proposal = "untitle";
		int i=1;
		while (!proposalOK) {
			proposal="Queue"+i;
			proposalOK=true;
			for (Object queue : lpbam.getQueues()) {
				if (lpbam.getQueueUserName(queue).equals(proposal)) {
					proposalOK=false;
					break;
				}
			}
			i++;
		}
		return proposal;
	}
	
	private void deleteQueue(){
		int iRet = GuiUtils.showOptionDialog(null, "The current Queue will be removed:\n Would you like to proceed anyway", "Deleting the Current Queue", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, MXGuiUtils.getApplicationIcon());
		// Only the Yes answer goes on with the deletion; No or a closed dialog keeps the queue.
		if (iRet!=JOptionPane.YES_OPTION) return;
		ILPBAMService lpbam = MxSystem.getMxMcu().getLPBAMService();
		// Refuses to delete the last queue, so a queue is left to make active below.
		if ((lpbam==null)||(lpbam.getQueues().size()<=1)) return;
		LinkedList<Object> queues = lpbam.getQueues();
		// Index taken before deletion so the neighbour that slides into that slot becomes active.
		int pos = queues.indexOf(lpbam.getActiveQueue());
		lpbam.deleteQueue(lpbam.getActiveQueue());
		// Clamps to the new last index when the deleted queue was last; e.g. deleting index 2 of
		// three queues leaves two, so pos becomes 1.
		pos = (pos>lpbam.getQueues().size()-1) ? lpbam.getQueues().size()-1 : pos;
		lpbam.setActiveQueue(lpbam.getQueues().get(pos));
		// Old and new values differ, so the change event is not suppressed as a no-op.
		firePropertyChange(MulticonfigViewConstant.LPBAM_EVENT_SELECT_QUEUE,"After Deleting","Never mind");
		// Rebuilds the strip after the current event has finished rather than inside it.
		SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
          	  update();
            }
        });
	}
	
	private void addQueue(){
		ILPBAMService lpbam = MxSystem.getMxMcu().getLPBAMService();
		if (lpbam==null) return;
		lpbam.addQueue(computeQueueName(lpbam));
		firePropertyChange(MulticonfigViewConstant.LPBAM_EVENT_SELECT_QUEUE,"After Adding","Never mind");
		SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
          	  update();
            }
        });
	}
	
	public void update() {
		if ((MxSystem.getMxSystem().getProjectConfigurator().getActiveConfig().isEmpty())||(MxSystem.getMxSystem().getProjectConfigurator().getActiveConfig().equals("?"))) {
			this.setVisible(false);
			this.revalidate();
			this.repaint();
			return;
		} else {
			this.setVisible(true);
		}
		this.removeAll();
		final ILPBAMService lpbam = MxSystem.getMxMcu().getLPBAMService();
		for (Object queue : lpbam.getQueues()) {
			final QueueButton queueButton = new QueueButton(lpbam.getQueueUserName(queue), queue);
			queueButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					ILPBAMService lpbam = MxSystem.getMxMcu().getLPBAMService();
					if (lpbam==null) return;
					if (e.getSource() instanceof QueueButton) {
						QueueButton button = (QueueButton)e.getSource();
						if (button.getQueue()!=lpbam.getActiveQueue()) {
						    // Switching queues is not counted as an edit: if the project was clean
						    // before, the modified flag is reset after setActiveQueue, and in IDE
						    // mode a dirty-state event is sent.
						    boolean initiallyModified = MicroXplorer.getIMainFrame().getMainPanel().isModified();
						    lpbam.setActiveQueue(button.getQueue());
						    if (initiallyModified==false) {
						    	MicroXplorer.getIMainFrame().getMainPanel().resetModified();
						    	if (MainPanel.isIdeMode())
						    		MxSystem.MxFirePropertyChange("EventLpbamChangeDirtyState", "don't care", "never mind");
						    }
						    firePropertyChange(MulticonfigViewConstant.LPBAM_EVENT_SELECT_QUEUE,"Don't care","Never mind");
						    SwingUtilities.invokeLater(new Runnable() {
					            @Override
					            public void run() {
					          	  update();
					            }
					        });
						} else {
							// A click on the already active queue must not leave its button
							// unselected, so selection is forced back on.
							queueButton.setSelected(true);
							firePropertyChange(MulticonfigViewConstant.LPBAM_EVENT_SELECT_QUEUE,"Don't care","Never mind");
						}
					}
				}});
			
			// Only the active queue's button ends up selected, matched by identity.
			if (lpbam.getActiveQueue()==queue) {
				if (!queueButton.isSelected()) queueButton.setSelected(true);
			} else {
				if (queueButton.isSelected()) queueButton.setSelected(false);
			}
			this.add(queueButton);
		}
		// Glue pushes the control buttons to the right end of the strip.
		this.add(Box.createHorizontalGlue());
		JButton moveLeftButton = new JButton("<");
		moveLeftButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Moves the active queue one slot left, rebuilds at once rather than deferred,
				// then tells listeners the order changed.
				lpbam.moveActiveQueue(true);
				update();
				firePropertyChange(MulticonfigViewConstant.LPBAM_EVENT_QUEUE_ORDER_CHANGE,"Don't care","Never mind");
			}});
		moveLeftButton.setToolTipText("<html><p style=\"text-align:center;\">The start of the queue execution can impact the functional aspect of LPBAM application.<br>It is defined by the order of the queue in the UI (Execution order is defined from left to right).<br>This button allows to shift from right to left the selected queue.</p></html>");
		// Left is disabled for the first queue and for a queue named Coupled...; the coupled check
		// runs second, so its tooltip wins.
		if (lpbam.getQueues().indexOf(lpbam.getActiveQueue())==0) {
			moveLeftButton.setEnabled(false);
			moveLeftButton.setToolTipText(null);
		} 
		if (lpbam.getQueueUserName(lpbam.getActiveQueue()).startsWith("Coupled")) {
			moveLeftButton.setEnabled(false);
			moveLeftButton.setToolTipText("Can not move a coupled queue");
		}
		this.add(moveLeftButton);
		
		JButton moveRightButton = new JButton(">");
		moveRightButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				lpbam.moveActiveQueue(false);
				update();
				firePropertyChange(MulticonfigViewConstant.LPBAM_EVENT_QUEUE_ORDER_CHANGE,"Don't care","Never mind");
			}});
		moveRightButton.setToolTipText("<html><p style=\"text-align:center;\">The start of the queue execution can impact the functional aspect of LPBAM application.<br>It is defined by the order of the queue in the UI (Execution order is defined from left to right).<br>This button allows to shift from left to right the selected queue.</p></html>");
		if (lpbam.getQueues().indexOf(lpbam.getActiveQueue())==lpbam.getQueues().size()-1) {
			moveRightButton.setEnabled(false);
			moveRightButton.setToolTipText(null);
		}
		if (lpbam.getQueueUserName(lpbam.getActiveQueue()).startsWith("Coupled")){
			moveRightButton.setEnabled(false);
			moveRightButton.setToolTipText("Can not move a coupled queue");
		}
		// Right is also disabled when the active queue is second to last and the last one is
		// coupled; e.g. [Q1, Q2, Coupled1] with Q2 active.
		if ((lpbam.getQueues().indexOf(lpbam.getActiveQueue())==lpbam.getQueues().size()-2)&&
				(lpbam.getQueueUserName(lpbam.getQueues().get(lpbam.getQueues().size()-1)).startsWith("Coupled"))) {
			moveRightButton.setEnabled(false);
			moveRightButton.setToolTipText(null);
		}
		this.add(moveRightButton);
		
		JButton addQueueButton = new JButton("+");
		// The listener is attached only when a free queue exists; otherwise the button is disabled
		// and does nothing.
		if (lpbam.isFreeQueueAvailable()) {
			addQueueButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					addQueue();
				}});
		}else {
			addQueueButton.setEnabled(false);
			addQueueButton.setToolTipText("The maximum Queues number is reached");
		}
		this.add(addQueueButton);
		
		JButton removeQueueButton = new JButton("-");
		// Removal needs at least two non-coupled queues and a non-coupled active queue; the
		// tooltip names the condition that failed.
		if ((mayRemoveQueue())&&(!lpbam.isActiveQueueCoupled())) {
			removeQueueButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					deleteQueue();
				}});
		}else {
			removeQueueButton.setEnabled(false);
			if(lpbam.isActiveQueueCoupled())
				removeQueueButton.setToolTipText("Coupled Queues could not be deleted");
			else
				removeQueueButton.setToolTipText("There should be at least one Queue");
		}
		this.add(removeQueueButton);
		// Needed after removeAll and add so the new buttons are laid out and drawn.
		this.revalidate();
		this.repaint();
	}
}
