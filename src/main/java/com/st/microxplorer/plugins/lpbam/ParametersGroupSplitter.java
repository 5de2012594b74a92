/*
 * Sorts parameter names into a two-level ordered map, tab name to group name to list of names,
 * filled by discoverTabNames from a list of RefParameter. LinkedHashMap keeps tabs and groups in
 * first-seen order, and the getters return that order. The getters look the tab, and the group, up
 * directly, so they expect names that were added.
 */
package com.st.microxplorer.plugins.lpbam;

import com.st.microxplorer.mcu.RefParameter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class ParametersGroupSplitter extends LinkedHashMap<String,Map<String,List<String>>>{
	 public ParametersGroupSplitter() {
		 super();
	 }

	 /**
	  * Creates the tab map and group list on first use; a name already in the group is not added
	  * again, so each group holds distinct names in insertion order.
	  */
	 public void addParameterToGroup(String tabName, String groupName, String paramName) {
		 Map<String,List<String>>  tabElem  = get(tabName);
		 if (tabElem == null) {
			 List<String> list =  new ArrayList<String>();
			 list.add(paramName);
			 Map<String,List<String>>  map = new LinkedHashMap<String,List<String>>();
			 map.put(groupName,list);
			 this.put(tabName,map);
		 } else {
			 List<String> groupElem = tabElem.get(groupName);
			 if (groupElem == null) {
				 List<String> list =  new ArrayList<String>();
				 list.add(paramName);
				 tabElem.put(groupName,list);
			 } else {
				 if (!groupElem.contains(paramName)) {
					 groupElem.add(paramName);
				 }
			 }
		 }
	 }
	 
	 public List<String> getParametersFromTab(String tab) {
		 ArrayList<String> params = new ArrayList<String>();
		 Map<String,List<String>>  tabElem  = this.get(tab);
		 // Concatenates the groups' lists in group order; e.g. groups A=[p1,p2] and B=[p3] give
		 // [p1,p2,p3].
		 List<String> myList = tabElem.keySet().stream().collect( Collectors.toList() );
		 for (String group : myList) {
			 params.addAll(tabElem.get(group));
		 }
		 return params;
	 }
	 
	 public List<String> getParametersFromGroup(String tab, String group) {
		 ArrayList<String> params = new ArrayList<String>();
		 Map<String,List<String>>  tabElem  = this.get(tab);
		 // Returns a new list, so changing it leaves the stored group unchanged.
		 params.addAll(tabElem.get(group));
		 return params;
	 }

	 public List<String> getGroupsFromTab(String tab) {
		 Map<String,List<String>>  tabElem  = this.get(tab);
		 List<String> myList = tabElem.keySet().stream().collect( Collectors.toList() );	 
		 return myList;
	 }
	 
	 /**
	  * A null tab name becomes "LinkedNode" and an empty group becomes "Additionnal"; a "LinkedNode"
	  * parameter with no group is hidden. getGroup() must not return null.
	  */
	 public static ParametersGroupSplitter discoverTabNames(LinkedList<RefParameter> params) {
		 ParametersGroupSplitter mapOfParametersGroups = new ParametersGroupSplitter();
		 mapOfParametersGroups.clear();
		 for (RefParameter refParam : params) {

			 String tabName= refParam.getTabName();
			 if (tabName==null) {
				 tabName = "LinkedNode";
			 }

			 String groupName = refParam.getGroup();
			 if (groupName.isEmpty()) {
				 groupName = "Additionnal";
			 }
			 // Tests the original group, not the substituted one: a parameter with tab null and
			 // group "" is skipped, while tab Basic with group "" goes to Basic/Additionnal.
			 if (!(refParam.getGroup().isEmpty())||(!tabName.equals("LinkedNode"))) {
				 mapOfParametersGroups.addParameterToGroup(tabName,groupName,refParam.getName());
			 }
		 }
		 return mapOfParametersGroups;
	 }
}
