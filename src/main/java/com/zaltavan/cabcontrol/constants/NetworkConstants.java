package com.zaltavan.cabcontrol.constants;

public class NetworkConstants {

	//every ten seconds
	public static final int REFRESH_TIME_NO_DATA_SQUELCH = 10000;
	
}
