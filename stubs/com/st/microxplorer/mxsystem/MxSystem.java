/* Stand-in for the host program that loads the LPBAM plug-in (see README.md): plain, only what the plug-in calls. */
package com.st.microxplorer.mxsystem;

import com.st.microxplorer.mcu.Mcu;
import com.st.microxplorer.mcu.lpbam.LPBAMProjectConfigurator;
import com.st.microxplorer.mcu.lpbam.ProjectConfigurator;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

/** The host's system: its MCU, the open project's configurators and the events sent to the plug-ins. */
public class MxSystem {

	/** Where the host reports errors. */
	public static class Output {
		public void printError(String message) {
			System.err.println("ERROR: " + message);
		}
	}

	private static MxSystem mxSystem = new MxSystem();

	private final PropertyChangeSupport support = new PropertyChangeSupport(this);
	private final Output output = new Output();
	private Mcu mcu = new Mcu();
	private LPBAMProjectConfigurator lpbamProjectConfigurator;
	private ProjectConfigurator projectConfigurator;

	/** The host's start makes a new system, with no project open. */
	public static MxSystem create() {
		mxSystem = new MxSystem();
		return mxSystem;
	}

	public static MxSystem getMxSystem() {
		return mxSystem;
	}

	public static Mcu getMxMcu() {
		return mxSystem.mcu;
	}

	public static Output output() {
		return mxSystem.output;
	}

	public static void MxFirePropertyChange(String name, Object oldValue, Object newValue) {
		mxSystem.firePropertyChange(name, oldValue, newValue);
	}

	public void addPropertyChangeListener(PropertyChangeListener listener) {
		support.addPropertyChangeListener(listener);
	}

	public void firePropertyChange(String name, Object oldValue, Object newValue) {
		support.firePropertyChange(name, oldValue, newValue);
	}

	/** Sends an event whose source is the MCU. */
	public void fireMcuEvent(String name, Object oldValue, Object newValue) {
		support.firePropertyChange(new PropertyChangeEvent(mcu, name, oldValue, newValue));
	}

	public PropertyChangeSupport getExternalBoundSupport() {
		return support;
	}

	public boolean isLPBAMSupported() {
		return !mcu.getLPBAMIPs().isEmpty();
	}

	/** null until a project is open. */
	public LPBAMProjectConfigurator getLPBAMProjectConfigurator() {
		return lpbamProjectConfigurator;
	}

	public ProjectConfigurator getProjectConfigurator() {
		return projectConfigurator;
	}

	/** A new project on a fresh MCU, holding one LPBAM application. */
	public void openProject(String applicationName) {
		mcu = new Mcu();
		lpbamProjectConfigurator = new LPBAMProjectConfigurator(mcu.getLPBAMService());
		projectConfigurator = new ProjectConfigurator(mcu.getLPBAMService());
		mcu.getLPBAMService().setActiveConfiguration(applicationName);
	}

	public void closeProject() {
		lpbamProjectConfigurator = null;
		projectConfigurator = null;
	}
}
