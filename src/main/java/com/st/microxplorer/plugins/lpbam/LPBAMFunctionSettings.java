/*
 * Builds a Swing panel for editing the active LPBAM function: a name field at the top and, in a
 * scroll pane below it, collapsible task panes of parameter widgets. Parameters from the LPBAM
 * service are sorted into tabs and groups, but widgets are made only for the "LinkedNode" tab, and
 * each widget is recorded in linkedNodePanelComponents. refreshParametersTaskPaneContainer then
 * fills those widgets from the selected IP's current values, so it must run after
 * buildParametersTaskPaneContainer. Edits come back through focusLost or actionPerformed into
 * doAction, which writes the value to the IP and then calls update to rebuild everything.
 * Property-change events from LPBAMQueueSynoptic trigger rebuilds when the selected function
 * changes or is renamed.
 */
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
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.FocusManager;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdesktop.swingx.JXTaskPane;
import org.jdesktop.swingx.JXTaskPaneContainer;

/**
 * Each parameter widget's component name is set to its parameter name, and that is how focus and
 * action events on a widget are mapped back to the parameter.
 */
public class LPBAMFunctionSettings extends JPanel implements PropertyChangeListener, ActionListener, FocusListener {

	static final Logger log = LogManager.getLogger(LPBAMFunctionSettings.class.getName());

	// Simple class to group parameters by Tab and Group
	// The aim is to create groups of tasked panel from parameters
	public class ParametersGroup extends LinkedHashMap<String, Map<String, List<String>>> {

		/**
		 * Creates the tab map and the group list on first use. LinkedHashMap and ArrayList keep
		 * insertion order. A name already in the group is not added again, so adding
		 * ("LinkedNode", "DMA", "x") twice leaves a single "x".
		 */
		public void addParameterToGroup(String tabName, String groupName, String paramName) {
			Map<String, List<String>> tabElem = this.get(tabName);
			if (tabElem == null) {
				List<String> list = new ArrayList<String>();
				list.add(paramName);
				Map<String, List<String>> map = new LinkedHashMap<String, List<String>>();
				map.put(groupName, list);
				this.put(tabName, map);
			} else {
				List<String> groupElem = tabElem.get(groupName);
				if (groupElem == null) { // group don't exists
					List<String> list = new ArrayList<String>();
					list.add(paramName);
					tabElem.put(groupName, list);
				} else {
					if (!groupElem.contains(paramName)) {
						groupElem.add(paramName);
					}
				}
			}
		}

		/**
		 * Concatenates the lists of every group in the tab, in group insertion order; an absent
		 * tab makes get return null, and the keySet call then throws NullPointerException.
		 */
		public List<String> getParametersFromTab(String tab) {
			ArrayList<String> params = new ArrayList<String>();
			Map<String, List<String>> tabElem = this.get(tab);
			List<String> myList = tabElem.keySet().stream().collect(Collectors.toList());
			for (String group : myList) {
				params.addAll(tabElem.get(group));
			}
			return params;
		}

		/**
		 * Returns a new list holding the group's names, so callers can change it without touching
		 * the map; a missing tab or group throws NullPointerException.
		 */
		public List<String> getParametersFromGroup(String tab, String group) {
			ArrayList<String> params = new ArrayList<String>();
			Map<String, List<String>> tabElem = this.get(tab);
			params.addAll(tabElem.get(group));
			return params;
		}

		/**
		 * Group names come back in insertion order, which is the order in which the task panes are
		 * built.
		 */
		public List<String> getGroupsFromTab(String tab) {
			Map<String, List<String>> tabElem = this.get(tab);
			return tabElem.keySet().stream().collect(Collectors.toList());
		}
	}

	/**
	 * Maps tab name to group name to parameter names; discoverTabNames clears and refills it for
	 * each active function.
	 */
	private ParametersGroup mapOfParametersGroups;
	private JPanel FunctionsSettingsPanel;
	/**
	 * Holds the widgets built for the LinkedNode tab. Refresh walks this list to load values, and
	 * the function-change handler checks it to see whether the focused field belongs to this
	 * panel.
	 */
	private ArrayList<Component> linkedNodePanelComponents;
	/**
	 * Set after propertyChange has committed the focused field. The next doAction call only clears
	 * it and returns, so that one following event does not write and rebuild a second time.
	 */
	private boolean doActionDone = false;

