package com.st.microxplorer.plugins.lpbam;

import com.st.microxplorer.customgui.IconsList;
import com.st.microxplorer.customgui.STGraphicChart;
import com.st.microxplorer.mcu.IP;
import com.st.microxplorer.mcu.RefParameter;
import com.st.microxplorer.mcu.lpbam.ILPBAMService;
import com.st.microxplorer.mxsystem.MxSystem;
import com.st.microxplorer.stobjects.STScrollPane;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.jdesktop.swingx.JXTaskPane;
import org.jdesktop.swingx.JXTaskPaneContainer;

/**
 * Queue Parameters Panel for LPBAM Project 
 * 
 */
public class QueueSettingsPanel   extends JPanel implements ActionListener,
		FocusListener {

	/**
	 * Parameter groups discovered from the active queue parameters. Only the "LinkedNode" tab is
	 * displayed.
	 */
	private ParametersGroupSplitter mapOfParametersGroups;
	/**
	 * Components built for the current queue IP. Each is named after its parameter, and refresh
	 * and the setters find the parameter through that name. Cleared on every rebuild.
	 */
	private ArrayList<Component> linkedNodePanelComponents;
	// GUI components
	private JLabel lblQueueName;
	private JTextField txtQueueName;
	private JCheckBox cbCircularMode;

	
	/**
	 * The queue IP the components were built for. refresh compares it with the service's IP to
	 * decide on a rebuild.
	 */
	private IP lpbamQueueIP;
	private final JXTaskPaneContainer tpQueueParamSettings;
	
	QueueSettingsPanel() {
		initComponents();
		linkedNodePanelComponents =  new ArrayList<Component> ();
		
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		setAlignmentX(Component.LEFT_ALIGNMENT);
		JPanel dummy = new JPanel();
		dummy.setLayout(new BoxLayout(dummy, BoxLayout.X_AXIS));
		dummy.add(lblQueueName);
		dummy.add(txtQueueName);
		dummy.setMaximumSize(new Dimension(Integer.MAX_VALUE, dummy.getPreferredSize().height));
		add(dummy);
		dummy = new JPanel();
		dummy.setLayout(new BoxLayout(dummy, BoxLayout.X_AXIS));
		dummy.setAlignmentX(Component.LEFT_ALIGNMENT);
		tpQueueParamSettings = new JXTaskPaneContainer();
		dummy.add(tpQueueParamSettings);
		STScrollPane stsp = new STScrollPane(dummy);

		add(stsp);
	}

	// Creates the queue name field and the circular mode check box with their listeners.
	private void initComponents() {
		cbCircularMode=new JCheckBox("Circular Mode");
		cbCircularMode.addActionListener(new ActionListener () {
			public void actionPerformed(final ActionEvent e) {
				ILPBAMService lpbam =MxSystem.getMxMcu().getLPBAMService();
				if(null != lpbam) {
					lpbam.setQueueCircularMode(lpbam.getActiveQueue(), cbCircularMode.isSelected());
					refresh();
					// Old and new values differ and are not null, so firePropertyChange always
					// delivers the event.
					QueueSettingsPanel.this.firePropertyChange(MulticonfigViewConstant.LPBAM_EVENT_CIRCULAR_QUEUE, "Dont care", "Never Mind");
				}
			}
		});
		lblQueueName = new JLabel("Enter the Queue Name");
		txtQueueName = new JTextField();
		txtQueueName.setDocument(new DocumentSizeFilter(64));
		txtQueueName.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				ILPBAMService lpbam =MxSystem.getMxMcu().getLPBAMService();
				if (null != lpbam) {
					String inputText = txtQueueName.getText();
					// An empty name is not sent to the service. The next focus loss restores the
					// stored name through refresh.
					if(!inputText.isEmpty()){
						boolean success = lpbam.setQueueUserName(lpbam.getActiveQueue(),inputText);
						if (success){
							clearQueueNamingError();
							
							// notify the main vpanes of a valid name.
							SwingUtilities.invokeLater(new Runnable(){
								@Override
								public void run() {
									QueueSettingsPanel.this.firePropertyChange(MulticonfigViewConstant.LPBAM_EVENT_CHANGE_QUEUE_NAME, "Don't care", "Never Mind");
								}
							});
							
						}
						// Something wrong... put error on label
						else{
							// Error in the plugin, SetName fail, 
							String error=lpbam.getError();
							lblQueueName.setIcon(IconsList.ErrorSmall.getIcon(15,15));
							lblQueueName.setToolTipText(error);
							txtQueueName.setToolTipText(error);	
							txtQueueName.setBackground(STGraphicChart.Fuschia85percent.getColor());
						}
					}
				}
			}
		});
		txtQueueName.addKeyListener(new KeyListener () {
			@Override
			public void keyTyped(KeyEvent e) {}
			@Override
			public void keyPressed(KeyEvent e) {
				clearQueueNamingError();
			}
			@Override
			public void keyReleased(KeyEvent e) {}
		});
		txtQueueName.addFocusListener(new FocusListener () {
			@Override
			public void focusGained(FocusEvent e) {
			}
			@Override
			public void focusLost(FocusEvent e) {
				// A name not confirmed with Enter is replaced by the stored name, because refresh
				// rewrites the field.
				clearQueueNamingError();
				refresh();
			}
		});
	}
	private void clearQueueNamingError(){
		lblQueueName.setIcon(null);						
		lblQueueName.setToolTipText(null);
		txtQueueName.setToolTipText(null);
		txtQueueName.setBackground(Color.white);
	}
	private String getParameterDisplayValue(RefParameter refp) {
		if(lpbamQueueIP!=null)
			return lpbamQueueIP.getParameterDisplayValue(refp);
		else
			return null;
	}
	
	/**
	 * Maps a displayed comment back to its stored value. With duplicate comments the first match
	 * wins. Returns null when nothing matches.
	 */
	private String getStringValue(RefParameter refParam,String comment) {
		for (RefParameter.ParamValue val : refParam.getPossibleValues()) {
			if (val.getComment().equals(comment)) {
				return val.getValue();
			}
		}
		return null;
	}

	
	
	/**
	 * Hidden while the active configuration is empty or "?".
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



	
	// To be called only when switch config.
	private void updateParametersTaskPaneContainer(){
		// Clear the list of JComboBox or JTextField changed since last build of components
		linkedNodePanelComponents.clear();
		
		// If We don't have a real IP, don't construct the components
		if(lpbamQueueIP==null)
			return;
		
		// If no group is defined, don't construct the components
		if (!mapOfParametersGroups.containsKey("LinkedNode")) {
			// The panes of a previous queue are removed, so none is left unrefreshed.
			tpQueueParamSettings.removeAll();
			repaint();
			revalidate();
			return;
		}
		// remove all contains tasks group...
		tpQueueParamSettings.removeAll();
			
		// Fill the circular mode
		final JXTaskPane tpQueueCircularity = new JXTaskPane();
		tpQueueCircularity.setTitle("Queue Circularity Configuration");
		// The same check box instance is added to each new pane. Swing removes it from its
		// previous parent first.
		tpQueueCircularity.add(cbCircularMode);
		tpQueueParamSettings.add(tpQueueCircularity);
		
		List<String> groups = mapOfParametersGroups.getGroupsFromTab("LinkedNode");
		for (String group : groups) {
			// For each group create a JDXPane
			final JXTaskPane tpane = new JXTaskPane();
			// Name is group name
			tpane.setTitle(group);
			tpane.setName(group);
			JPanel panel = new JPanel(new GridBagLayout());
			panel.setAlignmentX(Component.LEFT_ALIGNMENT);
			
			GridBagConstraints gbc = new GridBagConstraints();
			// One line per parameters
			int line = 0;
			List<String> groupParameters = mapOfParametersGroups
					.getParametersFromGroup("LinkedNode", group);
			// Parameters unknown to the IP are skipped and take no row. Types other than list,
			// integer and StringRW get no component.
			for (String paramName : groupParameters) {
				// For each parameter create the couple (label + component)
				// the column 0 will contain all labels
				// the column 1 will contain all values
				RefParameter refParam = lpbamQueueIP.getParameter(paramName);
				if (refParam == null)
					continue;
				gbc.gridy = line;
				gbc.weightx = 1;
				gbc.weighty = 1;
				
				switch (refParam.getType()) {
					case "list":
						// General case for standard list
						final JLabel cbLabel = new JLabel(refParam.getComment(),
								SwingConstants.LEFT);
						cbLabel.setName(refParam.getName());
						final JComboBox cb = new JComboBox();
						cb.setName(refParam.getName());

						gbc.gridwidth = 1;
						gbc.gridheight = 1;
						gbc.gridx = 0;
						gbc.anchor = GridBagConstraints.EAST;
						gbc.fill = GridBagConstraints.BOTH;
						gbc.insets = new Insets(5, 0, 5, 5);
						panel.add(cbLabel, gbc);
						gbc.gridx = 1;
						gbc.anchor = GridBagConstraints.EAST;
						gbc.fill = GridBagConstraints.HORIZONTAL;
						gbc.insets = new Insets(5, 5, 5, 0);
						panel.add(cb, gbc);
	
						// Ajoute cb aux Combobox de la gestion
						
						linkedNodePanelComponents.add(cb);
						
						// ajoute cbLabel aux Tooltip
						
						linkedNodePanelComponents.add(cbLabel);
						
						break;

					case "integer":
					case "StringRW":
						final JLabel tfLabel = new JLabel(refParam.getComment(),
								SwingConstants.LEFT);
						tfLabel.setName(refParam.getName());
						// The value shown here is overwritten by refresh.
						final JTextField textField = new JTextField("0");
						textField.setName(refParam.getName());
						gbc.anchor = GridBagConstraints.EAST;
						gbc.fill = GridBagConstraints.BOTH;
						gbc.insets = new Insets(5, 0, 5, 5);
						gbc.gridx = 0;
						panel.add(tfLabel, gbc);
						gbc.gridx = 1;
						gbc.anchor = GridBagConstraints.EAST;
						gbc.fill = GridBagConstraints.HORIZONTAL;
						gbc.insets = new Insets(5, 5, 5, 0);
						panel.add(textField, gbc);

						// Text fields commit on focus loss here and on Enter through the action
						// listener added in refresh.
						textField.addFocusListener(this);
						
						// Even labels...We do this for TT
						linkedNodePanelComponents.add(tfLabel);
						linkedNodePanelComponents.add(textField);

						break;
		
					default:
						break;
				}

				tpane.add(panel);
				line++;
				// End of parametres loop
			}
			tpane.setCollapsed(false);
			tpQueueParamSettings.add(tpane);
		}
		// lpbamQueueIP is already assigned before this method is called from refresh, so this
		// nested refresh fills the values without rebuilding again.
		refresh();
		repaint();
		revalidate();
	}
	// Refresh the currents values
	public void refresh() {

		// If We don't have a real Instance or of the keys settings of default,
		// don't refresh.
		ILPBAMService lpbam =MxSystem.getMxMcu().getLPBAMService();
		if (lpbam==null)
			return;
		
		// Need to rebuild all the group as well ?
		if(lpbamQueueIP==null || lpbamQueueIP!=lpbam.getLPBAMQueueIP()){
			mapOfParametersGroups = new ParametersGroupSplitter();
			LinkedList<RefParameter> listofParam = lpbam.getActiveQueueParameters();
		    if (listofParam != null)
				mapOfParametersGroups = ParametersGroupSplitter
						.discoverTabNames(listofParam);
			lpbamQueueIP = lpbam.getLPBAMQueueIP();
			// Without a queue IP, the name and circular mode are not updated.
			if(lpbamQueueIP==null)
				return;
			updateParametersTaskPaneContainer();
		}
		String queueName = lpbam.getQueueUserName(lpbam.getActiveQueue());
		txtQueueName.setText(queueName);
		cbCircularMode.setSelected(lpbam.isQueueCircular());
		// The circular mode and the name of a coupled queue cannot be changed from here.
		cbCircularMode.setEnabled(!lpbam.isActiveQueueCoupled());
		txtQueueName.setEnabled(!lpbam.isActiveQueueCoupled());
		
		//	retrieve all params from the IP
		lpbamQueueIP.clearRefParameterCache();
		// loop on all GUI components, Comobox or textfield we maintained
		for(Component comp:linkedNodePanelComponents){
			String paramName = comp.getName();
			RefParameter refParam = lpbamQueueIP.getParameter(paramName);
			if(refParam!=null){
				String currentParamValue=getParameterDisplayValue( refParam);
				if (comp instanceof JComboBox ){
					// remove all items, before filling of new possiblevalue....
					((JComboBox) comp).removeActionListener(this);
					((JComboBox) comp).removeAllItems();
					int index=0;
					int currentValueIndex=-1;
					for(RefParameter.ParamValue paramValue:refParam.getPossibleValues()) {
						// Only values the parameter currently accepts are listed, and index counts
						// listed items only, so it matches the combo position. With possible
						// values A, B, C, B not accepted and C current, C is at index 1.
						if (refParam.isPossibleValue(paramValue.getValue())) {
							((JComboBox) comp).addItem(paramValue.getComment()); // push the possible value in the combo
									if(paramValue.getValue().equals(currentParamValue)){ // set index for selection
										currentValueIndex=index;
									}
							index++;					
						}
						if(currentValueIndex!=-1){
							((JComboBox) comp).setSelectedIndex(currentValueIndex); // Select the CI value
						}
					}
					((JComboBox) comp).addActionListener(this);
				}
				if (comp instanceof JTextField ){
					//sets Name value on textField.
					((JTextField) comp).removeActionListener(this);
					((JTextField) comp).setText(currentParamValue);
					((JTextField) comp).addActionListener(this);
				}
				
				// Hidden parameters hide their component. Visible read-only ones are shown
				// disabled.
				if(!refParam.isVisible()){
					comp.setVisible(false);
				} else {
					comp.setVisible(true);
					comp.setEnabled(!refParam.isReadOnly());
				}
			}else{
				// Components whose parameter no longer exists on the IP are hidden.
				comp.setVisible(false);
			}
		}
	}

	

	
	// returns valid Refparameter Value or null
	// Return the value of this string as stored in the IP.
	private String getValue(RefParameter refParam, String comment, boolean keyReleased) {
		
		// For restricted type return the int stringvalue if value is Ok
		if (refParam.getType().equals("integer")) {	
			if (refParam.isPossibleIntegerValue(comment)) {
				return comment;
			} 
			return null;
		}
		
		// For free type return the raw value
		else if(refParam.getType().equals("StringRW")){			
			return comment;
		}
		// For list (normal, bool,...) get the represented value
		return getStringValue(refParam, comment);
	}

	/**
	 * Always refreshes, so a rejected value is replaced by the value the IP holds.
	 */
	private void doAction(final Object source, boolean keyReleased) {
		if (source instanceof JTextField) {
			setTextFieldValue((JTextField) source,keyReleased);
		} else if (source instanceof JComboBox) {
			setComboBoxValue((JComboBox) source);
		}
		// Update the displayed values
        refresh();
	}

	

	
	// Sets the IP parameter mapped on the text field
	
	private boolean setTextFieldValue(JTextField jTextField, boolean keyReleased) {
		String paramName = jTextField.getName();

		// If We don't have a real IP, don't refresh.
		if (lpbamQueueIP != null) {
			RefParameter refp;
			// Only required parameters are searched. Hidden ones are never written. The first
			// visible match with a valid value returns.
			List<RefParameter> refParams = lpbamQueueIP.getAllRequiredRefParameters();
			Iterator<RefParameter> iter = refParams.iterator();
			// Refparam found, set now the parameter value
			while (iter.hasNext()) {
				refp = iter.next();
				if (refp.getName().equals(paramName)) {
					if (refp.isVisible()){
						String newValue = getValue(refp, jTextField.getText(),false);
						if (newValue != null){
							return lpbamQueueIP.setParameterValue(paramName, newValue);
						}
					}
				}
			}
		}
		return false;
	}

	// Sets the IP parameter mapped on the combo box, only if its value changes
	private boolean setComboBoxValue(JComboBox jComboBox) {
		String paramName = jComboBox.getName();
		RefParameter refp, currRefp = null;
		String currValue, newValue;

		// If We don't have a real IP, don't refresh.
		if (lpbamQueueIP != null) {
			List<RefParameter> refParams = lpbamQueueIP.getAllRequiredRefParameters();
			Iterator<RefParameter> iter = refParams.iterator();
			while (iter.hasNext()) {
				refp = iter.next();
				if (refp.getName().equals(paramName)) {
					if (refp.isVisible()) {
						currRefp = refp;
						if (jComboBox.getSelectedItem() != null) {
							newValue = getValue(currRefp,(String) jComboBox.getSelectedItem(),false);
							
							if (newValue != null) {
								currValue = lpbamQueueIP.getParameterValue(currRefp);
								// Effective Change
								if (!currValue.equals(newValue)) {
									return lpbamQueueIP.setParameterValue(paramName, newValue);
								}
							}
						}
					}
				}
			}
		}
		return false;
	}
	
	@Override
	public void actionPerformed(final ActionEvent e) {
		Object source = e.getSource();
		doAction(source,false);
	}

	@Override
	public void focusGained(FocusEvent e) {
	}

	// Focus lost
	@Override
	public void focusLost(FocusEvent e) {
		// Only the parameter text fields are registered with this focus listener, so a focus loss
		// commits a text field's value.
		Object source = e.getComponent();
		doAction(source,false);
	}
	
}
