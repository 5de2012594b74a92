/* Stand-in for the host program that loads the LPBAM plug-in (see README.md): plain, only what the plug-in calls. */
package com.st.microxplorer.mcu.lpbam;

import com.st.microxplorer.mcu.IP;
import com.st.microxplorer.mcu.Mcu;
import com.st.microxplorer.mcu.Mode;
import com.st.microxplorer.mcu.RefParameter;
import com.st.microxplorer.mxsystem.MxSystem;
import com.st.microxplorer.util.ImportTextPane;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/** The LPBAM model of the MCU, in memory. */
public class LPBAMService implements ILPBAMService {

	private static class Application {
		String name;
		final Scenario scenario = new Scenario();
	}

	private static class Scenario {
		String name = "Scenario";
		final LinkedList<Queue> queues = new LinkedList<>();
		Queue activeQueue;
		int queueIds;
	}

	private static class Queue {
		String id, name;
		boolean circular;
		Queue coupled, owner;
		final Map<String, String> values = new HashMap<>();
		final LinkedList<Function> functions = new LinkedList<>();
		Function activeFunction;
	}

	private static class Function {
		Mode mode;
		String name;
		final Map<String, String> values = new HashMap<>();
		Object privateData;
	}

	private final Mcu mcu;
	private final LinkedList<Application> applications = new LinkedList<>();
	private Application active;
	private String error = "";
	private boolean showAttributeWarnings = true;
	private final List<String> postCheckLines = new ArrayList<>();
	private ImportTextPane outputUI;

	public LPBAMService(Mcu mcu) {
		this.mcu = mcu;
		for (IP ip : mcu.getLPBAMIPs()) {
			ip.setValueSource(() -> {
				Function f = activeFunction();
				return f != null && f.mode.getIPInstance().equals(ip.getInstanceName()) ? f.values : null;
			});
		}
		mcu.getQueueIP().setValueSource(() -> activeQueue() == null ? null : activeQueue().values);
	}

	private boolean fail(String message) {
		error = message;
		return false;
	}

	private Application application(String name) {
		for (Application a : applications) {
			if (a.name.equals(name)) {
				return a;
			}
		}
		return null;
	}

	private Queue activeQueue() {
		return active == null ? null : active.scenario.activeQueue;
	}

	private Function activeFunction() {
		return activeQueue() == null ? null : activeQueue().activeFunction;
	}

	private Queue newQueue(Scenario scenario, String name, int pos) {
		Queue q = new Queue();
		q.id = "Q" + (++scenario.queueIds);
		q.name = name;
		scenario.queues.add(pos, q);
		return q;
	}

	// ---- applications (also served through LPBAMProjectConfigurator)

	String getActiveConfigName() {
		return active == null ? "" : active.name;
	}

	boolean isExistingConfig(String name) {
		return application(name) != null || fail("The LPBAM application " + name + " does not exist");
	}

	void deleteConfig(String name) {
		Application a = application(name);
		applications.remove(a);
		if (a == active) {
			active = null;
		}
	}

	boolean renameConfig(String oldName, String newName) {
		Application a = application(oldName);
		if (a == null) {
			return fail("The LPBAM application " + oldName + " does not exist");
		}
		if (newName.isEmpty()) {
			return fail("The LPBAM application name must not be empty");
		}
		Application other = application(newName);
		if (other != null && other != a) {
			return fail("The LPBAM application name " + newName + " is already used");
		}
		a.name = newName;
		return true;
	}

	/** Makes the application active, creating it when new with one scenario holding one queue. */
	@Override
	public void setActiveConfiguration(String name) {
		Application a = application(name);
		if (a == null) {
			a = new Application();
			a.name = name;
			a.scenario.activeQueue = newQueue(a.scenario, "Queue1", 0);
			applications.add(a);
		}
		active = a;
		MxSystem.getMxSystem().firePropertyChange("EventMxSystemChangeConfig", null, name);
	}

	@Override
	public List<String> getLPBAMConfigNames() {
		List<String> names = new ArrayList<>();
		for (Application a : applications) {
			names.add(a.name);
		}
		return names;
	}

	@Override
	public LinkedHashMap<String, String> getLPBAMScenarioNames(String conf) {
		LinkedHashMap<String, String> names = new LinkedHashMap<>();
		if (application(conf) != null) {
			names.put("S1", application(conf).scenario.name);
		}
		return names;
	}

	@Override
	public LinkedHashMap<String, String> getLPBAMQueueNames(String scenarioName, String conf) {
		LinkedHashMap<String, String> names = new LinkedHashMap<>();
		Application a = application(conf);
		if (a != null && a.scenario.name.equals(scenarioName)) {
			for (Queue q : a.scenario.queues) {
				names.put(q.id, q.name);
			}
		}
		return names;
	}

	// ---- scenario

	@Override
	public Object getActiveScenario() {
		return active == null ? null : active.scenario;
	}