	private JLabel lblFunctionName;

	private JTextField txtFunctionName;

	private final JPanel functionNamingPanel;

	/**
	 * Create the panel.
	 */
	public LPBAMFunctionSettings() {
		this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		mapOfParametersGroups = new ParametersGroup();

		add(Box.createVerticalStrut(10));
		lblFunctionName = new JLabel("Enter the Function Name");
		txtFunctionName = new JTextField();
		txtFunctionName.setDocument(new DocumentSizeFilter(64));
		// Pressing Enter commits the name, and empty text is ignored with no error shown. On
		// success, listeners receive LPBAM_EVENT_RENAME_FUNCTION with the new name and the field
		// is reloaded from the service. On failure, the service's error text becomes the tooltip
		// and the field turns fuchsia.
		txtFunctionName.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				ILPBAMService lpbam = MxSystem.getMxMcu().getLPBAMService();
				if (lpbam != null) {
					String inputText = txtFunctionName.getText();
					if (!inputText.isEmpty()) {
						boolean success = lpbam.setFunctionUserName(lpbam.getActiveFunction(), inputText);
						if (success) {
							clearError();
							firePropertyChange(MulticonfigViewConstant.LPBAM_EVENT_RENAME_FUNCTION, "Don't care", inputText);
							refreshFunctionName();
						} else {
							lblFunctionName.setIcon(IconsList.ErrorSmall.getIcon(15, 15));
							String error = lpbam.getError();
							lblFunctionName.setToolTipText(error);
							txtFunctionName.setToolTipText(error);
							txtFunctionName.setBackground(STGraphicChart.Fuschia85percent.getColor());
						}
					}
				}
			}
		});

		txtFunctionName.addKeyListener(new KeyListener() {
			@Override
			public void keyTyped(KeyEvent e) {
			}

			@Override
			public void keyPressed(KeyEvent e) {
				// Any key press removes a displayed rename error, so the error state lasts only
				// until the user types again.
				clearError();
			}

			@Override
			public void keyReleased(KeyEvent e) {
			}
		});

		txtFunctionName.addFocusListener(new FocusListener() {

			@Override
			public void focusGained(FocusEvent e) {
			}

			@Override
			public void focusLost(FocusEvent e) {
				ILPBAMService lpbam = MxSystem.getMxMcu().getLPBAMService();
				if (lpbam != null) {
					String inputText = txtFunctionName.getText();
					// Returns early because the user-name lookup below needs an active function.
					if (lpbam.getActiveFunction() == null) {
						return;
					}
					String currentName = lpbam.getFunctionUserName(lpbam.getActiveFunction());
					// The rename is skipped when the text equals the current user name, so leaving
					// the field unchanged fires no rename event.
					if (!inputText.isEmpty() && !currentName.equals(inputText)) {
						boolean success = lpbam.setFunctionUserName(lpbam.getActiveFunction(), inputText);
						if (success) {
							clearError();
							firePropertyChange(MulticonfigViewConstant.LPBAM_EVENT_RENAME_FUNCTION, "Don't care", inputText);
							refreshFunctionName();
						} else {
							lblFunctionName.setIcon(IconsList.ErrorSmall.getIcon(15, 15));
							String error = lpbam.getError();
							lblFunctionName.setToolTipText(error);
							txtFunctionName.setToolTipText(error);
							txtFunctionName.setBackground(STGraphicChart.Fuschia85percent.getColor());
						}
					}
				}
			}
		});

		functionNamingPanel = new JPanel();
		functionNamingPanel.setLayout(new BoxLayout(functionNamingPanel, BoxLayout.X_AXIS));
		functionNamingPanel.setAlignmentX(LEFT_ALIGNMENT);
		functionNamingPanel.add(lblFunctionName);
		functionNamingPanel.add(Box.createHorizontalStrut(10));
		functionNamingPanel.add(txtFunctionName);
		functionNamingPanel.add(Box.createHorizontalStrut(10));
		add(functionNamingPanel);
		// Keeps the full maximum width but caps the height at the preferred height, so the
		// vertical BoxLayout does not stretch the naming row when the panel grows.
		int maxWidth = functionNamingPanel.getMaximumSize().width;
		functionNamingPanel.setMaximumSize(new Dimension(maxWidth, functionNamingPanel.getPreferredSize().height));
		log.debug("Preferred:" + functionNamingPanel.getPreferredSize() + "Max:"
				+ functionNamingPanel.getMaximumSize());

		FunctionsSettingsPanel = new JPanel();
		FunctionsSettingsPanel.setLayout(new BoxLayout(FunctionsSettingsPanel, BoxLayout.Y_AXIS));
		FunctionsSettingsPanel.setAlignmentX(LEFT_ALIGNMENT);
		STScrollPane stsp = new STScrollPane(FunctionsSettingsPanel);
		add(stsp);
		linkedNodePanelComponents = new ArrayList<Component>();

	}

	/**
	 * When the project's active config is empty or "?", the panel is hidden instead of rebuilt.
	 * That also fires the highlighting event through the overridden setVisible.
	 */
	public void update() {
		if (!MxSystem.getMxSystem().getProjectConfigurator().getActiveConfig().isEmpty() && !MxSystem.getMxSystem().getProjectConfigurator().getActiveConfig().equals("?")) {
		refreshFunctionName();
		buildParametersTaskPaneContainer();
		refreshParametersTaskPaneContainer();
		this.repaint();
		this.revalidate();
	}
	else{
		this.setVisible(false);
	}
	}

	/**
	 * Removes every mark a failed rename leaves behind: the icon, both tooltips and the fuchsia
	 * background.
	 */
	private void clearError() {
		lblFunctionName.setIcon(null);
		lblFunctionName.setToolTipText(null);
		txtFunctionName.setToolTipText(null);
		txtFunctionName.setBackground(Color.white);

	}

	/**
	 * Shows the naming row only while a function is active and loads that function's user name
	 * into the field.
	 */
	private void refreshFunctionName() {
		// Update the value of function name
		ILPBAMService lpbam = MxSystem.getMxMcu().getLPBAMService();
		Object selectedFunc = lpbam.getActiveFunction();
		String currFunct = "No function selected";
		if (selectedFunc != null) {
			functionNamingPanel.setVisible(true);
			currFunct = lpbam.getFunctionUserName(selectedFunc);
	    	txtFunctionName.setText(currFunct);
	    	clearError();
		} else {
			functionNamingPanel.setVisible(false);
		}
	}

	/**
	 * Clears the map first, so it holds only the parameters in the given list. A null tab becomes
	 * "LinkedNode" and an empty group becomes "Additionnal". A LinkedNode parameter whose own
	 * group was empty is dropped, so tab null with group "" gets no widget, while tab "X" with
	 * group "" lands in X/Additionnal.
	 */
	private void discoverTabNames(LinkedList<RefParameter> params) {
		mapOfParametersGroups.clear();
		for (RefParameter refParam : params) {
			String tabName = refParam.getTabName();
			if (tabName == null) {
				tabName = "LinkedNode"; // Put all IP parameters within the same tab
			}
			String groupName = refParam.getGroup();
			if (groupName.isEmpty()) {
				groupName = "Additionnal"; // default group name
			}

			if (refParam.getGroup().isEmpty() && tabName.equals("LinkedNode")) {
				// param is belong to the linked node part and no group => hidden
			} else {
				mapOfParametersGroups.addParameterToGroup(tabName, groupName, refParam.getName());
			}
		}
	}

	/**
	 * Returns the IP whose name the service gives for the active function, or null when there is
	 * no service or no active function.
	 */
	private IP getSelectedLPBAMIP() {
		ILPBAMService lpbam = MxSystem.getMxMcu().getLPBAMService();
		if (lpbam != null) {
			Object lActiveFunc = lpbam.getActiveFunction();
			if (lActiveFunc == null)
				return null;

			String lpbamIPname = lpbam.getFunctionIPName(lActiveFunc);
			return MxSystem.getMxMcu().getIP(lpbamIPname);
		}
		return null;
	}

	private String getParameterDisplayValue(RefParameter refp) {
		IP lpbamIP = getSelectedLPBAMIP();

		if (lpbamIP != null) {
			return lpbamIP.getParameterDisplayValue(refp);
		}
		return null;

	}

	/**
	 * Old widgets are removed before anything else, so a missing IP or the absence of LinkedNode
	 * parameters leaves an empty settings area.
	 */
	private void buildParametersTaskPaneContainer() {
		linkedNodePanelComponents.clear();
		FunctionsSettingsPanel.removeAll();

		// Get the selected LPBAM IP
		IP lpbamIP = getSelectedLPBAMIP();

		if (lpbamIP == null) {
			return;
		}
		lpbamIP.clearRefParameterCache();

		// Get the list of required parameters to build the taskpane

		ILPBAMService lpbam = MxSystem.getMxMcu().getLPBAMService();
		Object selectedFunc = lpbam.getActiveFunction();

		if (selectedFunc != null) {
			LinkedList<RefParameter> refParams = lpbam.getActiveFunctionParameters();
			discoverTabNames(refParams);
		}
		if (!mapOfParametersGroups.containsKey("LinkedNode")) {
			return;
		}
		JXTaskPaneContainer taskPaneContainer = new JXTaskPaneContainer();

		List<String> groups = mapOfParametersGroups.getGroupsFromTab("LinkedNode");

		for (String group : groups) {

			// Build the linked node part
			JXTaskPane tpane = new JXTaskPane();
			tpane.setTitle(group);
			tpane.setName(group);
			// Gives each parameter its own GridBag row, with the label in column 0 and the editor
			// in column 1.
			int line = 0;

			JPanel panel = new JPanel(new GridBagLayout());
			panel.setAlignmentX(Component.LEFT_ALIGNMENT);
			GridBagConstraints gbc = new GridBagConstraints();

			List<String> groupParameters = mapOfParametersGroups.getParametersFromGroup("LinkedNode", group);

			for (String paramName : groupParameters) {

				// Get the RefParameter structure from these parameter names
				RefParameter refParam = lpbamIP.getParameter(paramName);
				// A name the IP no longer knows produces no row; line is not advanced, so the
				// remaining rows stay packed.
				if (refParam == null) {
					continue;
				}

				gbc.gridy = line;
				gbc.weighty = 1;

				// Create widget depending on refParam.getType()
				// A widget is a label and some content which may be :
				// - a list : combo box
				// - a string / integer : textbox
				switch (refParam.getType()) {

				// The combo box starts empty; refresh fills its items and selection. Both the
				// label and the box carry the parameter name, so refresh can find the RefParameter
				// for each.
				case "list": {
					JLabel cbLabel = new JLabel(refParam.getComment(), JLabel.LEFT);
					cbLabel.setName(refParam.getName());
					JComboBox cb = new JComboBox();

					cb.setName(refParam.getName());
					gbc.gridx = 0;
					gbc.anchor = GridBagConstraints.WEST;
					gbc.fill = GridBagConstraints.BOTH;
					gbc.insets = new Insets(5, 0, 5, 5);

					// A weightx of 0.1 for the label against 1 for the editor gives most of the
					// extra width to the editor column.
					gbc.weightx = 0.1;
					panel.add(cbLabel, gbc);
					gbc.weightx = 1;
					gbc.gridx = 1;
					gbc.anchor = GridBagConstraints.EAST;
					gbc.fill = GridBagConstraints.HORIZONTAL;
					gbc.insets = new Insets(5, 5, 5, 0);

					panel.add(cb, gbc);
					linkedNodePanelComponents.add(cb);
					linkedNodePanelComponents.add(cbLabel);

				}

					break;

				// Integer and StringRW share a text field whose "0" is shown only until refresh
				// loads the real value. Only text fields get this panel as a focus listener;
				// action listeners are attached during refresh.
				case "integer":
				case "StringRW": {
					JLabel tfLabel = new JLabel(refParam.getComment());
					tfLabel.setName(refParam.getName());
					gbc.gridx = 0;
					gbc.anchor = GridBagConstraints.WEST;
					gbc.fill = GridBagConstraints.BOTH;
					gbc.insets = new Insets(5, 0, 5, 5);
					gbc.weightx = 0.1;
					panel.add(tfLabel, gbc);

					JTextField textField = new JTextField("0", 15);
					textField.setName(refParam.getName());
					gbc.gridx = 1;
					gbc.anchor = GridBagConstraints.EAST;
					gbc.fill = GridBagConstraints.HORIZONTAL;
					gbc.insets = new Insets(5, 5, 5, 0);
					gbc.weightx = 1;

					panel.add(textField, gbc);
					textField.addFocusListener(this);

					linkedNodePanelComponents.add(tfLabel);
					linkedNodePanelComponents.add(textField);
				}
					break;
				// Other types get no widget, but line still advances.
				default:
					break;
				}
				tpane.add(panel);
				line++;
			}

			tpane.setCollapsed(false);

			// Add the panel to the taskPane Container
			taskPaneContainer.add(tpane);
		}
		FunctionsSettingsPanel.add(taskPaneContainer);
	}

	/**
	 * Looks each recorded widget's name up on the IP again. Labels go through the same path: they
	 * are neither combo boxes nor text fields, so only their visibility and enabled state change.
	 */
	private void refreshParametersTaskPaneContainer() {

		// Get the selected LPBAM IP
		IP lpbamIP = getSelectedLPBAMIP();
		if (lpbamIP == null) {
			return;
		}
		lpbamIP.clearRefParameterCache();

		for (Component comp : linkedNodePanelComponents) {
			String paramName = comp.getName();
			// Get comp associated RefParameter

			RefParameter refParam = lpbamIP.getParameter(paramName);
			if (refParam != null) {
				// Common stuff
				String currentParamValue = getParameterDisplayValue(refParam);
				// The action listener is detached while items and the selection are reset, so
				// these programmatic changes do not reach doAction; it is attached again
				// afterwards.
				if (comp instanceof JComboBox) {
					((JComboBox) comp).removeActionListener(this);
					((JComboBox) comp).removeAllItems();
					// index counts only values that pass isPossibleValue, so it matches the combo
					// position. For example, with values A, B, C, B excluded and C current, the
					// items are A and C and the selection is 1.
					int index = 0;
					int currentValueIndex = -1;
					for (RefParameter.ParamValue paramValue : refParam.getPossibleValues()) {

						if (refParam.isPossibleValue(paramValue.getValue())) {
							((JComboBox) comp).addItem(paramValue.getComment());
							if (paramValue.getValue().equals(currentParamValue)) {
								currentValueIndex = index;
							}
							index++;
						}
						// If the current value matches no item, the combo keeps the first item,
						// which addItem selected automatically.
						if (currentValueIndex != -1)
							((JComboBox) comp).setSelectedIndex(currentValueIndex);
					}

					((JComboBox) comp).addActionListener(this);
				}

				// Removing this first keeps refresh from adding a second action listener to a
				// field that already has one.
				if (comp instanceof JTextField) {
					((JTextField) comp).removeActionListener(this);
					
					if (refParam.getType().equals("StringRW")) {
						// The range check applies only to numeric StringRW values whose min and
						// max are both finite; every other value is shown unchanged.
						if (isNumeric(currentParamValue) && (Double.isFinite(refParam.getMax()) && (Double.isFinite(refParam.getMin())))) {
							// When the value is out of range, the label whose text equals the
							// parameter comment gets the error icon and a bounds tooltip, cast to
							// int. The field turns fuchsia but still shows the value, and the IP
							// parameter is reset to its default. For min 0, max 255 and value 300,
							// the tooltip reads 0 and 255.
							if (Double.parseDouble(currentParamValue) <= refParam.getMax() && Double.parseDouble(currentParamValue) >= refParam.getMin()) {
								((JTextField) comp).setText(currentParamValue);
							} else {
								// Value out of range: flag the label and the field
								for (Component comp1 : linkedNodePanelComponents) {

									if (comp1 instanceof JLabel) {

										if (((JLabel) comp1).getText().equals(refParam.getComment())) {
											((JLabel) comp1).setIcon(IconsList.ErrorSmall.getIcon(15, 15));
											((JLabel) comp1).setToolTipText("Value must in range of " + (int) refParam.getMin() + " and " + (int) refParam.getMax());
										}
									}
								}
								((JTextField) comp).setBackground(STGraphicChart.Fuschia85percent.getColor());
								((JTextField) comp).setText(currentParamValue);
								((JTextField) comp).setToolTipText("Value must in range of " + (int) refParam.getMin() + " and " + (int) refParam.getMax());
								lpbamIP.setParameterValue(paramName, refParam.getDefaultValue());
							}
						}
						else
							((JTextField) comp).setText(currentParamValue);
					}
					else
						((JTextField) comp).setText(currentParamValue);

					((JTextField) comp).addActionListener(this);
				}
				// Hidden parameters hide their widgets; visible ones are enabled unless they are
				// read-only.
				if (refParam.isVisible() == false) {
					comp.setVisible(false);
				} else {
					comp.setVisible(true);
					comp.setEnabled(!refParam.isReadOnly());
				}
			} else {
				// A widget whose parameter the IP no longer has is hidden, not removed.
				comp.setVisible(false);
			}

		}

	}

	/**
	 * Maps a displayed combo comment back to its stored value. The first match wins, and null is
	 * returned when no comment matches.
	 */
	private String getStringValue(RefParameter refParam, String comment) {
		for (RefParameter.ParamValue val : refParam.getPossibleValues()) {
			if (val.getComment().equals(comment)) {
				return val.getValue();
			}
		}
		return null;
	}

	/**
	 * Accepts anything Double.parseDouble accepts, including " 12 ", "1e3" and "NaN"; null gives
	 * false.
	 */
	public boolean isNumeric(String strNum) {
		if (strNum == null) {
			return false;
		}
		try {
			Double.parseDouble(strNum);
		} catch (NumberFormatException nfe) {
			return false;
		}
		return true;
	}

	/**
	 * Turns widget text into the value to store, or null to reject it. Integer text is kept if
	 * isPossibleIntegerValue accepts it. StringRW text is rejected only when it is numeric, the
	 * bounds are finite and it falls outside them: with min 0 and max 10, "11" gives null and
	 * "abc" is kept. Any other type is mapped as a combo comment. keyReleased is not used.
	 */
	private String getValue(RefParameter refParam, String comment, boolean keyReleased) {
		if (refParam.getType().equals("integer")) {
			boolean isOK = refParam.isPossibleIntegerValue(comment);
			if (!isOK) {
				return null;
			}
			return comment;
		}else if (refParam.getType().equals("StringRW")) {
			if (isNumeric(comment) && (Double.isFinite(refParam.getMax()) && (Double.isFinite(refParam.getMin())))) {
				if (Double.parseDouble(comment) > refParam.getMax()) {
					return null;
				}
				else if (Double.parseDouble(comment) < refParam.getMin()) {
					return null;
				}
				else
					return comment;
			} 
			return comment;
		}
		return getStringValue(refParam, comment);
	}

	/**
	 * Scans the IP's required parameters for the field's name. A hidden parameter or a rejected
	 * value writes nothing. The result of the first accepted write is returned, and false
	 * otherwise.
	 */
	private boolean setTextFieldValue(JTextField jTextField, boolean keyReleased) {
		String paramName = jTextField.getName();

		// Get the selected LPBAM IP
		IP lpbamIP = getSelectedLPBAMIP();

		if (lpbamIP != null) {
			List<RefParameter> refParams = lpbamIP.getAllRequiredRefParameters();
			for (RefParameter refp : refParams) {
				if (refp.getName().equals(paramName)) {
					if (refp.isVisible()) {
						String newValue = getValue(refp, jTextField.getText(), false);
						if (newValue != null)
							return lpbamIP.setParameterValue(paramName, newValue);
					}
				}
			}
		}
		return false;
	}

	/**
	 * Writes only when the mapped value differs from the IP's current one, so reselecting the item
	 * already set does nothing. A null selection or an unmapped comment also writes nothing.
	 */
	private boolean setComboBoxValue(JComboBox jComboBox) {
		String paramName = jComboBox.getName();
		RefParameter currRefp = null;
		// Get the selected LPBAM IP
		IP lpbamIP = getSelectedLPBAMIP();

		if (lpbamIP != null) {
			List<RefParameter> refParams = lpbamIP.getAllRequiredRefParameters();
			for (RefParameter refp : refParams) {
				if (refp.getName().equals(paramName)) {
					if (refp.isVisible()) {
						currRefp = refp;
						if (jComboBox.getSelectedItem() != null) {
							String newValue = getValue(currRefp, (String) jComboBox.getSelectedItem(), false);
							if (newValue != null) {
								String currValue = lpbamIP.getParameterValue(currRefp);
								if (!currValue.equals(newValue)) {
									return lpbamIP.setParameterValue(paramName, newValue);
								}
							}
						}

					}
				}
			}
		}
		return false;
	}

	/**
	 * The shared commit path for both listeners. The write's boolean result is ignored, and update
	 * then rebuilds every widget, so a rejected entry is replaced by the value the IP still holds.
	 */
	private void doAction(Object source, boolean keyReleased) {
		// A pending flag consumes this call without writing or rebuilding.
		if(doActionDone) {
			doActionDone=false;
			return ;
		}
		if (source instanceof JTextField) {
			setTextFieldValue((JTextField) source, keyReleased);
		} else if (source instanceof JComboBox)
			setComboBoxValue((JComboBox) source);
		update();
	}

	@Override
	public void focusGained(FocusEvent e) {
	}

	@Override
	public void setVisible(boolean aFlag) {
		super.setVisible(aFlag);
		// Boolean old and new values always differ here, so the highlighting event fires on every
		// call, even when the visibility did not change.
		firePropertyChange(MulticonfigViewConstant.LPBAM_EVENT_FUNCTION_HIGLIGHTING, !aFlag, aFlag);

	}

	@Override
	public void focusLost(FocusEvent e) {
		// Only parameter text fields registered this panel as a focus listener, so the source is
		// always one of them.
		doAction(e.getComponent(), false);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		Object source = e.getSource();
		doAction(source, false);
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		// Events from any other source are ignored.
		if (evt.getSource() instanceof LPBAMQueueSynoptic) {
			switch (evt.getPropertyName()) {
			case MulticonfigViewConstant.LPBAM_EVENT_SELECTED_FUNCTION_IS_CHANGING:
				// Do the selected parameter textfield validation/change
				Component focusOwner =FocusManager.getCurrentManager().getFocusOwner();
				// Commits the focused parameter field right away; doActionDone then makes the next
				// doAction call return early.
				if (focusOwner instanceof JTextField && linkedNodePanelComponents.contains(focusOwner)) {					
					doAction(focusOwner, true);
					doActionDone = true;
				}
			break;
			case MulticonfigViewConstant.LPBAM_EVENT_SELECT_FUNCTION:
				// Build a new panel for this function
				ILPBAMService lpbam = MxSystem.getMxMcu().getLPBAMService();
				Object selectedFunc = lpbam.getActiveFunction();
				// With an active function, errors are cleared and the widgets are rebuilt before
				// they are filled. Without one, the naming row is hidden and the parameter area is
				// emptied.
				if (selectedFunc != null) {
					clearError();
					buildParametersTaskPaneContainer();
					refreshParametersTaskPaneContainer();
					refreshFunctionName();
				} else {
					refreshFunctionName();
					FunctionsSettingsPanel.removeAll();
				}
				this.revalidate();
				this.repaint();
				break;
			case MulticonfigViewConstant.LPBAM_EVENT_RENAME_FUNCTION:
				// This panel fires the same event name itself after a successful rename, so the
				// field is reloaded from the service.
				refreshFunctionName();
				this.revalidate();
				this.repaint();
				break;
			default:
				break;
			}
		}
	}

}
