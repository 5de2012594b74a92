/*
 * Declares the operations for creating, removing, renaming and activating named configuration
 * bodies, and for flagging unsaved changes.
 */
package com.st.microxplorer.plugins.lpbam;

public interface LBAMConfigurationManagement {

	public void deleteConfigBody(String name);
	
	public void addBlankConfigBody(String name);
	
	public void setActiveConfigBody(String name);

	public void setActiveConfigBody(String name, String queueName);
	
	public boolean renameConfigBody(String oldName, String newName, boolean displayError);
	
	public void setDirtyFlag();
	
}
