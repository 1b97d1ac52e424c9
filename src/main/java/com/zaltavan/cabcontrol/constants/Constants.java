/*
 * Name of the shared preferences file and the keys SettingsManager reads and writes, plus timing
 * values in milliseconds.
 */
package com.zaltavan.cabcontrol.constants;

public class Constants {

	public static final String PREFERENCE_NAME = "dscabcontrol_preferences";
	public static final String SERVER_IP_PREFERENCE = "server_ip";
	public static final String SERVER_IP_PORT_PREFERENCE = "port";
	public static final String SERVER_DEBUG_MODE_PREFERENCE = "debug_mode";
	public static final String ONLINE_CHECK_URL_PREFERENCE = "online_check_url";

	//Timing values in ms
	public static final Integer TIMING_WATCHDOG_PERIODIC_MS = 400;
	public static final Integer TIMING_WATCHDOG_TIMEOUT_MS = 1000;
	/**
	 * Tied to the watchdog timeout, so both are 1000 ms and change together.
	 */
	public static final Integer TIMING_ZERO_TIMEOUT_MS = TIMING_WATCHDOG_TIMEOUT_MS;
}
