/*
 * Answers connectivity questions by asking the ConnectivityManager, obtained through
 * ApplicationBase's instance, whether the Wi-Fi or mobile network is connected or connecting.
 */
package dhq.common.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;

public class NetworkManager {

	public static boolean GetInternetState(){
		// Starts as true, so an exception during the lookup leaves the device counted as online.
		boolean currentState = true;
		try {
			ConnectivityManager con = (ConnectivityManager) ApplicationBase.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
			boolean wifi = con.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnectedOrConnecting();   //判断wifi是否处于连接状态
			if (wifi == false) {
				boolean internet = con.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnectedOrConnecting();   //判断移动网络是否处于连接状态，即GPRS\EDGE\UMTS等
				if (internet == false)
					currentState = false;
				else
					currentState = true;
			} else {
				currentState = true;
			}
		}
        catch(Exception ex){
        	ex.printStackTrace();
        }
		return currentState;
	}
	
	public static boolean IsWiFiActive(){
		boolean wifi = false;
	    // Emulators report the model "sdk" or "google_sdk" and count as on Wi-Fi without any
	    // lookup; unlike GetInternetState, exceptions here reach the caller.
	    boolean isEmulator = Build.MODEL.equals("sdk") || Build.MODEL.equals( "google_sdk" );

	    if (isEmulator)
	    	wifi = true;
	    else{
			ConnectivityManager con = (ConnectivityManager) ApplicationBase.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
			wifi = con.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnectedOrConnecting();   //判断wifi是否处于连接状态
	    }
		return wifi;
	}
}
