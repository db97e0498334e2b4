/*
 * Reads yes/no switches from string resources and keeps each looked-up value in a static map.
 * GetConfig loads a name that is not in the map once through LocalResource and caches the result,
 * storing "" when the lookup throws. The Enable methods treat any value other than exactly "false"
 * as enabled, including "".
 */
package dhq.common.util;

import java.util.HashMap;

public class AppConfig {
	private static AppConfig appConfig = null;
	private static HashMap<String, String> map = new HashMap<String, String>();

	public static AppConfig Instance() {
		if (appConfig == null) {
			appConfig = new AppConfig();
		}
		
		return appConfig;
	}
	
	public boolean EnableSync() {
		if (GetConfig("AppConfig_EnableSync").compareTo("false")!= 0)
			return true;
		else
			return false;
	}
	
	public boolean EnableSubscribe() {
		if (GetConfig("AppConfig_Subscribe").compareTo("false") != 0)
			return true;
		else
			return false;
	}
	
	public String GetConfig(String name) {
		// A key missing from the map concatenates to the string "null", which marks it as not
		// loaded yet.
		String value = "" + map.get(name);
		if (value.equals("null")) {
			value = "";
			try {
				value = LocalResource.getInstance().GetString(name);
			}
			catch (Exception e) {}
			map.put(name, value);
		}
		return value;
	}
	
	public boolean EnableRegister() {
		if (GetConfig("AppConfig_Register").compareTo("false")!= 0)
			return true;
		else
			return false;
	}
}