	@Override
	public String getScenarioName(Object scenario) {
		return scenario == null ? "" : ((Scenario) scenario).name;
	}

	@Override
	public boolean renameScenario(Object scenario, String name) {
		if (name == null || name.isEmpty()) {
			return fail("The scenario name must not be empty");
		}
		((Scenario) scenario).name = name;
		return true;
	}

	// ---- queues of the active application

	@Override
	public LinkedList<Object> getQueues() {
		return active == null ? new LinkedList<>() : new LinkedList<>(active.scenario.queues);
	}

	@Override
	public Object getActiveQueue() {
		return activeQueue();
	}

	@Override
	public void setActiveQueue(Object queue) {
		active.scenario.activeQueue = (Queue) queue;
	}

	@Override
	public String getActiveQueueName() {
		return getQueueUserName(activeQueue());
	}

	@Override
	public String getQueueUserName(Object queue) {
		return queue == null ? "" : ((Queue) queue).name;
	}

	@Override
	public boolean setQueueUserName(Object queue, String name) {
		Queue q = (Queue) queue;
		if (name == null || name.isEmpty()) {
			return fail("The queue name must not be empty");
		}
		for (Queue other : active.scenario.queues) {
			if (other != q && other.name.equals(name)) {
				return fail("The queue name " + name + " is already used");
			}
		}
		q.name = name;
		if (q.coupled != null) {
			q.coupled.name = "Coupled_" + name;
		}
		return true;
	}

	/** Appends a queue, which becomes active. */
	@Override
	public void addQueue(String name) {
		if (!isFreeQueueAvailable()) {
			fail("The maximum Queues number is reached");
			return;
		}
		active.scenario.activeQueue = newQueue(active.scenario, name, active.scenario.queues.size());
	}

	/** Removes the queue and its coupled queue. */
	@Override
	public void deleteQueue(Object queue) {
		Queue q = (Queue) queue;
		active.scenario.queues.remove(q);
		active.scenario.queues.remove(q.coupled);
		if (q.owner != null) {
			q.owner.coupled = null;
		}
		if (!active.scenario.queues.contains(active.scenario.activeQueue)) {
			active.scenario.activeQueue = active.scenario.queues.isEmpty() ? null : active.scenario.queues.getFirst();
		}
	}

	/** Swaps the active queue with its neighbour; a coupled queue stays right after its queue. */
	@Override
	public void moveActiveQueue(boolean left) {
		Queue q = activeQueue();
		List<Queue> owners = new ArrayList<>();
		for (Queue each : active.scenario.queues) {
			if (each.owner == null) {
				owners.add(each);
			}
		}
		int from = owners.indexOf(q);
		int to = left ? from - 1 : from + 1;
		if (from < 0 || to < 0 || to >= owners.size()) {
			return;
		}
		owners.set(from, owners.get(to));
		owners.set(to, q);
		active.scenario.queues.clear();
		for (Queue each : owners) {
			active.scenario.queues.add(each);
			if (each.coupled != null) {
				active.scenario.queues.add(each.coupled);
			}
		}
	}

	@Override
	public boolean isFreeQueueAvailable() {
		return active != null && active.scenario.queues.size() < mcu.getMaxQueues();
	}

	@Override
	public boolean getQueueCircularMode(Object queue) {
		return queue != null && ((Queue) queue).circular;
	}

	@Override
	public void setQueueCircularMode(Object queue, boolean circular) {
		((Queue) queue).circular = circular;
	}

	@Override
	public boolean isQueueCircular() {
		return getQueueCircularMode(activeQueue());
	}

	@Override
	public boolean isCoupledQueue(Object queue) {
		return queue != null && ((Queue) queue).owner != null;
	}

	@Override
	public boolean isActiveQueueCoupled() {
		return isCoupledQueue(activeQueue());
	}

	// ---- functions of the active queue

	@Override
	public LinkedList<Object> getFunctions() {
		return activeQueue() == null ? null : new LinkedList<>(activeQueue().functions);
	}

	@Override
	public Object getActiveFunction() {
		return activeFunction();
	}

	@Override
	public void setActiveFunction(Object function) {
		setActiveFunction(function, true);
	}

	@Override
	public void setActiveFunction(Object function, boolean notify) {
		if (activeQueue() != null) {
			activeQueue().activeFunction = (Function) function;
		}
	}

	/**
	 * Inserts a function of the mode at pos, with a name unique in its queue; a full-duplex mode
	 * brings the queue's coupled queue. null when refused.
	 */
	@Override
	public Object addFunction(Mode mode, int pos) {
		Queue q = activeQueue();
		if (q == null || q.owner != null) {
			fail("Functions cannot be added to this queue");
			return null;
		}
		if (mode.isFullDuplex() && q.coupled == null) {
			if (!isFreeQueueAvailable()) {
				fail("No free queue remains for the coupled queue of " + mode.getUserName());
				return null;
			}
			q.coupled = newQueue(active.scenario, "Coupled_" + q.name, active.scenario.queues.indexOf(q) + 1);
			q.coupled.owner = q;
		}
		Function f = new Function();
		f.mode = mode;
		int n = 1;
		while (functionNamed(q, mode.getName() + "_" + n) != null) {
			n++;
		}
		f.name = mode.getName() + "_" + n;
		q.functions.add(Math.min(pos, q.functions.size()), f);
		return f;
	}

