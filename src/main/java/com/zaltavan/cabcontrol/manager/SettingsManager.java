/*
 * Lazily created singleton that reads and writes the server IP, port, debug flag and online check
 * URL in a SharedPreferences object the caller passes. Each getter returns a fixed fallback when
 * that object is null and a built-in default when the key is missing. Each setter does nothing on
 * null.
 */
package com.zaltavan.cabcontrol.manager;

import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.zaltavan.cabcontrol.constants.Constants;

public class SettingsManager {

    private static SettingsManager current = null;
    
    
    private SettingsManager() {
    	
    }
    
    
    /**
     * synchronized so that two first calls from different threads can't build two instances.
     */
    public static synchronized SettingsManager getInstance() {
        if (current == null) {
            current = new SettingsManager();
        }
        return current;
    }
    
	public void setPort(int port, SharedPreferences settings) {
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt(Constants.SERVER_IP_PORT_PREFERENCE, port);
			// commit writes to disk before returning, on the calling thread.
			editor.commit();
		}
	}

	public int getPort(SharedPreferences settings) {
		int returnValue = 0;
		if (settings != null) {
			// Example: null settings give 0; settings without the key give 5527.
			returnValue = settings.getInt(Constants.SERVER_IP_PORT_PREFERENCE, 5527);
		}
		return returnValue;
	}

	public String getIp(SharedPreferences settings) {
		String returnValue = "";
		if (settings != null) {
			// Null settings give an empty string instead of the built-in default address.
			returnValue = settings.getString(Constants.SERVER_IP_PREFERENCE, "192.168.1.1");
		}
		return returnValue;
	}

	public void setIp(String ip, SharedPreferences settings) {
		if (settings != null) {
			Editor editor = settings.edit();
			editor.putString(Constants.SERVER_IP_PREFERENCE, ip);
			editor.commit();
		}
	}

	public String getOnlineCheckUrl(SharedPreferences settings) {
		String returnValue = "";
		if (settings != null) {
			returnValue = settings.getString(Constants.ONLINE_CHECK_URL_PREFERENCE, "http://203.0.113.10");
		}
		return returnValue;
	}

	public boolean isDebugMode(SharedPreferences settings) {
		boolean returnValue = false;
		
		if (settings != null) {
			returnValue = settings.getBoolean(Constants.SERVER_DEBUG_MODE_PREFERENCE, false);
		}
		return returnValue;
	}

	public void setDebugMode(boolean debugMode, SharedPreferences settings) {
		if (settings != null) {
			Editor editor = settings.edit();
			editor.putBoolean(Constants.SERVER_DEBUG_MODE_PREFERENCE, debugMode);
			editor.commit();
		}
	}
}
