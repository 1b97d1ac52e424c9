/*
 * Fragment tag, equal to a fully qualified class name, and integer command codes for settings
 * updates.
 */
package com.zaltavan.cabcontrol.constants;

public class FragmentConstants {
	
	public static final String CONTROL_FRAGMENT_TAG = "com.zaltavan.cabcontrol.ui.fragments.ControlFragment";

	public static final int SETTINGS_COMMAND_UPDATE_COUNTRY = 300;
	public static final int SETTINGS_COMMAND_UPDATE_DATA = 200;
	public static final int SETTINGS_COMMAND_UPDATECHANNEL = 900;
}
