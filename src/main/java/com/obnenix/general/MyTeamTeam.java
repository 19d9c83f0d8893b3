/*
 * Plain team record; URLFragment joins its names into the bar subtitle.
 */
package com.obnenix.general;

public class MyTeamTeam {

	public String name;
	public String id;
	public String code;
}
