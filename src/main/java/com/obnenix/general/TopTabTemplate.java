/*
 * Describes one top tab by code, title and URL, and is Serializable so it can travel inside a
 * fragment's argument bundle with its group template.
 */
package com.obnenix.general;

import java.io.Serializable;

public class TopTabTemplate implements Serializable {

	public String code;
	public String title;
	public String url; 
	public String icon;
	
	public TopTabTemplate(String code, String title, String url) {
		this.code = code;
		this.title = title;
		this.url = url;
		
		// Four codes get a drawable icon; any other code leaves icon null, so BottomFragment shows
		// a text title instead. code must not be null.
		if (code.equals("timeline")) {
			this.icon = "@drawable/myteam_timeline";
		}
		
		else if (code.equals("accommodation")) {
			this.icon = "@drawable/myteam_accomodation";
		}
		
		else if (code.equals("economy")) {
			this.icon = "@drawable/myteam_economy";
		}
		
		else if (code.equals("players")) {
			this.icon = "@drawable/myteam_players";
		}
		
	}
	
}
