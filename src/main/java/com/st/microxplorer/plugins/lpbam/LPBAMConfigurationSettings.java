/*
 * Builds the LPBAM side panel: a tree of applications, each holding one scenario and its queues,
 * above collapsible panes with the active application's peripheral settings and a toolbox of
 * function buttons. Tree clicks, popup actions and in-place edits become calls on the MCU's LPBAM
 * service or the configuration manager, or property-change events named by MulticonfigViewConstant
 * that other panels act on. Events from the queue selection, queue settings and queue synoptic
 * panels come back through propertyChange. Most handlers end by rebuilding the whole tree with
 * buildApplicationsTree, then re-expanding the active application and reselecting its active
 * queue.
 */
package com.st.microxplorer.plugins.lpbam;

import com.st.components.swing.GuiUtils;
import com.st.microxplorer.ctxdoc.CtxDoc;
import com.st.microxplorer.ctxdoc.ICtxDocContext;
import com.st.microxplorer.ctxdoc.PanelToolTipUI;
import com.st.microxplorer.customgui.IconsList;
import com.st.microxplorer.customgui.STGraphicChart;
import com.st.microxplorer.db.TechDoc;
import com.st.microxplorer.maingui.MainPanel;
import com.st.microxplorer.maingui.McuSelectorResult;
import com.st.microxplorer.maingui.MicroXplorer;
import com.st.microxplorer.mcu.IP;
import com.st.microxplorer.mcu.Mode;
import com.st.microxplorer.mcu.lpbam.ILPBAMService;
import com.st.microxplorer.mcu.lpbam.LPBAMService;
import com.st.microxplorer.mcufinder.db.McuInfo;
import com.st.microxplorer.mxsystem.MxSystem;
import com.st.microxplorer.peripheralpanel.PeripheralTree;
import com.st.microxplorer.plugin.IPluginColorsManager;
import com.st.microxplorer.stobjects.STScrollPane;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultCellEditor;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.jdesktop.swingx.JXTaskPane;
import org.jdesktop.swingx.JXTaskPaneContainer;

public class LPBAMConfigurationSettings extends JPanel implements PropertyChangeListener, ICtxDocContext {

	/**
	 * Type tags stored in MulticonfigNode.mType; the renderer, editor, popup and mouse handler all
	 * branch on them. ADDQUEUE and ADDCONF are also the visible labels of the two action nodes,
	 * because getLabel falls back to the type for them.
	 */
	private final String ROOTCONF = "rootConf";
	private static final String CONFNODE = "configNode";
	private static final String SCENARIONODE = "ScenarioNode";
	private static final String QUEUENODE = "QueueNode";
	private static final String ADDQUEUE = "Add Queue";
	private String ADDCONF = "Add Application";
	private JTree mJTree;
	private TreePopup mTreePopup;
	/**
	 * Coordinates of the last mouse release on the tree, kept so rename() can start editing the
	 * row under the click that opened the popup.
	 */
	private int mPosX, mPosY;
	/**
	 * Node under the last mouse release; the popup's Delete action for an application uses its
	 * label.
	 */
	private MulticonfigNode mFoundNode;
	/**
	 * Application nodes added by the last tree rebuild, in the same order as the root's children.
	 */
	private ArrayList<MulticonfigNode> multiconfigNodeList = new ArrayList<MulticonfigNode>();
	private MulticonfigNode mRootNode = new MulticonfigNode(ROOTCONF, "LPBAM Manager");
	private ComponentTreeModel mTreeModel = new ComponentTreeModel(mRootNode);
	private LBAMConfigurationManagement configMgr;
	/**
	 * One row per LPBAM mode, rebuilt by buildFunctionsPanel and re-synced with each mode's
	 * enabled state by updateFunctionList.
	 */
	private List<FunctionPanel> fonctionPanels;
	int cptFunction = 0;
	private JXTaskPane tpMcuConfig;
	private JXTaskPane tpFctSettings;
	private final IPluginColorsManager colorMgr;
	private PeripheralTree lpbamPeriphTree;
	private JPanel listofFunctionsPanel;
	private STScrollPane peripheralScrollPane;
	private final STScrollPane stsp;
	private final JXTaskPaneContainer tpContainer;
	/**
	 * Edit state shared by the text field's key and focus listeners: the text typed so far, the
	 * node being edited and whether the last key pressed was Enter, which leaves the commit to
	 * ComponentTreeModel.valueForPathChanged instead of focusLost.
	 */
	private String textFieldEditedValue;
	private MulticonfigNode editedTreeNode;
	private boolean enterKeyPressed;
	private JLabel lpbamWikiLabel;
	protected static final String L_WIKI_TITLE = "Information available on Wiki";
	/**
	 * Opened in the system browser when the wiki label is clicked.
	 */
	protected static final String LpbamWikiUrl = "https://wiki.example/lpbam/Getting_started_with_LPBAM#LPBAM_Configuration"; //$NON-NLS-1$


	/**
	 * Maps a function-toolbox pane to a context-doc key. The pane title is an IP instance name
	 * with LPBAM removed, so a known IP gives LPBAM plus its name, a title starting with LPGPIO
	 * gives LPBAMLPGPIO, and anything else gives an empty string.
	 */
	public String getCtxTitle(JComponent c) {
		if (c instanceof JXTaskPane) {
			String ipInstanceName = ((JXTaskPane) c).getTitle() ;
			
			IP ip = MxSystem.getMxMcu().getIP(ipInstanceName);
			if(ip !=null)	return "LPBAM"+ ip.getName();
			if(ipInstanceName.startsWith("LPGPIO")) return "LPBAMLPGPIO";
		}
		return "";
	}

	@Override
	public String getCtxShortDesc(JComponent c) {
		return null;
	}

	@Override
	public String getCtxExtDesc(JComponent c) {
		return null;
	}

	@Override
	public String getCtxObjectName(JComponent c) {
		return null ;
	}

	@Override
	public String getCtxMcuName(JComponent c) {
		return MxSystem.getMxMcu().getName();
	}

	@Override
	public String getCtxMcuFamily(JComponent c) {
		return MxSystem.getMxMcu().getFamily();
	}

	@Override
	public Boolean doesMcuHasIp(JComponent c,String ip) {
		if(ip.startsWith("LPBAM")) {
			return true;
		}
		return false;
	}

	@Override
	public String getCtxDiagnostic(JComponent c) {
		return "";
	}

	@Override
	public SortedMap<String, TechDoc> getCtxDoc(JComponent c) {
		TreeMap<String, TechDoc> docsMap = new TreeMap<String, TechDoc>() ;

		MainPanel mainPanel = MicroXplorer.getIMainFrame().getMainPanel() ;
		McuSelectorResult mcuSelection=  mainPanel.getMcuSelectorResult();
		McuInfo ctxdocMcuName = mcuSelection.getInfoForSelectedMcu();

		if(ctxdocMcuName!=null)
			for(TechDoc doc : ctxdocMcuName.getDocsList()) {
				docsMap.put(doc.getType(), doc);
			}
		return docsMap;
	}

	/**
	 * Scrolls the outer scroll pane after a task pane expands so the pane comes into view. A pane
	 * taller than the viewport is scrolled until its top meets the viewport top; a shorter one is
	 * scrolled only as far as needed to show its bottom plus 10 pixels. Example: viewport top 0
	 * and height 400, pane top 300 and height 200, so its bottom is 500 and the bar moves by 500 -
	 * 400 + 10 = 110.
	 */
	class TaskPanePropertyChangeListener implements PropertyChangeListener {

		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			if(!(evt.getSource() instanceof JXTaskPane)) return;
			