	private static Function functionNamed(Queue q, String name) {
		for (Function f : q.functions) {
			if (f.name.equals(name)) {
				return f;
			}
		}
		return null;
	}

	/** Removes the function; the last full-duplex one takes the coupled queue with it. */
	@Override
	public void removeFunction(Object function) {
		Queue q = activeQueue();
		q.functions.remove(function);
		if (q.activeFunction == function) {
			q.activeFunction = null;
		}
		if (q.coupled != null && q.functions.stream().noneMatch(f -> f.mode.isFullDuplex())) {
			active.scenario.queues.remove(q.coupled);
			q.coupled = null;
		}
	}

	@Override
	public void moveFunction(Object function, int pos) {
		Queue q = activeQueue();
		q.functions.remove(function);
		q.functions.add(Math.min(pos, q.functions.size()), (Function) function);
	}

	@Override
	public int getFunctionPosition(Object function) {
		return function == null || activeQueue() == null ? -1 : activeQueue().functions.indexOf(function);
	}

	@Override
	public String getFunctionUserName(Object function) {
		return ((Function) function).name;
	}

	@Override
	public boolean setFunctionUserName(Object function, String name) {
		if (name == null || name.isEmpty()) {
			return fail("The function name must not be empty");
		}
		Function other = functionNamed(activeQueue(), name);
		if (other != null && other != function) {
			return fail("The function name " + name + " is already used in this queue");
		}
		((Function) function).name = name;
		return true;
	}

	@Override
	public String getFunctionIPName(Object function) {
		return ((Function) function).mode.getIPInstance();
	}

	@Override
	public String getFunctionName(Object function) {
		return ((Function) function).mode.getName();
	}

	/** false while the function's mode is disabled; getError() then gives the mode's diagnostic. */
	@Override
	public boolean isFunctionEnable(Object function) {
		Mode mode = ((Function) function).mode;
		error = String.join(" ", mode.getDiagnostic());
		return mode.isEnabled();
	}

	@Override
	public Object getFunctionPrivateData(Object function) {
		return ((Function) function).privateData;
	}

	@Override
	public void setFunctionPrivateData(Object function, Object data) {
		((Function) function).privateData = data;
	}

	// ---- parameters

	@Override
	public LinkedList<RefParameter> getActiveFunctionParameters() {
		Function f = activeFunction();
		return f == null ? new LinkedList<>() : mcu.getIP(f.mode.getIPInstance()).getParameters(f.mode.getName());
	}

	@Override
	public IP getLPBAMQueueIP() {
		return mcu.getQueueIP();
	}

	@Override
	public LinkedList<RefParameter> getActiveQueueParameters() {
		return mcu.getQueueIP().getParameters("");
	}

	@Override
	public List<IP> getLPBAMIPs() {
		return mcu.getLPBAMIPs();
	}

	// ---- post-check

	@Override
	public void showTrustZonePostCheck(boolean show) {
		showAttributeWarnings = show;
	}

	/** Checks the active application: an error for each disabled function, and the attribute warnings while shown. */
	@Override
	public void runPostCheck() {
		postCheckLines.clear();
		if (active == null) {
			postCheckLines.add("LPBAM post-check: no active application");
			return;
		}
		int errors = 0, warnings = 0;
		List<String> lines = new ArrayList<>();
		for (Queue q : active.scenario.queues) {
			for (Function f : q.functions) {
				String where = active.name + "/" + q.name + "/" + f.mode.getIPInstance().replace("LPBAM", "") + ":" + f.name;
				if (!f.mode.isEnabled()) {
					lines.add("ERROR: " + where + ": " + String.join(" ", f.mode.getDiagnostic()));
					errors++;
				}
				if (showAttributeWarnings) {
					for (String warning : f.mode.getAttributeWarnings()) {
						lines.add("WARNING: " + where + ": " + warning);
						warnings++;
					}
				}
			}
		}
		postCheckLines.add("LPBAM post-check of " + active.name + ": " + errors + " error(s), " + warnings + " warning(s)");
		postCheckLines.addAll(lines);
	}

	/** Prints the last post-check's lines on the output pane. */
	@Override
	public void getPostCheckResult() {
		if (outputUI != null) {
			for (String line : postCheckLines) {
				outputUI.printMessage(line);
			}
		}
	}

	@Override
	public void setOutputUI(ImportTextPane pane) {
		outputUI = pane;
	}

	@Override
	public String getError() {
		return error;
	}
}
