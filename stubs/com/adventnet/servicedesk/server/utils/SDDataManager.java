// Stand-in for the host server's data manager: gives the server's root directory.
package com.adventnet.servicedesk.server.utils;

public class SDDataManager {
	private static final SDDataManager INSTANCE = new SDDataManager();

	public static SDDataManager getInstance() {
		return INSTANCE;
	}

	public String getRootDir() {
		return System.getProperty("server.home", System.getProperty("user.dir"));
	}
}
