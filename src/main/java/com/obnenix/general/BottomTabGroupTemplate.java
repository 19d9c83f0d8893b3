/*
 * Serializable record of one bottom group's mapped title and its top tabs, so it can travel in a
 * fragment's argument Bundle.
 */
package com.obnenix.general;

import java.io.Serializable;
import java.util.ArrayList;

public class BottomTabGroupTemplate implements Serializable {

	public String group;
	public ArrayList<TopTabTemplate> topTabs = new ArrayList<>();

	public BottomTabGroupTemplate(String group) {
		this.group = group;
	}
}
