/*
 * Provides the LPBAM scenario and configuration plugin view: a menu for adding, activating and
 * deleting configurations, a main panel built from five linked sub-panels, and an "LPBAM Output
 * Log" tab. The constructor builds the menu hidden and registers this view for MxSystem property
 * changes. getUI builds the panels once and wires them to each other with property change
 * listeners. It must run before addToOutputTab, update or the panel-touching branches of
 * propertyChange, because those use fields that only getUI assigns. Configuration switches,
 * additions and deletions show a wait cursor at once and run their work later on the Swing event
 * thread.
 */
package com.st.microxplorer.plugins.lpbam;

import com.st.components.swing.GuiUtils;
import com.st.microxplorer.customgui.STFonts;
import com.st.microxplorer.customgui.STGraphicChart;
import com.st.microxplorer.customgui.STGuiConst;
import com.st.microxplorer.maingui.MainPanel;
import com.st.microxplorer.mcu.Mcu;
import com.st.microxplorer.mcu.Mode;
import com.st.microxplorer.mcu.lpbam.ILPBAMService;
import com.st.microxplorer.mcu.lpbam.LPBAMService;
import com.st.microxplorer.mxsystem.MxSystem;
import com.st.microxplorer.mxsystem.MxSystemChangeEvents;
import com.st.microxplorer.plugin.IPluginMenuBar;
import com.st.microxplorer.plugin.IPluginRibbonBar;
import com.st.microxplorer.plugin.IPluginToolBar;
import com.st.microxplorer.plugin.PluginView;
import com.st.microxplorer.stobjects.STScrollPane;
import com.st.microxplorer.util.ImportTextPane;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.PrintWriter;
import java.util.LinkedList;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Acts as the plugin view, as the handler for the menu's configuration operations, and as the
 * listener for MxSystem, Mcu and its own function and synoptic sub-panels.
 */
public class MulticonfigView extends PluginView implements MxSystemChangeEvents, MulticonfigViewConstant, LBAMConfigurationManagement, PropertyChangeListener
{
	final static Logger log = LogManager.getLogger(MulticonfigView.class.getName());
	/**
	 * Position index passed to addCustomMenu when the configurations menu is inserted into the
	 * menu bar.
	 */
	private static final int MulticonfgPositionCte = 1;
	
	/**
	 * Width of the main panel at its last relayout; starting at -1 makes the first resize always
	 * relayout.
	 */
	private int lastWidth = -1;
	
	private JPanel mMainPanel;
	
	// Menu of multi-configurations
	private ImageIcon mListConfigIcon;
	private ImageIcon mOKConfigIcon;
	/**
	 * The configurations menu stays hidden until a config or project change event arrives, and is
	 * hidden again when a project closes or a new one starts.
	 */
	private JMenu	  mMCMenu;
	/**
	 * This field and mRemoveConfMenu hold JMenu submenus; refreshMultiConfigMenu refills them with
	 * one item per configuration.
	 */
	private JMenuItem      mSetActiveConfMenu;
	private JMenuItem mAddItem;
	private JMenuItem mRemoveConfMenu;

	/**
	 * These panels and filterPanel are null until getUI runs.
	 */
	private RightPanel rightPanel;
	private LPBAMConfigurationSettings configPanel;
	private LPBAMFunctionSettings functionPanel;
	private LPBAMQueueSynoptic synopticPanel;
	private LPBAMQueuesSelection queueSelectionPanel;
	private QueueSettingsPanel queueParametersPanel;
	private JPanel filterPanel;
	
	@Override
	/**
	 * A plugin can modify the toolbar to add it's own buttons
	 */
	public void addToToolBar(IPluginToolBar clToolBar) {
	}

	/**
	 * A plugin can modify the menubar to add it's menus
	 */
	@Override
	public void addToMenuBar(IPluginMenuBar clMenu) {
		// The menu is only added when LPBAM is supported, so it never appears otherwise.
		if(MxSystem.getMxSystem().isLPBAMSupported()) // create the menu only if LPBAM Core
			clMenu.addCustomMenu(mMCMenu,MulticonfgPositionCte);
		}
	
