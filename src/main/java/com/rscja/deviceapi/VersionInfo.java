/*
 * Reports the fixed version string of this library build.
 */
package com.rscja.deviceapi;

public class VersionInfo {

	
	static private final String version = "ver20190920";
	
	public static String getVersion() {
		
		return version;
	}
}
