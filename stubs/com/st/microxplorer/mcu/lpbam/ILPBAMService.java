/* Stand-in for the host program that loads the LPBAM plug-in (see README.md): plain, only what the plug-in calls. */
package com.st.microxplorer.mcu.lpbam;

import com.st.microxplorer.mcu.IP;
import com.st.microxplorer.mcu.Mode;
import com.st.microxplorer.mcu.RefParameter;
import com.st.microxplorer.util.ImportTextPane;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * The LPBAM model: applications, each with one scenario holding queues of functions, and the
 * parameter values of each function and queue. Scenarios, queues and functions are handed out as
 * objects that keep their identity.
 */
public interface ILPBAMService {

	void setActiveConfiguration(String name);

	List<String> getLPBAMConfigNames();

	LinkedHashMap<String, String> getLPBAMScenarioNames(String conf);

	LinkedHashMap<String, String> getLPBAMQueueNames(String scenarioName, String conf);

	Object getActiveScenario();

	String getScenarioName(Object scenario);

	boolean renameScenario(Object scenario, String name);

	LinkedList<Object> getQueues();

	Object getActiveQueue();

	void setActiveQueue(Object queue);

	String getActiveQueueName();

	String getQueueUserName(Object queue);

	boolean setQueueUserName(Object queue, String name);

	void addQueue(String name);

	void deleteQueue(Object queue);

	void moveActiveQueue(boolean left);

	boolean isFreeQueueAvailable();

	boolean getQueueCircularMode(Object queue);

	void setQueueCircularMode(Object queue, boolean circular);

	boolean isQueueCircular();

	boolean isCoupledQueue(Object queue);

	boolean isActiveQueueCoupled();

	LinkedList<Object> getFunctions();

	Object getActiveFunction();

	void setActiveFunction(Object function);

	void setActiveFunction(Object function, boolean notify);

	Object addFunction(Mode mode, int pos);

	void removeFunction(Object function);

	void moveFunction(Object function, int pos);

	int getFunctionPosition(Object function);

	String getFunctionUserName(Object function);

	boolean setFunctionUserName(Object function, String name);

	String getFunctionIPName(Object function);

	String getFunctionName(Object function);

	boolean isFunctionEnable(Object function);

	Object getFunctionPrivateData(Object function);

	void setFunctionPrivateData(Object function, Object data);

	LinkedList<RefParameter> getActiveFunctionParameters();

	IP getLPBAMQueueIP();

	LinkedList<RefParameter> getActiveQueueParameters();

	List<IP> getLPBAMIPs();

	void showTrustZonePostCheck(boolean show);

	void runPostCheck();

	void getPostCheckResult();

	void setOutputUI(ImportTextPane pane);

	String getError();
}
