/*
 * Points the shared RemoteManager requests at the server's stx/status resource.
 */
package com.quadaren.driverone.managers;

public class StatusManager extends RemoteManager {
	
	static String RESOURCE_URL = "status";
	
	public StatusManager(){
		super(RESOURCE_URL);
	}	
}
