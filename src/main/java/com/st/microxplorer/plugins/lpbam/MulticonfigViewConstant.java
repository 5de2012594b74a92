/*
 * Holds the LPBAM plugin's menu titles and tooltips, and the property names carried by
 * property-change events between the plugin's views.
 */
package com.st.microxplorer.plugins.lpbam;

import com.st.microxplorer.plugin.PluginViewConstants;

/**
 * Interface of Multi configuration GUI in the main Menu
 *
 */
public interface MulticonfigViewConstant extends PluginViewConstants{
	/**
	 * Title of the plugin's entry in the main menu.
	 */
	public static final String MULTICONFIG_MENU_TITLE="LPBAM";
	public static final String MULTICONFIG_DELETE_CONF = "Delete an Application";
	public static final String MULTICONFIG_SETACTIVE = "Select an Application";
	public static final String MULTICONFIG_ADD_NEW_CONF = "Add a new Application";
	public static final String MULTICONFIG_TIPS_DELETE_CONF = "Select in the list the configuration to be removed";
	public static final String MULTICONFIG_TIPS_SETACTIVE = "Select in the list the configuration to be actived";
	public static final String MULTICONFIG_TIPS_ADD_NEW_CONF= "Allow to create a new blank configuration with existing pinout";
	public static final String MULTICONFIG_TIPS_CONVERT_TO_MCONF ="Please enter the name of this configuration";
	
	public static final String LPBAM_EVENT_ADD_FUNCTION = "LpbamAddFunctionEvent"; 
	public static final String LPBAM_EVENT_RENAME_CONFIGURATION = "LpbamRenameConfigurationEvent"; 
	public static final String LPBAM_EVENT_SELECTED_FUNCTION_IS_CHANGING="LpbamSelFctIsChangingEvent";
	public static final String LPBAM_EVENT_SELECT_FUNCTION="LpbamSelFctHasChangedEvent";
	public static final String LPBAM_EVENT_DELETE_FUNCTION="LpbamDeleteFunctionEvent";
	public static final String LPBAM_EVENT_FUNCTION_REPEAT="LpbamRepeatFunctionEvent";
	public static final String LPBAM_EVENT_RENAME_FUNCTION = "LpbamRenameFctEvent";
	/**
	 * Fired after the active queue changes; LPBAMQueuesSelection also listens for it and rebuilds
	 * its queue strip.
	 */
	public static final String LPBAM_EVENT_SELECT_QUEUE = "LpbamSelQueueEvent";
	/**
	 * Makes LPBAMQueuesSelection add a queue under the first free QueueN name.
	 */
	public static final String LPBAM_EVENT_ADD_QUEUE = "LpbamAddQueueEvent";
	/**
	 * Makes LPBAMQueuesSelection ask for confirmation, then delete the active queue unless it is
	 * the only one.
	 */
	public static final String LPBAM_EVENT_DELETE_QUEUE = "LpbamDeleteQueueEvent";
	public static final String LPBAM_EVENT_CIRCULAR_QUEUE = "LpbamRestartQueueEvent";
	public static final String LPBAM_EVENT_CHANGE_QUEUE_NAME = "LpbamRenameQueueEvent";
	public static final String LPBAM_EVENT_CHANGE_SCENARIO_NAME = "LpbamRenameScenarioEvent";
	public static final String LPBAM_EVENT_FUNCTION_HIGLIGHTING = "LpbamHighlightFunctEvent";
	public static final String LPBAM_EVENT_DIRTY_PROJECT = "LpbamDirtyProjectEvent";
	/**
	 * Triggers a rebuild of the queue strip, since coupling changes which buttons are enabled.
	 */
	public static final String LPBAM_EVENT_COUPLEDQUEUE_CHANGE = "LpbamCoupledQueueEvent";
	/**
	 * Fired by the queue strip after a move-left or move-right click.
	 */
	public static final String LPBAM_EVENT_QUEUE_ORDER_CHANGE = "LpbamQueueOrderChange";
}
