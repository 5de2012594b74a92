/* Stand-in for the host program that loads the LPBAM plug-in (see README.md): plain, only what the plug-in calls. */
package com.st.microxplorer.mcu;

import java.util.List;

/** The description of one IP parameter, as the MCU data file gives it. */
public class RefParameter {

	public static class ParamValue {
		private final String value;
		private final String comment;

		public ParamValue(String value, String comment) {
			this.value = value;
			this.comment = comment;
		}

		public String getValue() {
			return value;
		}

		public String getComment() {
			return comment;
		}
	}

	private final String name, comment, tabName, group, type, defaultValue;
	private final List<ParamValue> possibleValues;
	private final double min, max;

	public RefParameter(String name, String type, String comment, String tabName, String group, String defaultValue,
			List<ParamValue> possibleValues, double min, double max) {
		this.name = name;
		this.type = type;
		this.comment = comment;
		this.tabName = tabName;
		this.group = group;
		this.defaultValue = defaultValue;
		this.possibleValues = possibleValues;
		this.min = min;
		this.max = max;
	}

	public String getName() {
		return name;
	}

	public String getComment() {
		return comment;
	}

	/** null for the parameters the plug-in shows. */
	public String getTabName() {
		return tabName;
	}

	public String getGroup() {
		return group;
	}

	/** "list", "integer" or "StringRW". */
	public String getType() {
		return type;
	}

	public List<ParamValue> getPossibleValues() {
		return possibleValues;
	}

	public boolean isPossibleValue(String value) {
		if (!type.equals("list")) {
			return true;
		}
		for (ParamValue v : possibleValues) {
			if (v.getValue().equals(value)) {
				return true;
			}
		}
		return false;
	}

	/** A decimal or 0x hexadecimal integer within min..max. */
	public boolean isPossibleIntegerValue(String value) {
		try {
			long v = Long.decode(value.trim());
			return v >= min && v <= max;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	public boolean isVisible() {
		return true;
	}

	public boolean isReadOnly() {
		return false;
	}

	/** Negative infinity when unbounded. */
	public double getMin() {
		return min;
	}

	/** Positive infinity when unbounded. */
	public double getMax() {
		return max;
	}

	public String getDefaultValue() {
		return defaultValue;
	}
}