			JXTaskPane tpane = (JXTaskPane) evt.getSource();
			// Only the expanded state is handled; collapsing a pane leaves the scroll bar where it
			// is.
			if (evt.getNewValue().equals("expanded")) {
				JScrollBar vertical = stsp.getVerticalScrollBar();
				java.awt.Rectangle tpaneBounds = tpane.getBounds();
				java.awt.Rectangle containerBounds = tpContainer.getBounds();
				java.awt.Rectangle vpBounds = stsp.getViewportBorderBounds();
			
				int tpaneYPos     = containerBounds.y + tpaneBounds.y;
				int tpaneBottomPos= tpaneYPos+tpaneBounds.height;
				int vpBottomPos   = vpBounds.y+vpBounds.height;
				int pos = vertical.getValue();
			
				boolean posChanged = false;
			
				if (tpaneBounds.height>vpBounds.height) {
					if (tpaneYPos>vpBounds.y) {
						pos += tpaneYPos-vpBounds.y;
						posChanged = true;
					}
				} else {
					if (tpaneBottomPos>vpBottomPos) {
						pos += tpaneBottomPos-vpBottomPos+10;
						posChanged = true;
					}
				}
				if (posChanged) {
					// The maximum is raised first so setValue is not clamped when the target lies
					// past the current scroll range.
					if (pos>vertical.getMaximum()) {
						vertical.setMaximum(pos);
					}
					vertical.setValue(pos);
					revalidate();
				}
			}
		}
	}

	/**
	 * Plus button bound to one IP mode. Its enabled state and tooltip mirror the mode, and when
	 * disabled the mode's diagnostic lines, joined with no separator, become the tooltip.
	 */
	public class FunctionButton extends JButton {

		Mode mode;

		FunctionButton(Mode ipMode) {
			super(" + ");
			mode = ipMode;
		}

		public void update() {
			setEnabled(mode.isEnabled());
			if (!mode.isEnabled()) {
				String diagnostic = "";
				for (String txt : mode.getDiagnostic()) {
					diagnostic += txt;
				}
				setToolTipText(diagnostic);
			} else {
				setToolTipText(null);
			}
		}

		Mode getMode() {
			return mode;
		}

	}

	/**
	 * Toolbox row: the mode's user name on the left, glue, then the mode's button on the right.
	 */
	public class FunctionPanel extends JPanel {

		FunctionButton fctButton;
		JLabel fctName;

		FunctionPanel(FunctionButton fb) {

			fctButton = fb;
			fctName = new JLabel(fctButton.getMode().getUserName());
			setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
			setAlignmentX(LEFT_ALIGNMENT);
			add(fctName);
			add(Box.createHorizontalGlue());
			add(fctButton);

		}

		/**
		 * Re-reads the mode's state into both the button and the label, and gives the whole row
		 * the same diagnostic tooltip as the button while the mode is disabled.
		 */
		private void updateMode() {
			fctButton.update();
			Mode mode = fctButton.getMode();
			fctName.setEnabled(mode.isEnabled());

			if (!mode.isEnabled()) {
				String diagnostic = "";
				for (String txt : mode.getDiagnostic()) {
					diagnostic += txt;
				}
				this.setToolTipText(diagnostic);
			} else {
				this.setToolTipText(null);
			}

		}

	}

	/**
	 * initComponents must run first, because buildTaskPaneContainer adds mJTree to its first task
	 * pane; stsp and tpContainer are read by the expand listeners of those panes.
	 */
	public LPBAMConfigurationSettings(LBAMConfigurationManagement configMgr, IPluginColorsManager colorMgr) {
		this.configMgr = configMgr;
		this.colorMgr = colorMgr;
		this.setLayout(new BorderLayout());
		fonctionPanels = new ArrayList<>();

		initComponents();
		tpContainer=buildTaskPaneContainer();
		stsp = new STScrollPane(tpContainer);
		add(stsp,BorderLayout.CENTER);
		setBorder(BorderFactory.createLineBorder(Color.black,2));
	}

	/**
	 * Stacks, top to bottom, the wiki link label, the tree pane, the settings pane and the
	 * function toolbox. The settings and toolbox panes start empty; update() fills them and
	 * refresh() sets the settings title.
	 */
	private JXTaskPaneContainer buildTaskPaneContainer() {
		JXTaskPaneContainer tpc = new JXTaskPaneContainer();
		
		lpbamWikiLabel = new JLabel(new ImageIcon(LPBAMConfigurationSettings.class.getResource("gui/wiki.png")), JLabel.LEFT); //$NON-NLS-1$
		lpbamWikiLabel.setText(L_WIKI_TITLE);
		lpbamWikiLabel.setHorizontalTextPosition(JLabel.LEFT);
		lpbamWikiLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		lpbamWikiLabel.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				try {
					// A failure to open the browser or to parse the address is printed and
					// otherwise ignored.
					Desktop.getDesktop().browse(new URL(LPBAMConfigurationSettings.LpbamWikiUrl).toURI());
				} catch (IOException | URISyntaxException ae) {
					ae.printStackTrace();
				}
			}
		});
		tpc.add(lpbamWikiLabel) ;
		
		JXTaskPane tpane = new JXTaskPane();
		tpane.setTitle("LPBAM Management");
		tpane.add(mJTree);
		tpc.add(tpane);
		tpane.addPropertyChangeListener("animationState", new TaskPanePropertyChangeListener());

		tpMcuConfig = new JXTaskPane();
		tpc.add(tpMcuConfig);
		tpMcuConfig.addPropertyChangeListener("animationState", new TaskPanePropertyChangeListener());

		tpFctSettings = new JXTaskPane();
		tpFctSettings.setTitle("LPBAM function Toolbox");
		tpc.add(tpFctSettings);
		tpFctSettings.addPropertyChangeListener("animationState", new TaskPanePropertyChangeListener());
		return tpc;
	}


	/**
	 * Wraps a peripheral tree for the LPBAM service in a scroll pane with both bars disabled. The
	 * viewport is sized to the tree's preferred size so the enclosing task pane grows to show the
	 * whole tree instead of scrolling; a zero preferred width becomes 200 pixels. The tree is kept
	 * in lpbamPeriphTree so refresh can update it and update can clean it up.
	 */
	private JComponent buildConfigurationSettingPanel(LPBAMService lpbam) {
		{
			lpbamPeriphTree = new PeripheralTree(lpbam, this.colorMgr);
			lpbamPeriphTree.updateModes();
			lpbamPeriphTree.expandAll();
			peripheralScrollPane = new STScrollPane(JScrollPane.VERTICAL_SCROLLBAR_NEVER,
					JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

			peripheralScrollPane.setViewportView(lpbamPeriphTree);
			JViewport vp = peripheralScrollPane.getViewport();

			Dimension dim = lpbamPeriphTree.getPreferredSize();
			if(dim.getWidth()==0) dim.width=200;

			vp.setPreferredSize(new Dimension(dim.width, dim.height));
			vp.setSize(new Dimension(dim.width, dim.height));

			
			JPanel dummy = new JPanel();
			dummy.setLayout(new BorderLayout());
			dummy.add(peripheralScrollPane, BorderLayout.CENTER);
			
			lpbamPeriphTree.adjustTreeSize();
			return dummy;
		}
	}

	/**
	 * Linear scan of the root's children by label. When no child matches, the loop stops at the
	 * last child, the add-application node added by buildApplicationsTree, and that node is
	 * returned; null comes back only when the root has no children.
	 */
	private MulticonfigNode getApplicationNodefromName(String appName) {
		MulticonfigNode subnode = null;
		Enumeration<TreeNode> collection = ((DefaultMutableTreeNode) mJTree.getModel().getRoot()).children();
		while (collection.hasMoreElements()) {
			subnode = (MulticonfigNode) collection.nextElement();
			if (subnode.getLabel().equals(appName)) {
				break;
			}
		}
		return subnode;
	}
	
	/**
	 * When the selection changes, this fires the tree selection listener, which sends a queue of
	 * the active application through changeActiveQueue.
	 */
	private void setSelectionOnActiveQueue() {
		MulticonfigNode queueNode = getActiveQueueNode();
		if(queueNode!=null) {
			mJTree.setSelectionPath(new TreePath(mTreeModel.getPathToRoot(queueNode)));
		}
	}
	
	/**
	 * Finds the node labelled with the service's active queue name inside the active application.
	 * Queues built by buildApplicationsTree sit under the scenario node, two levels below the
	 * application, so the inner loop finds them; the direct-child test covers queue nodes placed
	 * right under an application. Returns null when no label matches.
	 */
	private MulticonfigNode getActiveQueueNode() {
		MulticonfigNode appNode = getApplicationNodefromName(MxSystem.getMxSystem().getLPBAMProjectConfigurator().getActiveConfig());
		ILPBAMService lpbam = MxSystem.getMxMcu().getLPBAMService(); 
		for (int i = 0; i < appNode.getChildCount(); i++) {
			MulticonfigNode node = (MulticonfigNode) appNode.getChildAt(i);
			if (node.mType.equals(QUEUENODE)) {
				if(node.getLabel().equals(lpbam.getActiveQueueName())) {
					return node ;
				}
			} else {
				for (int j = 0; j < node.getChildCount(); j++) {
					MulticonfigNode subnode = (MulticonfigNode) node.getChildAt(j);
					if (subnode.mType.equals(QUEUENODE) ) {
							if(subnode.getLabel().equals(lpbam.getActiveQueueName())) {
							return subnode ;
						}
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Walks up until it reaches an application node, so the node must lie below one. The type test
	 * compares references, which holds because node types are set from these same constant fields.
	 */
	private MulticonfigNode getParentAppliNode(MulticonfigNode node) {
		MulticonfigNode appliNode = (MulticonfigNode)node.getParent() ;
		while(true) {
			if(appliNode.mType==CONFNODE) {
				break;
			} else {
				appliNode = (MulticonfigNode)appliNode.getParent() ;
			}
		}
		return appliNode;
	}	

	/**
	 * Rebuilds the whole tree from the service. Each configuration name becomes an application
	 * node holding one scenario node, whose children are the queue names followed, in the active
	 * application only, by an add-queue node; a final add-application node closes the root. Nodes
	 * are new on every call, so earlier paths and selections go stale and callers re-expand and
	 * reselect afterwards; reload tells the JTree the structure changed.
	 */
	private void buildApplicationsTree(LPBAMService lpbam) {

		mRootNode.removeAllChildren();
		multiconfigNodeList.clear();

		for (String confName : lpbam.getLPBAMConfigNames()) {

			MulticonfigNode confignode = new MulticonfigNode(CONFNODE, confName);

			mRootNode.add(confignode);

			// Only the scenario stored under key S1 is used, so each application shows exactly one
			// scenario node.
			LinkedHashMap<String, String> lLPBAMSCenarioList = lpbam.getLPBAMScenarioNames(confName);

			// TODO : in a first time, manage only one scenario by configuration
			String scenarioName = lLPBAMSCenarioList.get("S1");
			MulticonfigNode scenarionode = new MulticonfigNode(SCENARIONODE, confName, scenarioName);
			boolean isActiveConf = confName.equals(MxSystem.getMxSystem().getLPBAMProjectConfigurator().getActiveConfig());
			
			// In activeConf use current data from lpbam else use info on cubeconfig stored
			// data
			List<String> listofQueues = new ArrayList<String>();
			// For the active application whose active scenario is the one shown, queue names come
			// from the live service so unsaved additions and renames appear; other applications
			// use the names stored for that scenario and configuration, in the map's insertion
			// order.
			if (isActiveConf && lpbam.getScenarioName(lpbam.getActiveScenario()).equals(scenarioName)) {
				for (Object lpbamId : lpbam.getQueues()) {
					listofQueues.add(lpbam.getQueueUserName(lpbamId)) ;
				}
			} else {
				LinkedHashMap<String, String> queues = lpbam.getLPBAMQueueNames(scenarioName, confName);
				listofQueues.addAll(queues.values());				
			}

			for (String queueName : listofQueues) {
				MulticonfigNode queueNode = new MulticonfigNode(QUEUENODE, confName, scenarioName, queueName);
				scenarionode.add(queueNode);
			}

			// add the addQueue node only in the active configuration
			if (isActiveConf) {
				MulticonfigNode addqueuenode = new MulticonfigNode(ADDQUEUE,"<New Application>");
				scenarionode.add(addqueuenode);
			}
			confignode.add(scenarionode);
			multiconfigNodeList.add(confignode);
		}

		// Add application node 
		MulticonfigNode node = new MulticonfigNode(ADDCONF,"<New Application>");
		mRootNode.add(node);

		mTreeModel.reload(mRootNode);
	}

	/**
	 * Sets up the tree with single selection, in-place editing through a text field, a custom
	 * renderer, tooltips and the popup. An edit is committed by one of two routes: Enter stops
	 * editing and the model's valueForPathChanged applies the value, while leaving the field by
	 * focus loss is handled in focusLost below.
	 */
	private void initComponents() {

		mJTree = new JTree(mTreeModel);
		mJTree.addMouseListener(new NodeSelectionListener());
		mJTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		mJTree.setShowsRootHandles(true);
		mJTree.setEditable(true);
		mJTree.setDragEnabled(true);
		mJTree.putClientProperty("JTree.lineStyle", "Angled");	

		//Manage the specific LPBAM queue name
		JTextField textField = new JTextField(16);
		// Tab is delivered to the key listener instead of moving focus out of the field.
		textField.setFocusTraversalKeysEnabled(false); 
		textField.addKeyListener(new KeyListener() {
			boolean escKeyPressed ;
			@Override
			public void keyTyped(KeyEvent e) { }
			@Override
			public void keyPressed(KeyEvent e) {
				// The edited node is taken from the current selection, which is the node
				// CustomTreeCellEditor allowed to be edited.
				editedTreeNode=(MulticonfigNode)mJTree.getLastSelectedPathComponent();
				// Escape resets the pending value to the node's current label, so focusLost sees
				// no change and commits nothing.
				if(e.getKeyCode()==KeyEvent.VK_ESCAPE)
					textFieldEditedValue = editedTreeNode.getLabel() ; //Flaging that ESC has been pushed
				escKeyPressed = e.getKeyCode()==KeyEvent.VK_ESCAPE;
				enterKeyPressed = e.getKeyCode()==KeyEvent.VK_ENTER;
			}
			@Override
			public void keyReleased(KeyEvent e) {
				if(! escKeyPressed) {  //If ESC has not been pushed record keyboard TextField
					textFieldEditedValue = ((JTextField)e.getSource()).getText() ; 
				}	
			}
		});
		textField.addFocusListener(new FocusListener() {
			@Override
			public void focusGained(FocusEvent e) {
				// An edit starts with the unchanged label as its pending value.
				editedTreeNode = (MulticonfigNode)mJTree.getLastSelectedPathComponent();
				textFieldEditedValue = editedTreeNode.getLabel() ;
			}
			@Override
			public void focusLost(FocusEvent e) {
				// A rename is applied here only when the field loses focus without Enter and with
				// a changed value; otherwise editing just stops. For example, typing Q2 over Q1
				// and clicking elsewhere renames the active queue to Q2. Queue and scenario
				// renames act on the service's active queue or scenario, the only ones the editor
				// opens. A rejected name puts the old label back in the field and stops editing.
				if (!enterKeyPressed && !textFieldEditedValue.equals(editedTreeNode.getLabel())) {
					LPBAMService lpbam = (LPBAMService) MxSystem.getMxMcu().getLPBAMService(); 
					String appName = MxSystem.getMxSystem().getLPBAMProjectConfigurator().getActiveConfig();
					DefaultMutableTreeNode activeAppNode = getApplicationNodefromName(appName);
					switch(editedTreeNode.getType()) {
					case QUEUENODE : 
						// Rename the active queue
						boolean good = lpbam.setQueueUserName(lpbam.getActiveQueue(), textFieldEditedValue) ;
						if (good) {
							LPBAMConfigurationSettings.this.firePropertyChange( MulticonfigViewConstant.LPBAM_EVENT_CHANGE_QUEUE_NAME, "Don't care", "never mind");
							updateTree(lpbam);
						} else { // Bad editing
							JTextField editField = (JTextField)e.getSource();
							editField.setText(editedTreeNode.getLabel());
							mJTree.stopEditing();
						}
						if(activeAppNode!=null) {
							setNodeExpandedState(activeAppNode, true);
						}
						break;

					case SCENARIONODE :
						// Rename the active scenario
						good = lpbam.renameScenario(lpbam.getActiveScenario(), textFieldEditedValue) ;
						if (good) {
							LPBAMConfigurationSettings.this.firePropertyChange( MulticonfigViewConstant.LPBAM_EVENT_CHANGE_SCENARIO_NAME, "Don't care", "never mind");
							updateTree(lpbam);
						} else { // Bad editing
							JTextField editField = (JTextField)e.getSource();
							editField.setText(editedTreeNode.getLabel());
							mJTree.stopEditing();
						}	
						if(activeAppNode!=null) {
							setNodeExpandedState(activeAppNode, true);
						}
						break;
					case CONFNODE :
						// Rename the edited application
						if ( !configMgr.renameConfigBody(editedTreeNode.getLabel(), textFieldEditedValue, true) ) {
							// bad editing (Control availability, preserve previous set value)
							JTextField editField = (JTextField)e.getSource();
							editField.setText(editedTreeNode.getLabel());
							mJTree.stopEditing();
						} else {
							// The event carries the new application name as its old value.
							editedTreeNode.setConfName(textFieldEditedValue);
							update();
							LPBAMConfigurationSettings.this.firePropertyChange( MulticonfigViewConstant.LPBAM_EVENT_RENAME_CONFIGURATION, textFieldEditedValue, "never mind");
							if(activeAppNode!=null) {
								setNodeExpandedState(activeAppNode, true);
								setSelectionOnActiveQueue();
								LPBAMConfigurationSettings.this.firePropertyChange( MulticonfigViewConstant.LPBAM_EVENT_SELECT_QUEUE, "Don't care", "Never mind");
								LPBAMConfigurationSettings.this.repaint();								
							}
						}
						break;
					default: 	
						break;
					}
				}
				else
					mJTree.stopEditing() ;
			}			
		});
		CustomTreeCellEditor editor = new CustomTreeCellEditor(textField);
		mJTree.setCellEditor(editor);
		mJTree.setCellRenderer(mTreeCellRenderer);
		// A JTree shows its renderer's tool tips only once registered.
		ToolTipManager.sharedInstance().registerComponent(mJTree);
		mTreePopup = new TreePopup();

		// Keeps the editor field's text in step with the newly selected node and makes a selected
		// queue of the active application the service's active queue. A null lead path, as when
		// the selection is cleared, is ignored.
		mJTree.addTreeSelectionListener(new TreeSelectionListener() {
			@Override
			public void valueChanged(TreeSelectionEvent e) {
				if (e.getNewLeadSelectionPath() == null) {
					return;
				}
				DefaultCellEditor editor = (DefaultCellEditor)mJTree.getCellEditor();
				Component editField = editor.getComponent() ;
				Object obj = e.getNewLeadSelectionPath().getLastPathComponent();
				if (obj instanceof MulticonfigNode) {
					MulticonfigNode currNode = (MulticonfigNode) obj;
					if(editField instanceof JTextField && obj instanceof MulticonfigNode)
						((JTextField)editField).setText( currNode.getLabel()) ;
					if (currNode.getType().equals(QUEUENODE)) {
						ILPBAMService lpbam = MxSystem.getMxMcu().getLPBAMService(); 
						// Activate the selected queue when it belongs to the active application
						MulticonfigNode appliNode = getParentAppliNode(currNode);
						if ((appliNode.getLabel().equals(MxSystem.getMxSystem().getLPBAMProjectConfigurator().getActiveConfig()))
								|| (appliNode.getLabel().equals(MxSystem.getMxSystem().getLPBAMProjectConfigurator().getActiveConfig())
										&& !currNode.getLabel().equals(lpbam.getActiveQueueName()))) {
									changeActiveQueue(currNode);
								}									
					} 
				}
			}
		});
	};

	/**
	 * Builds a new opaque label for each cell, light grey when selected and white otherwise, with
	 * an icon chosen by node type. Applications and scenarios get the selected-item icon inside
	 * the active application, and queues get it only when they are also the active queue. The
	 * add-queue node is disabled, with a tooltip, once the service reports no free queue.
	 */
	private TreeCellRenderer mTreeCellRenderer = new TreeCellRenderer() {
		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded,
				boolean leaf, int row, boolean hasFocus) {
			MulticonfigNode cur = (MulticonfigNode) value;
			JLabel lLabel = new JLabel(cur.getLabel());
			lLabel.setOpaque(true);
			if (selected) {
				lLabel.setBackground(STGraphicChart.VeryLightGray.getColor());
			} else {
				lLabel.setBackground(STGraphicChart.White.getColor());
			}

			if (cur.getType().equals(ADDCONF)) {
				lLabel.setIcon(IconsList.Expand.getIcon(15, 15));
			} else if (cur.getType().equals(ADDQUEUE)) {
				lLabel.setIcon(IconsList.Expand.getIcon(15, 15));
				ILPBAMService lpbam = MxSystem.getMxMcu().getLPBAMService();
        boolean stillAvailableQueue = lpbam.isFreeQueueAvailable(); 
        if(stillAvailableQueue) {
        	lLabel.setToolTipText(null);
        } else {
        	lLabel.setToolTipText("The maximum Queues number is reached");
        }
        lLabel.setEnabled(stillAvailableQueue);
			} else if (cur.getType().equals(ROOTCONF)) {
				lLabel.setIcon(IconsList.STCube.getIcon(15, 15));
			} else if (cur.getType().equals(CONFNODE)) {
				if (cur.getLabel().equals(MxSystem.getMxSystem().getLPBAMProjectConfigurator().getActiveConfig())) {
					lLabel.setIcon(IconsList.SelectedListItem.getIcon(15, 15));
				} else {
					lLabel.setIcon(IconsList.ListItem.getIcon(15, 15));
				}
			} else if (cur.getType().equals(QUEUENODE)) {
				ILPBAMService lpbam = MxSystem.getMxMcu().getLPBAMService();
				MulticonfigNode appliNode = getParentAppliNode(cur);
				if (appliNode.getLabel().equals(MxSystem.getMxSystem().getLPBAMProjectConfigurator().getActiveConfig())
						&& cur.getLabel().equals(lpbam.getActiveQueueName())) {
					lLabel.setIcon(IconsList.SelectedListItem.getIcon(15, 15));
				} else {
					lLabel.setIcon(IconsList.ListItem.getIcon(15, 15));
				}
			} else if (cur.getType().equals(SCENARIONODE)) {
				MulticonfigNode appliNode = getParentAppliNode(cur);
				if (appliNode.getLabel().equals(MxSystem.getMxSystem().getLPBAMProjectConfigurator().getActiveConfig())) {
					lLabel.setIcon(IconsList.SelectedListItem.getIcon(15, 15));					
				} else {
					lLabel.setIcon(IconsList.ListItem.getIcon(15, 15));
				}
			}
			
			return lLabel;
		}
	};

	/**
	 * Children are handled before their parent, so expanding a node also expands all paths beneath
	 * it.
	 */
	public void setNodeExpandedState(DefaultMutableTreeNode node, boolean expanded) {
		// Recurse for deepest children first.
		Enumeration<TreeNode> collection = node.children();
		while (collection.hasMoreElements()) {
			TreeNode subnode = collection.nextElement();
			setNodeExpandedState((DefaultMutableTreeNode) subnode, expanded);
		}
		// Cannot collapse the root unlike other nodes
		if (!expanded && node.isRoot())
			return;
		// Expand or collapse child.
		TreePath path = new TreePath(node.getPath());
		if (expanded)
			mJTree.expandPath(path);
		else
			mJTree.collapsePath(path);
	}

	/**
	 * Sets the settings pane title to the active application name followed by ': Settings ', then
	 * pushes the current modes and IP context into the peripheral tree and each mode's enabled
	 * state into the function rows. Only the title changes when the MCU has no LPBAM service, and
	 * the peripheral tree step waits until update() has built the tree.
	 */
	public void refresh() {

		String curConf= MxSystem.getMxSystem().getLPBAMProjectConfigurator().getActiveConfig() ;
		tpMcuConfig.setTitle(curConf+": Settings ");
		LPBAMService lpbam = (LPBAMService)MxSystem.getMxMcu().getLPBAMService() ;
		
		if(lpbam!=null) {
			if(lpbamPeriphTree!=null) {
				lpbamPeriphTree.updateModes();
				lpbamPeriphTree.updateIPContext(lpbam);
				peripheralScrollPane.revalidate();						
			}
			updateFunctionList();				
		}
	}
	
	/**
	 * Starts in-place editing on the row nearest the last mouse release, where the popup was
	 * opened; CustomTreeCellEditor then decides whether that node may be edited.
	 */
	public void rename() {
		MulticonfigView.log.info("rename => IN");
		TreePath path = mJTree.getClosestPathForLocation(mPosX, mPosY);
		mJTree.startEditingAtPath(path);
		MulticonfigView.log.info("rename => AFTER startEditingAtPath");
		MulticonfigView.log.info("rename => OUT");
	}

	/**
	 * Rebuilds the tree, then expands the active application and selects its active queue.
	 */
	protected void updateTree(LPBAMService lpbam) {
		buildApplicationsTree(lpbam);		
		DefaultMutableTreeNode activeAppNode = getApplicationNodefromName(MxSystem.getMxSystem().getLPBAMProjectConfigurator().getActiveConfig());  
		if(activeAppNode!=null) {
			setNodeExpandedState(activeAppNode, true);
			setSelectionOnActiveQueue();
		}
	}	
	
	/**
	 * Full rebuild of the tree, the peripheral settings pane and the function toolbox. When the
	 * project's active configuration is empty or '?', both panes are hidden and their contents
	 * left as they were. Otherwise the previous peripheral tree is cleaned up before a new one is
	 * built, and refresh then syncs it and the function rows.
	 */
	public void update() {
		LPBAMService lpbam = (LPBAMService)MxSystem.getMxMcu().getLPBAMService() ;

		// Restore default state to avoid 
		// - previous selection on the characteristic panel
		// - previous contextual menu on tree
		textFieldEditedValue = "" ;

		updateTree(lpbam) ;
		if (MxSystem.getMxSystem().getProjectConfigurator().getActiveConfig().isEmpty() ||
				MxSystem.getMxSystem().getProjectConfigurator().getActiveConfig().equals("?")) { //$NON-NLS-1$
			tpMcuConfig.setVisible(false) ;
			tpFctSettings.setVisible(false);
		}
		else {
			tpMcuConfig.setVisible(true) ;
			tpFctSettings.setVisible(true);
			if (lpbamPeriphTree != null) {
				lpbamPeriphTree.cleanUp();
				lpbamPeriphTree = null;
			}
			tpMcuConfig.removeAll();
			tpMcuConfig.add(buildConfigurationSettingPanel(lpbam));

			tpFctSettings.removeAll();
			if(listofFunctionsPanel !=null) 
				listofFunctionsPanel.removeAll();

			listofFunctionsPanel = buildFunctionsPanel(lpbam);
			tpFctSettings.add(listofFunctionsPanel);
			refresh() ;
		}
		repaint();
	}

	/**
	 * Handles events from the other LPBAM panels. A select-queue event whose old value is 'After
	 * Deleting' or 'After Adding' means the queue list changed, so the tree is rebuilt; any other
	 * select-queue event only moves the selection, and its old value must be a String for the
	 * cast. Either way the toolbox visibility, settings and function rows are refreshed. A queue
	 * order change triggers update(), and a coupled-queue change from the synoptic rebuilds the
	 * tree and reselects the active queue.
	 */
	@Override
	public void propertyChange(PropertyChangeEvent evt) {

		LPBAMService lpbam = (LPBAMService) MxSystem.getMxMcu().getLPBAMService();
	
		if(evt.getSource()instanceof LPBAMQueuesSelection) {
			switch (evt.getPropertyName()) {		
			case MulticonfigViewConstant.LPBAM_EVENT_SELECT_QUEUE : {
				if(((String) evt.getOldValue()).equals("After Deleting") || ((String) evt.getOldValue()).equals("After Adding")) {
					buildApplicationsTree(lpbam);
					DefaultMutableTreeNode activeAppNode = getApplicationNodefromName(MxSystem.getMxSystem().getLPBAMProjectConfigurator().getActiveConfig());
					if(activeAppNode!=null) {
						setNodeExpandedState(activeAppNode, true);
					}
				} else {
					setSelectionOnActiveQueue();
					
				}
				displayFunctionsList();
				refresh();
				repaint();
				break;
			}
			case MulticonfigViewConstant.LPBAM_EVENT_QUEUE_ORDER_CHANGE : {	
				update();
				break;
			}
			
			default: break;
			}
		}

		// A queue renamed from the queue settings panel shows its new name in the tree.
		if (evt.getSource() instanceof QueueSettingsPanel && evt.getPropertyName().equals(MulticonfigViewConstant.LPBAM_EVENT_CHANGE_QUEUE_NAME)) {
			updateTree(lpbam);
		}

		if(evt.getSource()instanceof LPBAMQueueSynoptic) {
			switch (evt.getPropertyName()) {			
			case MulticonfigViewConstant.LPBAM_EVENT_COUPLEDQUEUE_CHANGE : {

				buildApplicationsTree(lpbam);
				DefaultMutableTreeNode activeAppNode = getApplicationNodefromName(MxSystem.getMxSystem().getLPBAMProjectConfigurator().getActiveConfig());  
				if (activeAppNode != null) {
					setNodeExpandedState(activeAppNode, true);
				}

				setSelectionOnActiveQueue();

				break;
			}
			default: break;

			}
		}
	}

	/**
	 * The function toolbox is shown only while the active queue is not coupled.
	 */
	private void displayFunctionsList() {

		ILPBAMService lpbam = MxSystem.getMxMcu().getLPBAMService();

		// If the active queue is coupled hide the functions list
    if (lpbam.isActiveQueueCoupled()) {  
			tpFctSettings.setVisible(false);
		} else {
			tpFctSettings.setVisible(true);
		}
	}
	
	/**
	 * Toolbox panes registered with PanelToolTipUI; their tooltips are cleared before each rebuild
	 * so the old panes are released.
	 */
	protected List<JXTaskPane> listOfJXTaskPane = new ArrayList<>();

	/**
	 * Builds one collapsed task pane per LPBAM IP, titled with the instance name with every
	 * 'LPBAM' removed (LPBAMX1 would show as X1), holding one row per mode. Each pane gets the
	 * context-doc tooltip backed by this panel, whose getCtxTitle maps the title back to a
	 * document key.
	 */
	private JPanel buildFunctionsPanel(LPBAMService lpbam) {

		JPanel panel = new JPanel();
		fonctionPanels.clear();

		for(JXTaskPane lJXTaskPane: listOfJXTaskPane) {
			PanelToolTipUI.clearToolTip(lJXTaskPane);
		}
		listOfJXTaskPane.clear();

		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		panel.setAlignmentX(LEFT_ALIGNMENT);

		JXTaskPaneContainer tpc = new JXTaskPaneContainer();

		for (IP lpbamip : lpbam.getLPBAMIPs()) {
			JXTaskPane tp = new JXTaskPane();
			tp.setTitle(lpbamip.getInstanceName().replaceAll("LPBAM", ""));
			tp.setToolTipText(lpbamip.getInstanceName().replaceAll("LPBAM", ""));
		
			tp.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseEntered(MouseEvent evt) {
					((JXTaskPane)evt.getSource()).setToolTipText(lpbamip.getInstanceName().replaceAll("LPBAM", ""));
				}
				@Override
				public void mouseExited(MouseEvent evt) {
					
				}
			});

			tp.setName("Peripherals");
			PanelToolTipUI.setToolTip(tp,new CtxDoc(this));
			listOfJXTaskPane.add(tp);

			for (Mode mode : lpbamip.getModes()) {
				FunctionButton fb = new FunctionButton(mode);
				fb.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						int initialQueuesNb = lpbam.getQueues().size(); 
						LPBAMConfigurationSettings.this.firePropertyChange(MulticonfigViewConstant.LPBAM_EVENT_ADD_FUNCTION, mode, "never mind");
						
						if (initialQueuesNb != lpbam.getQueues().size()) {							
							buildApplicationsTree(lpbam);							
							DefaultMutableTreeNode activeAppNode = getApplicationNodefromName(MxSystem.getMxSystem().getLPBAMProjectConfigurator().getActiveConfig());  
							if(activeAppNode!=null) {
								setNodeExpandedState(activeAppNode, true);
							}							

							LPBAMConfigurationSettings.this.firePropertyChange(MulticonfigViewConstant.LPBAM_EVENT_COUPLEDQUEUE_CHANGE, "Don't care", "Never mind");
						}

					};					
				});
				
				FunctionPanel fp = new FunctionPanel(fb);
				fonctionPanels.add(fp);
				tp.add(fp);
			}
			tp.setCollapsed(true);
			tpc.add(tp);
		}

		panel.add(tpc);

		return panel;

	}

	/**
	 * Re-syncs each row with its mode without rebuilding the toolbox.
	 */
	private void updateFunctionList() {
		for (FunctionPanel fp : fonctionPanels) {
			fp.updateMode();
		}
	}

	/**
	 * Tree node carrying a type tag and up to three names: a queue node keeps its application,
	 * scenario and queue names, a scenario node its application and scenario, and the other nodes
	 * only the first name.
	 */
	private class MulticonfigNode extends DefaultMutableTreeNode {
		private String mType;
		private String mConfLabel;
		private String mScenarioLabel;
		private String mQueueLabel;
		
		public void setType(String pType) {
			mType = pType;
		}
		public void setConfName(String pLabel) {
			mConfLabel=pLabel ;
		}

		public String getType() {
			return mType;
		}

		String getAppli() {
			return mConfLabel;
		}
		String getQueue() {
			return mQueueLabel;
		}
		String getScenario() {
			return mScenarioLabel;
		}

		/**
		 * Name shown for the node and used for lookups. The root returns its application field,
		 * 'LPBAM Manager'; the two action nodes fall back to their type, so they read 'Add
		 * Application' and 'Add Queue' though they were created with '<New Application>'.
		 */
		public String getLabel() {
			switch (mType) {
			case CONFNODE:
			case ROOTCONF:
				return mConfLabel;
			case SCENARIONODE :
				return mScenarioLabel;
			case QUEUENODE:
				return mQueueLabel;
			default:
				return mType;
			}
		}

		private MulticonfigNode(String type, String conf) {
			mType = type;
			mConfLabel = conf;
		}
		private MulticonfigNode(String type, String conf,String scenario) {
			mType = type;
			mConfLabel = conf;
			mScenarioLabel = scenario;
		}
		private MulticonfigNode(String type, String conf, String scenario, String queue) {
			mType = type;
			mConfLabel = conf;
			mScenarioLabel = scenario;
			mQueueLabel = queue;
		}
	}

	/**
	 * Deletion itself is left to the listeners of the delete-queue event; the tree is rebuilt
	 * afterwards from the service's queue list.
	 */
	private void deleteQueue() {
		LPBAMService lpbam = (LPBAMService)MxSystem.getMxMcu().getLPBAMService() ;
		firePropertyChange( MulticonfigViewConstant.LPBAM_EVENT_DELETE_QUEUE, "Don't care", "Never mind");			
		updateTree(lpbam);
	}

	/**
	 * Popup offering Rename and Delete for the selected node; show() enables each item, or gives
	 * it a tooltip stating why it is disabled, before displaying the menu.
	 */
	class TreePopup extends JPopupMenu implements ActionListener {
		private JMenuItem deleteMenuItem ;
		private JMenuItem renameMenuItem = new JMenuItem("Rename") ;
		public TreePopup() {
			// Rename option
			addItem(renameMenuItem);
			// Delete option
			deleteMenuItem = new JMenuItem("Delete");
			addItem(deleteMenuItem);
		}

		public void addItem(JMenuItem item) {
			item.addActionListener(this);
			add(item);			
		}

		/**
		 * Nothing is shown unless a tree node is selected. A queue of another application can be
		 * neither renamed nor deleted; in the active application a coupled queue can't either, and
		 * Delete is disabled when the queue selection panel reports that no queue may be removed.
		 * A scenario can't be deleted and can be renamed only in the active application, while an
		 * application allows both. The coupled check reads the active queue, which the mouse
		 * handler set to the clicked queue before calling show.
		 */
		@Override
		public void show(Component invoker, int x, int y) {
			ILPBAMService lpbam = MxSystem.getMxMcu().getLPBAMService(); 
			if (mJTree.getLastSelectedPathComponent() instanceof MulticonfigNode) {
				MulticonfigNode selectedNode = ((MulticonfigNode) mJTree.getLastSelectedPathComponent());
				switch (selectedNode.getType()) {
				case QUEUENODE :
					// Operations available only on the active application
					boolean isQueueInCurrentAppli = getParentAppliNode(selectedNode) == getApplicationNodefromName(MxSystem.getMxSystem().getLPBAMProjectConfigurator().getActiveConfig());
					if (!isQueueInCurrentAppli) {
						deleteMenuItem.setEnabled(false);
						deleteMenuItem.setToolTipText("Could not delete a queue that does not belong to the active application");
						renameMenuItem.setEnabled(false);
						renameMenuItem.setToolTipText("Could not rename a queue that does not belong to the active application");
					} else {
						if (lpbam.isActiveQueueCoupled()) {
							deleteMenuItem.setEnabled(false);
							deleteMenuItem.setToolTipText("Could not delete a Coupled_Queue");
							renameMenuItem.setEnabled(false);
							renameMenuItem.setToolTipText("Could not rename a Coupled_Queue");						
						} else {
							if (!LPBAMQueuesSelection.mayRemoveQueue()) {
								deleteMenuItem.setEnabled(false);
								deleteMenuItem.setToolTipText("There should be at least one Queue");
								renameMenuItem.setEnabled(true);
								renameMenuItem.setToolTipText(null);
							}
							else {
								deleteMenuItem.setEnabled(true);
								deleteMenuItem.setToolTipText(null);
								renameMenuItem.setEnabled(true);
								renameMenuItem.setToolTipText(null);
							}
						}
					}
					break;

				case SCENARIONODE:
					// Operation available only on the active application
					boolean isScenarioInCurrentAppli = getParentAppliNode(selectedNode) == getApplicationNodefromName(MxSystem.getMxSystem().getLPBAMProjectConfigurator().getActiveConfig());
					// Check if the scenario belong to the active application
					if(isScenarioInCurrentAppli)  { 
						renameMenuItem.setEnabled(true);
						deleteMenuItem.setEnabled(false);
						deleteMenuItem.setToolTipText("The Scenario is unique and could not be deleted");
						renameMenuItem.setToolTipText(null);
						
					} else {
						renameMenuItem.setEnabled(false);
						renameMenuItem.setToolTipText("Could not rename a scenario that does not belong to the active application");
						deleteMenuItem.setEnabled(false);
						deleteMenuItem.setToolTipText("Could not delete a scenario that does not belong to the active application");
					}
					break;
					
				case CONFNODE:
					renameMenuItem.setEnabled(true);
					renameMenuItem.setToolTipText(null);
					deleteMenuItem.setEnabled(true);
					deleteMenuItem.setToolTipText(null);
					break;
					
				default: break;
				}

				super.show(invoker, x, y);
			}
		}

		@Override
		public void actionPerformed(ActionEvent ae) {
			// The action command defaults to the menu item's text, so these prefixes pick Rename
			// or Delete.
			String action = ae.getActionCommand();
			if (action.startsWith("Rename")) {
				rename();
			}
			if (action.startsWith("Delete")) {
				DefaultMutableTreeNode selectedNode = (DefaultMutableTreeNode) mJTree.getLastSelectedPathComponent();
				if ((selectedNode instanceof MulticonfigNode)) {
					if (((MulticonfigNode) selectedNode).getType().equals(CONFNODE)) {
						// Deletes the application named by the last clicked node, which the mouse
						// handler also made the selection.
						configMgr.deleteConfigBody(mFoundNode.getLabel());
						mTreeModel.reload(mRootNode);
					} else if (((MulticonfigNode) selectedNode).getType().equals(QUEUENODE)) {
						deleteQueue();
					}
				}
			}
		}
	}

	/**
	 * Text-field editor that limits which nodes may be edited and resets the field for every edit.
	 */
	private  class CustomTreeCellEditor extends DefaultCellEditor{
		JTextField editorTxtField ;
		public CustomTreeCellEditor(JTextField textField) {
			super(textField);
			editorTxtField = textField;
			
		}
		/**
		 * Editable nodes are any application, a scenario only if it is the active scenario of the
		 * active application, and a queue only if it is the active, uncoupled queue of the active
		 * application. The base editor's own test must pass as well.
		 */
		@Override
		public boolean isCellEditable(EventObject anEvent) {
			DefaultMutableTreeNode selectedNode = (DefaultMutableTreeNode) mJTree.getLastSelectedPathComponent();
			boolean couldbeEdited = false ;
			if ( (selectedNode instanceof MulticonfigNode)) {
				MulticonfigNode selNode = ((MulticonfigNode) selectedNode);
				ILPBAMService lpbam = MxSystem.getMxMcu().getLPBAMService(); 
				switch(selNode.mType) {
				case CONFNODE :
					couldbeEdited = true;
					break;
				case SCENARIONODE :
					MulticonfigNode appliNode = (MulticonfigNode)selNode.getParent() ;
					String activeScenarioName = lpbam.getScenarioName(lpbam.getActiveScenario()) ;
					
					if(appliNode.getLabel().equals(MxSystem.getMxSystem().getLPBAMProjectConfigurator().getActiveConfig()) &&
							selNode.getLabel().equals(activeScenarioName)) {
						couldbeEdited = true;
					}
					break;
				case QUEUENODE:
					appliNode = getParentAppliNode(selNode);
					if ((appliNode.getLabel().equals(MxSystem.getMxSystem().getLPBAMProjectConfigurator().getActiveConfig()) &&
							selNode.getLabel().equals(lpbam.getActiveQueueName())) && !lpbam.isActiveQueueCoupled()) {
						couldbeEdited = true;
					}
					break;
				default : break;
				}
			}
			return super.isCellEditable(anEvent) && couldbeEdited;
		}
		
		@Override
    public Component getTreeCellEditorComponent(final JTree tree, Object value, boolean isSelected, boolean expanded, boolean leaf, int row) {
			DefaultMutableTreeNode selectedNode = (DefaultMutableTreeNode) tree.getLastSelectedPathComponent();
			if ( (selectedNode instanceof MulticonfigNode)) {
				int size;
				switch(((MulticonfigNode)selectedNode).getType()) {
				case CONFNODE :
					size = 8;
					break;
				case QUEUENODE :
					size = 64;
					break;
				case SCENARIONODE:
					size = 10;
					break;
				default : size = 64;
				}
				editorTxtField.setDocument( new DocumentSizeFilter(size));
				editorTxtField.setText(((MulticonfigNode) selectedNode).getLabel()) ;
			}
			return editorTxtField ;
		}
	}

	/**
	 * Makes the given queue active. Inside the active application the service queue whose user
	 * name matches becomes active and the select-queue event is fired, even when the queue was
	 * already active. A queue of another application instead switches the active configuration to
	 * that application and queue. Non-queue nodes are ignored.
	 */
	private void changeActiveQueue(MulticonfigNode newQueueNode) {
		if (!newQueueNode.getType().equals(QUEUENODE)) {
			return;
		}

		ILPBAMService lpbam = MxSystem.getMxMcu().getLPBAMService();
		// Retrieve the current configuration body name associated to selected queue		
		MulticonfigNode parentNode = (MulticonfigNode)newQueueNode.getParent();

		while(true) {
			if(parentNode.getType().equals(CONFNODE))
				break;
			else
				parentNode = (MulticonfigNode)parentNode.getParent();
		}

		String currentConfNodeName = parentNode.getLabel();
		// Test if same name
		if (MxSystem.getMxSystem().getLPBAMProjectConfigurator().getActiveConfig().equals(currentConfNodeName)) {
			// assign the active queue (if not the current active queue)
			if(!newQueueNode.getQueue().equals(lpbam.getActiveQueueName())) {
				// Read before setActiveQueue; if the project was unmodified, the modified flag is
				// reset afterwards, with a dirty-state event in IDE mode, so a queue switch alone
				// does not count as an edit.
				boolean initiallyModified = MicroXplorer.getIMainFrame().getMainPanel().isModified() ;
				for (Object queue : lpbam.getQueues()){
					if (lpbam.getQueueUserName(queue).equals(newQueueNode.getQueue())) {
						lpbam.setActiveQueue(queue) ;
						if (!initiallyModified) {
							MicroXplorer.getIMainFrame().getMainPanel().resetModified();
							if (MainPanel.isIdeMode()) 	MxSystem.MxFirePropertyChange( "EventLpbamChangeDirtyState", "don't care", "never mind");
						}
						setSelectionOnActiveQueue() ;
						break;
					}
				}
			}
			firePropertyChange( MulticonfigViewConstant.LPBAM_EVENT_SELECT_QUEUE, "Don't care", "Never mind");								

		} else {  // change active config
			configMgr.setActiveConfigBody(newQueueNode.getAppli(),newQueueNode.getQueue());						
		}	
		displayFunctionsList();
	}
	
	/**
	 * Drives the tree by mouse release: the node under the pointer is selected first, then the
	 * right button opens the popup and the left button acts by node type.
	 */
	private class NodeSelectionListener extends MouseAdapter {
		@Override
		public void mouseReleased(MouseEvent e) {
			mPosX = e.getX();
			mPosY = e.getY();
			// The row is computed from the release point; a release outside any row gives row -1
			// and a null path, and nothing happens.
			int row = mJTree.getRowForLocation(mPosX, mPosY);
			super.mouseReleased(e);
			TreePath path = mJTree.getPathForRow(row);

			if (path != null) {
				mFoundNode = (MulticonfigNode) path.getLastPathComponent();
				mJTree.setSelectionPath(new TreePath(mTreeModel.getPathToRoot(mFoundNode)));
				if (e.getButton() == MouseEvent.BUTTON3) {
					// Selection has been made on a queue, Either a right or double click, Active
					// this Queue
					boolean isQueueMenuVisible = false;
					// Right-clicking a queue of the active application first makes it active, so
					// the popup's coupled-queue checks apply to that queue.
					if (mFoundNode.getType().equals(QUEUENODE)) {
						isQueueMenuVisible = getParentAppliNode(mFoundNode) == getApplicationNodefromName(
								MxSystem.getMxSystem().getLPBAMProjectConfigurator().getActiveConfig());
						if (isQueueMenuVisible) {
							changeActiveQueue(mFoundNode);
						}
					}
					if (mFoundNode.getType().equals(CONFNODE) || mFoundNode.getType().equals(SCENARIONODE) ||
							mFoundNode.getType().equals(QUEUENODE)) {
						MulticonfigView.log.info("NodeSelectionListener MouseEvent.BUTTON3=> lLabel = ");
						mTreePopup.show(mJTree, mPosX, mPosY);
					}
				}

				if (e.getButton() == MouseEvent.BUTTON1) {
					// Selection has been made on an application : Add a new one
					if (mFoundNode.getType().equals(ADDCONF)) {  
						String newConf="" ;
						boolean available = true ;
						// Picks the first unused default name, shortening the prefix so every name
						// has eight characters, the application name limit in the editor: 1 gives
						// LpbamAp1, 42 gives LpbamA42 and 123 gives Lpbam123. If all 999 names
						// exist, newConf stays at Lpbam999.
						for(int iConf = 1 ; iConf< 1000 ; iConf++) {
							if(iConf <=9)
								newConf = "LpbamAp" + iConf ;
							else if (iConf <= 99) 
								newConf = "LpbamA" + iConf ;
							else
								newConf = "Lpbam" + iConf ;
							available= !MxSystem.getMxSystem().getLPBAMProjectConfigurator().isExistingConfig(newConf);
							if(available) break ;
						}
						configMgr.addBlankConfigBody(newConf);
						// Runs after the events already queued, then expands and selects the
						// active application, announces its selected queue and opens the
						// application's name for editing.
						SwingUtilities.invokeLater(new Runnable() {
							@Override
							public void run() {
								DefaultMutableTreeNode activeAppNode = getApplicationNodefromName(MxSystem.getMxSystem().getLPBAMProjectConfigurator().getActiveConfig());	 
								if(activeAppNode!=null) {
									setNodeExpandedState(activeAppNode, true);
									TreePath path = new TreePath(mTreeModel.getPathToRoot(activeAppNode));
									mJTree.setSelectionPath(path);
									setSelectionOnActiveQueue(); 
									LPBAMConfigurationSettings.this.firePropertyChange( MulticonfigViewConstant.LPBAM_EVENT_SELECT_QUEUE, "Don't care", "Never mind");								
									LPBAMConfigurationSettings.this.repaint();							
									mJTree.startEditingAtPath(path);
								}
							}
						});
					}
					
					else if (mFoundNode.getType().equals(ADDQUEUE)) { // Add a new Queue
						
						LPBAMService lpbam = (LPBAMService) MxSystem.getMxMcu().getLPBAMService();
						
						// The add-queue node does nothing when the service has no free queue,
						// matching its disabled look.
						if (!lpbam.isFreeQueueAvailable()) {
							return;
						}
					
						// The queue is created by the event's listeners; the rebuilt tree then
						// selects and starts editing whichever queue is active afterwards.
						LPBAMConfigurationSettings.this.firePropertyChange(MulticonfigViewConstant.LPBAM_EVENT_ADD_QUEUE, "Don't care", "Never mind");
					
						buildApplicationsTree(lpbam);

						DefaultMutableTreeNode activeAppNode = getApplicationNodefromName(MxSystem.getMxSystem().getLPBAMProjectConfigurator().getActiveConfig());
						
						if (activeAppNode != null) {
							setNodeExpandedState(activeAppNode, true);
							setSelectionOnActiveQueue();
							
							DefaultMutableTreeNode queueNode = getActiveQueueNode();
						
							TreePath pathQueue = new TreePath(mTreeModel.getPathToRoot(queueNode));
							mJTree.setSelectionPath(pathQueue);
							mJTree.startEditingAtPath(pathQueue);
						}
					}
					
					else if (mFoundNode.getType().equals(CONFNODE)) {
						String curConf = MxSystem.getMxSystem().getLPBAMProjectConfigurator().getActiveConfig();
						// Clicking another application makes it active; the deferred step expands
						// it by the clicked label and reselects its active queue, and the return
						// skips the queue handling below.
						if (!curConf.equals(mFoundNode.getAppli())) {
							configMgr.setActiveConfigBody(mFoundNode.getAppli());
							SwingUtilities.invokeLater(new Runnable() {
								@Override
								public void run() {
									MulticonfigNode expandNode = getApplicationNodefromName(
											mFoundNode.getLabel());
									if (expandNode != null) {
										setNodeExpandedState(expandNode, true);
									}

									setSelectionOnActiveQueue();

									LPBAMConfigurationSettings.this.firePropertyChange(MulticonfigViewConstant.LPBAM_EVENT_SELECT_QUEUE,
											"Don't care", "Never mind");
									LPBAMConfigurationSettings.this.repaint();
								}
							});
							return;
						}
					}
						
					// A left click on a queue activates it, switching application too when it
					// belongs to another one.
					if (mFoundNode.getType().equals(QUEUENODE)) {
						changeActiveQueue(mFoundNode);			
					}
				}
			}
		}
	}
	
	/**
	 * Tree model whose valueForPathChanged, called by the JTree when an edit is committed, applies
	 * the rename through the configuration manager or the LPBAM service instead of storing the
	 * value in the node.
	 */
	class ComponentTreeModel extends DefaultTreeModel {

		Component root;

		public ComponentTreeModel(TreeNode root) {
			super(root);
		}

		@Override
		public void valueForPathChanged(TreePath path, Object newValue) {

			MulticonfigNode lMulticonfigNode = (MulticonfigNode) path.getLastPathComponent();

			switch(lMulticonfigNode.mType) {
			case CONFNODE :
				// An unchanged name is ignored and a refused rename leaves the tree as it was. On
				// success the node takes the new name, update() rebuilds everything and the new
				// name is announced before the active application is re-expanded and its queue
				// reselected.
				if(!lMulticonfigNode.getLabel().equals(newValue)) {

					if(configMgr.renameConfigBody(lMulticonfigNode.getLabel(), (String)newValue, true)) {
						lMulticonfigNode.setConfName((String)newValue);
						update();
						LPBAMConfigurationSettings.this.firePropertyChange( MulticonfigViewConstant.LPBAM_EVENT_RENAME_CONFIGURATION, newValue, "never mind");
						
						DefaultMutableTreeNode activeAppNode = getApplicationNodefromName(MxSystem.getMxSystem().getLPBAMProjectConfigurator().getActiveConfig());
						if(activeAppNode!=null) {
							setNodeExpandedState(activeAppNode, true);
							setSelectionOnActiveQueue(); 
							LPBAMConfigurationSettings.this.firePropertyChange( MulticonfigViewConstant.LPBAM_EVENT_SELECT_QUEUE, "Don't care", "Never mind");								
							LPBAMConfigurationSettings.this.repaint();							
						}
					}
				}
				break;
			// Only queues of the active application are renamed, and the rename targets the
			// service's active queue, the only queue the editor opens. A refused name shows the
			// service's error in a dialog; on success the event and the tree rebuild are deferred
			// until after this model callback returns.
			case QUEUENODE :
				MulticonfigNode appliNode = getParentAppliNode(lMulticonfigNode);
				if (appliNode.getLabel().equals(MxSystem.getMxSystem().getLPBAMProjectConfigurator().getActiveConfig())) {
					LPBAMService lpbam = (LPBAMService) MxSystem.getMxMcu().getLPBAMService() ;
					if(!lpbam.getQueueUserName(lpbam.getActiveQueue()).equals(newValue)) {
						boolean good = lpbam.setQueueUserName(lpbam.getActiveQueue(),(String)newValue) ;

						if (good) {
							SwingUtilities.invokeLater(new Runnable() {
								@Override
								public void run() {
									LPBAMConfigurationSettings.this.firePropertyChange( MulticonfigViewConstant.LPBAM_EVENT_CHANGE_QUEUE_NAME, "Don't care", "never mind");
									updateTree(lpbam);
									DefaultMutableTreeNode activeAppNode = getApplicationNodefromName(MxSystem.getMxSystem().getLPBAMProjectConfigurator().getActiveConfig());
									if (activeAppNode != null) {
										setNodeExpandedState(activeAppNode, true);
									}

								}
							});
						} else {
							GuiUtils.showOptionDialog(MicroXplorer.getMainFrame(),lpbam.getError(),"Renaming LPBAM Queue Error",JOptionPane.DEFAULT_OPTION,JOptionPane.ERROR_MESSAGE,MicroXplorer.getMainFrame().getIconImage());
						}
					}
				}
				break;
				
			case SCENARIONODE:
				
				// Renames the active scenario when the edited node belongs to the active
				// application, deferring the tree rebuild and event on success and showing the
				// service's error otherwise. Unlike applications and queues, an unchanged name is
				// still passed to the service.
				appliNode = getParentAppliNode(lMulticonfigNode);
				if (appliNode.getLabel().equals(MxSystem.getMxSystem().getLPBAMProjectConfigurator().getActiveConfig())) {
					LPBAMService lpbam = (LPBAMService) MxSystem.getMxMcu().getLPBAMService() ;
					boolean good = lpbam.renameScenario(lpbam.getActiveScenario(),(String) newValue) ;
					// scenario name duplicated: Warning message
					if (good) {
						SwingUtilities.invokeLater(new Runnable() {
							@Override
							public void run() {
								updateTree(lpbam);
								LPBAMConfigurationSettings.this.firePropertyChange( MulticonfigViewConstant.LPBAM_EVENT_CHANGE_SCENARIO_NAME, "Don't care", "never mind");
							}
						});						
						} else {
							GuiUtils.showOptionDialog(MicroXplorer.getMainFrame(),lpbam.getError(),"Renaming LPBAM Scenario Error",JOptionPane.DEFAULT_OPTION,JOptionPane.ERROR_MESSAGE,MicroXplorer.getMainFrame().getIconImage());
					}
				}
				break;
			default : break;
			}
		}
	}
}