	/**
	 * Manage the LPBAM post-check report outputs
	 */
	PostCheckPane mLpbamTextPane=null;
	/**
	 * Kept static so propertyChange can later remove the panel that was added to this tab pane.
	 */
	private static JTabbedPane sOutputTab;
	private static JPanel sMainPanel;
	@Override
	public void addToOutputTab(JTabbedPane outputTab) {
		// The tab is built at most once until mLpbamTextPane is reset; filterPanel must already
		// exist from getUI.
		if ((mLpbamTextPane == null) && MxSystem.getMxSystem().isLPBAMSupported()) {
			boolean ideMode = MainPanel.isIdeMode();
			// In IDE mode all existing output tabs are removed before the LPBAM tab is added.
			if (ideMode)
				outputTab.removeAll();
			String title = "LPBAM Output Log";
			mLpbamTextPane = new PostCheckPane(parentPanel.getFrame(),true);
			// Put the Report in a tab pane
			STScrollPane scrollPane = new STScrollPane(mLpbamTextPane);
			JPanel mainPanel = new JPanel(new BorderLayout());
			this.filterPanel.setBackground(STGraphicChart.VeryLightGray.getColor());
			// Add the checkbox to filter the output
			final JCheckBox ckb = new JCheckBox("Show Attribute Warning Messages");
			ckb.setSelected(true);
			ckb.setOpaque(false);
			// The checkbox state is read at click time and the LPBAM service is looked up again on
			// each click, so the current MCU's service is the one used.
			ckb.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					ILPBAMService lpbam =MxSystem.getMxMcu().getLPBAMService();
					if (lpbam!= null) {
						// The action chain is to change the Trust LP checking, then re-run the postcheck and finally parse and display the result.
						lpbam.showTrustZonePostCheck(ckb.isSelected());
				        lpbam.runPostCheck();
						lpbam.getPostCheckResult();
					}
				}
			});
			this.filterPanel.add(ckb);
			mainPanel.add(filterPanel,BorderLayout.NORTH);
			mainPanel.add(scrollPane, BorderLayout.CENTER);
			outputTab.add(title, mainPanel);
			// In IDE mode the tab header becomes a label plus an "x" button, and the button hides
			// the output area instead of removing the tab.
			if (ideMode) {
				// new JPanel for Tab
				JPanel pnlTab = new JPanel();
				FlowLayout flowLayout = new FlowLayout(FlowLayout.CENTER, 3, 0);
				pnlTab.setLayout(flowLayout);
				pnlTab.setOpaque(false);
				JLabel jLabel = new JLabel(title);
				pnlTab.add(jLabel);
				//... here you add buttons
				JButton buttonCloseOutputsWindow = new JButton("x");
				buttonCloseOutputsWindow.setOpaque(false);
				buttonCloseOutputsWindow.setContentAreaFilled(false);
				buttonCloseOutputsWindow.setBorderPainted(false);
				buttonCloseOutputsWindow.setMargin(new Insets(0, 0, 0, 0));
				buttonCloseOutputsWindow.addActionListener(new ActionListener(){
					@Override
					public void actionPerformed(ActionEvent e) {
						parentPanel.showOutputTab(false);
					}	        	
				});
				pnlTab.add(buttonCloseOutputsWindow);
				int index = outputTab.indexOfTab(title);
				outputTab.setTabComponentAt(index, pnlTab); 
			}
			sOutputTab=outputTab;
			sMainPanel=mainPanel;
		}
		// Runs on every call, even when the tab already existed, so the service always writes to
		// the current pane; the pane may be null when LPBAM is unsupported.
		ILPBAMService lpbam = MxSystem.getMxMcu().getLPBAMService();
        if (lpbam != null)
        	lpbam.setOutputUI(mLpbamTextPane);
	}

	@Override
	/**
	 * A plugin can add buttons to the ribbon bar
	 */
	public void addToRibbonBar(IPluginRibbonBar ribbon) {
	}

	@Override
	/**
	 * Called by the mainPanel the select the current ribbonBar
	 */
	public void UpdateRibbonBar(String newCurrentRibbonLocation, String newMcuButtonLbl, String newProjectButtonLbl, String newConfigurationButtonLbl) {
		
	}

	@Override
	public String getPathName() {
		return "";
	}

	/**
	 * Return the view name
	 */
	public String getViewName() {
		return "Multi-Config";
	}

	/**
	 * Return the plugin name
	 */
	@Override
	public String getName() {
		return "LPBAM Scenario & Configuration";
	}
	
    @Override
    /**
     * Create and return the plug-in panel
     */
    public Component getUI() {
    	    	        
    	// The panel tree is built only on the first call; later calls return the same panel.
    	if (mMainPanel == null) {
			// instantiate panels
			mMainPanel = new JPanel(new BorderLayout());
			// Configure top panel
			filterPanel = new JPanel();
			queueParametersPanel = new QueueSettingsPanel();
			configPanel = new LPBAMConfigurationSettings(this, this.parentPanel.getColorsManager());
			functionPanel = new LPBAMFunctionSettings();
			synopticPanel = new LPBAMQueueSynoptic();
			queueSelectionPanel = new LPBAMQueuesSelection();
			// The queue settings and function panels are created first because RightPanel takes
			// them as arguments.
			rightPanel = new RightPanel(queueParametersPanel, functionPanel);
			
			mMainPanel.setName("LPBAM MainPanel");
			
			STScrollPane scrollPaneSynoptic = new STScrollPane(synopticPanel);
			scrollPaneSynoptic.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
			scrollPaneSynoptic.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
			
			STScrollPane scrollPaneQueue = new STScrollPane(queueSelectionPanel);
			scrollPaneQueue.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
			// The queue selection strip scrolls only horizontally, while the synoptic below it
			// scrolls both ways as needed.
			scrollPaneQueue.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
			
			JPanel centralPanel = new JPanel();
			centralPanel.setLayout(new BorderLayout());
			centralPanel.add(scrollPaneQueue,BorderLayout.NORTH);
			centralPanel.add(scrollPaneSynoptic,BorderLayout.CENTER);
			mMainPanel.add(centralPanel,BorderLayout.CENTER);
			mMainPanel.add(rightPanel,BorderLayout.EAST);
			mMainPanel.add(configPanel,BorderLayout.WEST);
			mMainPanel.validate();
			
			// Listener web: the synoptic listens to the other four panels; the function, right,
			// config and queue selection panels each listen to a subset. This view listens only to
			// the function and synoptic panels, for the rename and dirty events handled at the end
			// of propertyChange.
			configPanel.addPropertyChangeListener(synopticPanel);
			queueParametersPanel.addPropertyChangeListener(synopticPanel);
			functionPanel.addPropertyChangeListener(synopticPanel);
			queueSelectionPanel.addPropertyChangeListener(synopticPanel);
			
			synopticPanel.addPropertyChangeListener(functionPanel);
			configPanel.addPropertyChangeListener(functionPanel);

			synopticPanel.addPropertyChangeListener(rightPanel);
			configPanel.addPropertyChangeListener(rightPanel);
			queueSelectionPanel.addPropertyChangeListener(rightPanel);
			queueParametersPanel.addPropertyChangeListener(configPanel);

			queueSelectionPanel.addPropertyChangeListener(configPanel);
			synopticPanel.addPropertyChangeListener(configPanel);
			configPanel.addPropertyChangeListener(queueSelectionPanel);
			synopticPanel.addPropertyChangeListener(queueSelectionPanel);
			
			functionPanel.addPropertyChangeListener(this);
			synopticPanel.addPropertyChangeListener(this);

			// Only width changes trigger a relayout: a height-only resize keeps the width equal to
			// lastWidth, so updateLayout is skipped.
			mMainPanel.addComponentListener(new ComponentListener()	{
					public void componentResized(ComponentEvent e) 
					{
						final Component comp = e.getComponent();						
						if (comp.getSize().width != lastWidth) 						
						{
							updateLayout(comp);
							lastWidth = comp.getSize().width;
						}
					}
				public void componentMoved(ComponentEvent e) {}
					public void componentShown(ComponentEvent e) {}
					public void componentHidden(ComponentEvent e) {}
			});
	
    	}
    	
		return mMainPanel;
    }
    
    /**
     * Update the different panel of the LPBAM plugin
     */
    private void update()
    {
    	// Each sub-panel is refreshed, and then the plugin error flag is set when any LPBAM
    	// function is disabled.
    	mMainPanel.setBackground(Color.WHITE);
    	this.configPanel.update();    	
    	this.synopticPanel.update();
    	this.functionPanel.update();
    	this.queueSelectionPanel.update();
    	this.queueParametersPanel.update();
    	this.rightPanel.update();
    	setPluginError(isCurrentQueueDirty());
    }
    
    /**
     * Method called when the plugin is activated
     */
    @Override
    public void activatePlugin() 
    {
    	update();
    }
    
    @Override
    /**
     * Tell whether the plugin is visible
     */
    public boolean isVisible() {
    	// The view shows only when LPBAM is supported and the LPBAM ribbon is selected.
    	return MxSystem.getMxSystem().isLPBAMSupported() && parentPanel.isLPBAMRibbonBarSelected();
	}

    @Override
    /**
     * Generate Text Report 
     */
    public boolean generateTextReport(final PrintWriter out) {
    	return false;
    }

    @Override
	public void saveConfig(String path) { 	
    }
    
	@Override
	public void loadConfig(String path) {
	}
	
	@Override
	public void resize() {
		
	}

	@Override
	public void skipToError(String error) {		
	}
	
	/**
	 * Builds the configurations menu with an add item and the two submenus. Registering with
	 * MxSystem here means events can arrive before getUI has created the panels.
	 */
	public MulticonfigView() 
	{			
		mMCMenu = new JMenu(MULTICONFIG_MENU_TITLE);
		mMCMenu.setPreferredSize(STGuiConst.DIMENSION_MENUBAR);
		mMCMenu.setFont(STFonts.getFONT_SUBMENU());
				
		mAddItem = new JMenuItem(MULTICONFIG_ADD_NEW_CONF);
		mAddItem.setToolTipText(MULTICONFIG_TIPS_ADD_NEW_CONF);
		mAddItem.setFont(STFonts.getFONT_SUBMENU());
		mAddItem.addActionListener(CAddBlankConfigListener);
		mMCMenu.add(mAddItem);
		
		mSetActiveConfMenu = new JMenu(MULTICONFIG_SETACTIVE);
		mSetActiveConfMenu.setToolTipText(MULTICONFIG_TIPS_SETACTIVE);
		mSetActiveConfMenu.setFont(STFonts.getFONT_SUBMENU());
		mMCMenu.add(mSetActiveConfMenu);
		
		mRemoveConfMenu = new JMenu(MULTICONFIG_DELETE_CONF);
		mRemoveConfMenu.setToolTipText(MULTICONFIG_TIPS_DELETE_CONF);
		mRemoveConfMenu.setFont(STFonts.getFONT_SUBMENU());
		mMCMenu.add(mRemoveConfMenu);
		
		// Hidden until refreshMultiConfigMenu runs on a config or project change event.
		mMCMenu.setVisible(false);
		
		MxSystem.getMxSystem().addPropertyChangeListener(this);
	}
	

	/**
	 * Rebuilds both submenus from the configurator's list. The active configuration gets the ok
	 * icon and the others the arrow icon. Each item's action command carries the configuration
	 * name, which the set-active and delete listeners read back. The icons are reloaded on every
	 * call.
	 */
	private void refreshMultiConfigMenu()
	{
		mListConfigIcon = new ImageIcon(MulticonfigView.class.getResource("gui/arrow.png"));
		mOKConfigIcon   = new ImageIcon(MulticonfigView.class.getResource("gui/ok.png"));
		mSetActiveConfMenu.removeAll();
		int nbConfig = 0;
		
		for(String confName : MxSystem.getMxSystem().getLPBAMProjectConfigurator().getLPBAMConfigurations())
		{
			nbConfig++;
			ImageIcon lIcon = mListConfigIcon;
			
			if(MxSystem.getMxSystem().getLPBAMProjectConfigurator().getActiveConfig().equals(confName))
				lIcon = mOKConfigIcon;
			
			JMenuItem listItem = new JMenuItem(confName,lIcon);					  			
			listItem.addActionListener(CSetActiveConfigListener);			    			    
			listItem.setActionCommand(confName);
			mSetActiveConfMenu.add(listItem);			
		}
		mRemoveConfMenu.removeAll();
		
		for(String confName : MxSystem.getMxSystem().getLPBAMProjectConfigurator().getLPBAMConfigurations())
		{
			ImageIcon lIcon = mListConfigIcon;
			
			if(MxSystem.getMxSystem().getLPBAMProjectConfigurator().getActiveConfig().equals(confName))
				lIcon = mOKConfigIcon;
			
			JMenuItem listItem = new JMenuItem(confName,lIcon);					  			
			listItem.addActionListener(CDeleteConfigListener);
			listItem.setActionCommand(confName);
			mRemoveConfMenu.add(listItem);
		}
		
	}

	/**
	 * Shows a wait cursor now and defers the deletion with invokeLater. Whether the active
	 * configuration is being deleted is checked before the delete. If it was, the first remaining
	 * configuration becomes active: deleting B from [A, B, C] while B is active activates A. If
	 * nothing is activated, including when a non-active one was deleted, a project change event is
	 * fired instead. The project is then flagged modified.
	 */
	@Override
	public void deleteConfigBody(final String confName) 
	{
		final Component root = SwingUtilities.getRootPane(mMainPanel);
		if (root != null) {
			root.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		}
		SwingUtilities.invokeLater(new Runnable(){
			@Override
			public void run() 
			{	
				boolean lRemovingActiveConfiguration = false;
				
				String activeConfName = MxSystem.getMxSystem().getLPBAMProjectConfigurator().getActiveConfig();
				
				if(confName.equals(activeConfName))
				{
					lRemovingActiveConfiguration = true;
				}
				
				MxSystem.getMxSystem().getLPBAMProjectConfigurator().deleteLPBAMConfiguration(confName);	
				
				// Now get the best active configuration to set.
				boolean bConfigRemaining = false;
				if (lRemovingActiveConfiguration) {
					for (String lConfig : MxSystem.getMxSystem().getLPBAMProjectConfigurator().getLPBAMConfigurations())
	    			{
						activeConfName = lConfig;
						bConfigRemaining = true;
						break;
					}
				}

				if (!bConfigRemaining) {
					// No configuration to activate => notify a project change
					MxSystem.getMxSystem().getExternalBoundSupport().firePropertyChange("EventMxSystemChangeProject", "don't care","never mind");
				}
				else {
					ILPBAMService lpbam = MxSystem.getMxMcu().getLPBAMService();
			        lpbam.setActiveConfiguration(activeConfName);
				}
				
				if (root != null) {
					root.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				}
				setDirtyFlag();
			}
		});
	}
	
	/**
	 * The action command is the configuration name set in refreshMultiConfigMenu.
	 */
	private ActionListener CDeleteConfigListener = new ActionListener() {   
		public void actionPerformed(ActionEvent clActionEvent) 
		{
			String confName = clActionEvent.getActionCommand();
			deleteConfigBody(confName);
		}
	};
	
	/**
	 * Marks the parent project as modified; in IDE mode it also fires "EventLpbamDirtyState" on
	 * MxSystem.
	 */
	@Override
    public void setDirtyFlag() {
		// Flag the project modified.
		parentPanel.setModified();
		if (MainPanel.isIdeMode()) {
			// Fire an event so the IDE shows the dirty state
			MxSystem.getMxSystem().firePropertyChange("EventLpbamDirtyState", "don't care", "never mind");
		}
	}



	/**
	 * Deferred switch of the active configuration. Choosing the already active name only restores
	 * the cursor and returns, leaving the modified flag untouched. An unknown name prints the
	 * configurator's error. Otherwise, after switching, the modified flag is set back to its
	 * earlier value, so a switch on its own does not mark the project modified.
	 */
	@Override
	public void setActiveConfigBody(final String confName) 
	{
		final Component root = SwingUtilities.getRootPane(mMainPanel);
		if (root != null) {
			root.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		}
		SwingUtilities.invokeLater(new Runnable(){
			@Override
			public void run() 
			{	
				String prevConfName = MxSystem.getMxSystem().getLPBAMProjectConfigurator().getActiveConfig();
				if (confName.equals(prevConfName)) {
					if (root != null) {
						root.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
					}
					return;			// do not do anything!! Better not to reset the modified status since we have not modified it!
				}
				if(!MxSystem.getMxSystem().getLPBAMProjectConfigurator().isExistingConfig(confName))
					MxSystem.output().printError(MxSystem.getMxSystem().getLPBAMProjectConfigurator().getError());
				else
				{
					boolean initiallyModified = parentPanel.isModified();
					ILPBAMService lpbam = MxSystem.getMxMcu().getLPBAMService();
			        lpbam.setActiveConfiguration(confName);						
					if(!parentPanel.isLPBAMRibbonBarSelected())
						parentPanel.goBackLPBAM();
					// Restore the project modified flag to the same value as prior the "Active Application" change !
					if (initiallyModified) {
						parentPanel.setModified();
					}
					else {
						parentPanel.resetModified();
					}
				}				
				if (root != null) {
					root.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				}
			}
		});
	}

	/**
	 * The ribbon check here runs immediately, before the deferred switch in setActiveConfigBody.
	 */
	private ActionListener CSetActiveConfigListener = new ActionListener() {   
		public void actionPerformed(ActionEvent clActionEvent) 
		{
			String confName = clActionEvent.getActionCommand();
			setActiveConfigBody(confName);			
			if(!parentPanel.isLPBAMRibbonBarSelected())
					parentPanel.goBackLPBAM();
		}
	};
	/**
	 * Hands the new name to the service's setActiveConfiguration on the event thread, then flags
	 * the project modified.
	 */
	@Override
	public void addBlankConfigBody(final String confName) {
		final Component root = SwingUtilities.getRootPane(mMainPanel);
		if (root != null) {
			root.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		}
		SwingUtilities.invokeLater(new Runnable(){
			@Override
			public void run() 
			{	
				ILPBAMService lpbam = MxSystem.getMxMcu().getLPBAMService();
		        lpbam.setActiveConfiguration(confName);						
				if (root != null) {
					root.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				}
				setDirtyFlag();
			}
		});
	}

	/**
	 * On success it returns to the LPBAM view, rebuilds the menu and flags the project modified
	 * only if the name actually changed. On failure it shows the configurator's error when
	 * bDisplayError is set. The return value reports which path was taken.
	 */
	@Override
	public boolean renameConfigBody(String currentName, String newName, boolean bDisplayError)
	{
		if(MxSystem.getMxSystem().getLPBAMProjectConfigurator().renameLPBAMConfiguration(currentName,newName))
		{			
			parentPanel.goBackLPBAM();
			refreshMultiConfigMenu();
			if (!currentName.equals(newName)) {
				setDirtyFlag();
			}
			return true;
		}
		else
		{	
			if (bDisplayError) {
				GuiUtils.showOptionDialog(parentPanel.getFrame(),MxSystem.getMxSystem().getLPBAMProjectConfigurator().getError(), "Renaming LPBAM application Error",JOptionPane.DEFAULT_OPTION,JOptionPane.ERROR_MESSAGE,parentPanel.getFrame().getIconImage());
			}
			return false;
		}
	}


	/**
	 * Like the single-argument overload, but an already active name is not an early exit: the
	 * configuration is switched only if it differs, and then the first queue whose user name
	 * equals queueName becomes active and the tree, queue selection and synoptic panels are
	 * refreshed. If no queue matches, no queue is changed. The modified flag is restored
	 * afterwards as in the other overload.
	 */
	@Override
	public void setActiveConfigBody(final String confName,final String queueName) 
	{
		final Component root = SwingUtilities.getRootPane(mMainPanel);
		if (root != null) {
			root.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		}
		SwingUtilities.invokeLater(new Runnable(){
			@Override
			public void run() 
			{	
				String prevConfName = MxSystem.getMxSystem().getLPBAMProjectConfigurator().getActiveConfig();
				if(!MxSystem.getMxSystem().getLPBAMProjectConfigurator().isExistingConfig(confName))
					MxSystem.output().printError(MxSystem.getMxSystem().getLPBAMProjectConfigurator().getError());
				else
				{
					// Cast to LPBAMService because the queue methods used below are called on that
					// type.
					LPBAMService lpbam = (LPBAMService) MxSystem.getMxMcu().getLPBAMService();
					if (lpbam != null) {
						boolean initiallyModified = parentPanel.isModified();
			    		if (!confName.equals(prevConfName)) {
			    			lpbam.setActiveConfiguration(confName);	
			    		}
						if(!parentPanel.isLPBAMRibbonBarSelected())
							parentPanel.goBackLPBAM();
						for (Object queue : lpbam.getQueues()) {
							if (lpbam.getQueueUserName(queue).equals(queueName)) {
								lpbam.setActiveQueue(queue);
								configPanel.updateTree(lpbam);
								queueSelectionPanel.update();
								synopticPanel.update();
								break;
							}
						}
						if(!parentPanel.isLPBAMRibbonBarSelected())
							parentPanel.goBackLPBAM();
						// Restore the project modified flag to the same value as prior the "Active Application" change !
						if (initiallyModified) {
							parentPanel.setModified();
						}
						else {
							parentPanel.resetModified();
						}
					}
				}				
				if (root != null) {
					root.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				}
			}
		});
	}

	/**
	 * Gives the right panel half the width left after the config panel. For example, a width of
	 * 1400 with a 400-wide config panel leaves 1000, so the right panel gets 500; its height stays
	 * at its preferred height.
	 */
	private void updateLayout(final Component comp) {
		int remainingWidth = comp.getSize().width - this.configPanel.getWidth();
		this.rightPanel.setMaximumSize(new Dimension(remainingWidth/2,this.rightPanel.getPreferredSize().height));
		this.rightPanel.setPreferredSize(new Dimension(remainingWidth/2,this.rightPanel.getPreferredSize().height));
		comp.validate();
	}
	
	/**
	 * Returns the first "ApplicationN", counting from N=1, that is not already a configuration
	 * name. [Application1, Application3] yields Application2, and an empty list yields
	 * Application1. The loop always runs at least once, so the initial "untitle" value is always
	 * replaced.
	 */
	private String computeConfigName() {
		LinkedList<String> configs = MxSystem.getMxSystem().getLPBAMProjectConfigurator().getLPBAMConfigurations();
		boolean proposalOK = false;
		String proposal = "untitle";
		int i = 1;
		while (!proposalOK) {
			proposal = "Application"+i;
			proposalOK =true;
			for (String config : configs) {
				if (config.equals(proposal)) {
					proposalOK = false;
					break;
				}
			}
			i++;
		}
		return proposal;
	}
	
	private ActionListener CAddBlankConfigListener = new ActionListener() {   
		public void actionPerformed(ActionEvent clActionEvent) 
		{
			String confName = computeConfigName();
			addBlankConfigBody(confName);			
			if(!parentPanel.isLPBAMRibbonBarSelected())
					parentPanel.goBackLPBAM();
		}
	};
	
	/**
	 * True as soon as one LPBAM function is disabled; a null service or a null function list gives
	 * false.
	 */
	private boolean isCurrentQueueDirty() {
		ILPBAMService lpbam = MxSystem.getMxMcu().getLPBAMService();
		if (lpbam != null) {
			LinkedList<Object> lpbamFuncs =  lpbam.getFunctions();
			if (lpbamFuncs != null) {
				for(Object coreFunct : lpbamFuncs)	{		
					if(!lpbam.isFunctionEnable(coreFunct))
						return true;						
				}
			}
		}
		return false;
	}
	
	/*
	 * =========================================
	 * MXSystem Interface Implementation
	 * =========================================
	 */
	@Override
	public void propertyChange(PropertyChangeEvent clEvent) {
		
		
		
		// No event is handled until a project configurator exists.
		if(MxSystem.getMxSystem().getLPBAMProjectConfigurator()==null)
			return;
		
		if(clEvent.getPropertyName().equals("EventGuiLeavePinoutAndConfiguration"))
		{
			
		}
		
		if(clEvent.getPropertyName().equals("EventGuiFrameResized"))
		{
			synopticPanel.update();
		}
		
		if(clEvent.getPropertyName().equals("EventGuiFrameStateChange"))
		{
			// The new frame state is a bit mask, and the synoptic is redrawn when the frame goes
			// from normal or maximized to a state with the ICONIFIED bit set.
			byte bit = ((Integer)clEvent.getNewValue()).byteValue();
			
			boolean isNewStateIconified = ((bit & Frame.ICONIFIED) == Frame.ICONIFIED);
		
			if((clEvent.getOldValue().equals(Frame.NORMAL) || (clEvent.getOldValue().equals(Frame.MAXIMIZED_BOTH))) && isNewStateIconified)
			{
				synopticPanel.update();
				
			}
		}
		// The plugin error flag is recomputed for every event that gets past the configurator
		// check.
		boolean dirtyFlag = isCurrentQueueDirty();
		setPluginError(dirtyFlag);
		
		if(clEvent.getSource() instanceof MxSystem)
		{		
			
			// Hides the menu, removes the output log panel, empties filterPanel (dropping the
			// checkbox) and nulls the pane, so the next addToOutputTab builds a fresh tab.
			if (clEvent.getPropertyName().equals("EventMxSystemCloseProject") || clEvent.getPropertyName().equals("EventMxSystemStartNewProject")) 
			{
				mMCMenu.setVisible(false);
				
				if (this.mLpbamTextPane != null) {
					sOutputTab.remove(sMainPanel);
					this.filterPanel.removeAll();
					mLpbamTextPane = null;
				}
			}	
			else if(clEvent.getPropertyName().equals("EventMxSystemChangeConfig") || clEvent.getPropertyName().equals("EventMxSystemChangeProject"))
			{
				refreshMultiConfigMenu();	
				mMCMenu.setVisible(true);
				update();
				SwingUtilities.invokeLater(new Runnable(){
					@Override
					public void run() 
					{
						updateLayout(mMainPanel);
					}
				});
			}
			else if(clEvent.getPropertyName().equals("End_Generate_Project"))
			{
				update();
			}
			
		}
		
		// Mcu and sub-panel events are ignored unless the LPBAM ribbon is selected.
		if(!parentPanel.isLPBAMRibbonBarSelected())
			return;
				
		if(clEvent.getSource() instanceof Mcu)
		{
			switch (clEvent.getPropertyName()) 
			{
			// Reacts only when the changed mode belongs to an IP instance whose name contains
			// "LPBAM".
			case "EventMcuChangeMode":
				// Here we get an update related to the mode's change of an IP
				// we refresh the mode settings only when it concerns LPBAM.
				if(clEvent.getNewValue() instanceof Mode)
				{
					String changedIP = ((Mode)clEvent.getNewValue()).getIPInstance();	
					if(changedIP.contains("LPBAM"))
					{
						configPanel.refresh();
						synopticPanel.update();
					}
				}
				break;
			// For a context change, the IP name is taken from the event's old value and filtered
			// the same way.
			case "EventMcuContextChange":
				
				if(clEvent.getOldValue() instanceof String)
				{
					String changedIP = (String)clEvent.getOldValue();
					if(changedIP.contains("LPBAM"))
					{
						configPanel.refresh();
						functionPanel.update();	
					}
				} 
				
				break;
			}
		}
		else if (clEvent.getSource() instanceof LPBAMFunctionSettings || clEvent.getSource() instanceof LPBAMQueueSynoptic)
		{
			switch (clEvent.getPropertyName()) 
			{
			// A function rename and a dirty-project event both flag the project modified.
			case LPBAM_EVENT_RENAME_FUNCTION:
			case LPBAM_EVENT_DIRTY_PROJECT:
				setDirtyFlag();
				break;
			}
		}
	}
	
	/**
	 * Every printed message also fires "EventGuiShowOutputTab", so that the output tab is shown
	 * when post-check text arrives.
	 */
	class PostCheckPane extends ImportTextPane {

		public PostCheckPane(Frame mframe, boolean triggerEvent) {
			super(mframe, triggerEvent);
		}
		
		@Override
		public void printMessage(String msg) {
			// Print the message, then ask for the output tab to be shown
			super.printMessage(msg);
			MxSystem.MxFirePropertyChange("EventGuiShowOutputTab", this, null);
		}

	}

}
