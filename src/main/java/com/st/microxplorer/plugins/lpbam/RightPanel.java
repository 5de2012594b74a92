package com.st.microxplorer.plugins.lpbam;

import com.st.microxplorer.customgui.STGraphicChart;
import com.st.microxplorer.mcu.lpbam.ILPBAMService;
import com.st.microxplorer.mxsystem.MxSystem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * Panel with a header displaying the current configuration / selection, above the function or queue settings
 */
public class RightPanel extends JPanel implements PropertyChangeListener {

	/**
	 * Shows the configuration, scenario and queue path, plus the function when the function panel
	 * is visible.
	 */
	private final JLabel header;
	private LPBAMFunctionSettings functionPanel;
	private final QueueSettingsPanel queuePanel;

	/**
	 * Both panels are stacked, and the selection events decide which one is visible.
	 */
	public RightPanel(QueueSettingsPanel queueSettings,LPBAMFunctionSettings fctPanel) {
		setLayout(new BorderLayout());
		
		setBackground(STGraphicChart.VeryLightGray.getColor());
		
		// build header
		header = new JLabel();
		queuePanel = queueSettings;
		functionPanel= fctPanel;
		// Change size and style of label
		final Font newLabelFont = new Font(header.getFont().getName(),
				Font.BOLD, +header.getFont().getSize() + 5);
		header.setFont(newLabelFont);
		header.setOpaque(true);
		header.setBackground(STGraphicChart.VeryLightGray.getColor());

		header.setHorizontalAlignment(SwingConstants.CENTER);
		add(header,BorderLayout.NORTH);
		
		JPanel centerPanel = new JPanel();
		centerPanel.setLayout(new BoxLayout(centerPanel, BoxLayout.Y_AXIS));
		centerPanel.add(functionPanel);
		centerPanel.add(queuePanel);
		add(centerPanel, BorderLayout.CENTER);
		
		setBorder(BorderFactory.createLineBorder(Color.black, 2));
		
	}

	
	// refresh the label to display current informations on both left and right panels.
	private void refreshHeader() {
		// With configuration "C1", scenario "S", queue "Q", function IP "LPBAM_X" and user name
		// "f", the header is "C1/S/Q/_X:f". Every "LPBAM" is removed from the IP name.
		String curConf = MxSystem.getMxSystem()
				.getLPBAMProjectConfigurator().getActiveConfig();
		ILPBAMService lpbam = MxSystem.getMxMcu().getLPBAMService();
		
		String location = curConf;
		// Get the current Selected scenario
		Object lActiveScenario = lpbam.getActiveScenario();		
		if(lActiveScenario!=null){
			String currScenario = lpbam.getScenarioName(lActiveScenario);
			// An empty scenario or queue name adds nothing, so no empty path segment appears.
			location += (currScenario.isEmpty()) ? "" : "/"
					+ currScenario;
		}
		Object lActiveQueue = lpbam.getActiveQueue();
		if(lActiveQueue!=null){
			String curQueueName = lpbam.getQueueUserName(lActiveQueue);
			location +=(curQueueName.isEmpty()) ? "":"/"+curQueueName;
		}
		String currFunct = "";
		if (functionPanel.isVisible()){
			Object selectedFunc=lpbam.getActiveFunction();
			// When the function panel is visible and nothing is selected, this text is appended
			// without a separator.
			currFunct="No function selected";
			if(selectedFunc!=null){
				currFunct="/"+lpbam.getFunctionIPName(selectedFunc).replaceAll("LPBAM","")+":"+ lpbam.getFunctionUserName(selectedFunc) ;
			}
		}
		header.setText((location + currFunct));
		header.setToolTipText(location + currFunct);
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		switch(evt.getPropertyName()){			
			case MulticonfigViewConstant.LPBAM_EVENT_RENAME_CONFIGURATION : // trigger after a config renaming
				// refresh the header
				refreshHeader();
			break;
		case MulticonfigViewConstant.LPBAM_EVENT_RENAME_FUNCTION : // trigger after a Function renaming
		case MulticonfigViewConstant.LPBAM_EVENT_CHANGE_QUEUE_NAME : // trigger after a Queue renaming
			// update the header
			refreshHeader();
		break;
		case MulticonfigViewConstant.LPBAM_EVENT_SELECT_QUEUE: // called when A queue is selected in the MCU
			// Selecting a queue hides the function panel and reloads the queue values before the
			// header is rebuilt.
			functionPanel.setVisible(false);
			queuePanel.setVisible(true);
			queuePanel.refresh();
			refreshHeader();
			break;
		case  MulticonfigViewConstant.LPBAM_EVENT_SELECT_FUNCTION : // trigged after a Queue Node is selected (lpbam function)
			// Selecting a function does not refresh the hidden queue panel.
			functionPanel.setVisible(true);
			queuePanel.setVisible(false);
			refreshHeader();
		break;
		default:
		break;
		}
	}

	/**
	 * Same visibility rule as the queue panel: hidden while the active configuration is empty or
	 * "?".
	 */
	public void update() {
		if (MxSystem.getMxSystem().getProjectConfigurator()
				.getActiveConfig().isEmpty()
				|| MxSystem.getMxSystem().getProjectConfigurator()
				.getActiveConfig().equals("?"))
			setVisible(false);
		else 
			setVisible(true);
	}
}
