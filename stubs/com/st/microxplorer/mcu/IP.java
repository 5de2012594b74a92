/* Stand-in for the host program that loads the LPBAM plug-in (see README.md): plain, only what the plug-in calls. */
package com.st.microxplorer.mcu;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/**
 * An IP instance of the MCU with its modes and parameters. Its getters and setters read and write
 * the values that its value source gives: for an LPBAM IP those of the active function, for the
 * queue IP those of the active queue.
 */
public class IP {

	private final String instanceName, name;
	private final List<Mode> modes = new ArrayList<>();
	private final Map<String, RefParameter> parameters = new LinkedHashMap<>();
	private final Map<String, String> parameterModes = new LinkedHashMap<>();
	private Supplier<Map<String, String>> valueSource;

	public IP(String instanceName, String name) {
		this.instanceName = instanceName;
		this.name = name;
		Map<String, String> ownValues = new LinkedHashMap<>();
		valueSource = () -> ownValues;
	}

	public String getName() {
		return name;
	}

	public String getInstanceName() {
		return instanceName;
	}

	public List<Mode> getModes() {
		return modes;
	}

	public Mode getMode(String modeName) {
		for (Mode mode : modes) {
			if (mode.getName().equals(modeName)) {
				return mode;
			}
		}
		return null;
	}

	/** Adds a parameter for one mode, or for all modes with "*". */
	public void addParameter(String modeName, RefParameter param) {
		parameters.put(param.getName(), param);
		parameterModes.put(param.getName(), modeName);
	}

	/** The parameters that a function of this mode holds. */
	public LinkedList<RefParameter> getParameters(String modeName) {
		LinkedList<RefParameter> list = new LinkedList<>();
		for (RefParameter p : parameters.values()) {
			String m = parameterModes.get(p.getName());
			if (m.equals("*") || m.equals(modeName)) {
				list.add(p);
			}
		}
		return list;
	}

	public void setValueSource(Supplier<Map<String, String>> source) {
		valueSource = source;
	}

	public RefParameter getParameter(String paramName) {
		return parameters.get(paramName);
	}

	public String getParameterValue(RefParameter param) {
		Map<String, String> values = valueSource.get();
		return values == null ? param.getDefaultValue() : values.getOrDefault(param.getName(), param.getDefaultValue());
	}

	public String getParameterDisplayValue(RefParameter param) {
		return getParameterValue(param);
	}

	/** false when the parameter is unknown, nothing is bound, or the value does not fit its type. */
	public boolean setParameterValue(String paramName, String value) {
		RefParameter param = parameters.get(paramName);
		Map<String, String> values = valueSource.get();
		if (param == null || values == null || value == null) {
			return false;
		}
		boolean ok = param.getType().equals("integer") ? param.isPossibleIntegerValue(value) : param.isPossibleValue(value);
		if (ok) {
			values.put(paramName, value);
		}
		return ok;
	}

	public List<RefParameter> getAllRequiredRefParameters() {
		return new ArrayList<>(parameters.values());
	}

	/** The parameters are not cached: nothing to clear. */
	public void clearRefParameterCache() {
	}
}
