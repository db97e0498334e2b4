/*
 * Application object holding the app-wide state that the activities share: the current customer,
 * one APIUtil under two field names, the transfer task manager, a memory cache and the network
 * state. onCreate stores the instance in the static field that getInstance returns, builds these
 * objects, sets up the crash handler and sends its stored reports, then starts watching the
 * default network. It also builds the server base URL from a scheme and a host, where an empty
 * host override falls back to the API_Host string resource, and it caches the version string.
 */
package dhq.common.util;

import dhq.common.api.APIUtil;
import dhq.common.data.Customers;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

public class ApplicationBase extends Application { 

	/**
	 * Null until onCreate runs; getInstance returns it as is.
	 */
	private static ApplicationBase singleton;
	/**
	 * Static cache for GetAppVersion; empty means the version has not been read yet.
	 */
	private static String versionName = "";
    
	//Current customer info
	
    public Customers Customer = null;
   
    public String sessionID;
    
    public APIUtil ApiUtil = null;

    /** The same APIUtil as ApiUtil, under the name the newer callers use. */
    public APIUtil apiUtil = null;

    protected CrashHandler crashHandler = null;

    protected Typeface iconTypeFace = null;

    /** Network state: "00" none, "01" mobile data, "02" Wi-Fi or another network. */
    public String InternetState = "00";

    /** Whether the app may log on again by itself when the server reports an expired session. */
    public static boolean CanReLogon = true;

    /** When the last automatic logon ran (ms since the epoch); 0 when none ran yet. */
    public static long lastLogonTime = 0;
    
    public TransferTaskManager TransTskManager = null;
    
    public boolean Shutdown = false;
    
    public MemoryCache Cache = null;

    /**
     * Empty means use the API_Host resource, so SetHost("") restores that default.
     */
    private String m_host = "";
    
    /**
     * 0 stands for no customer.
     */
    public long GetCustID() {
    	if (Customer == null)
    		return 0;
    	else
    		return Customer.CustomerID;
    }
    
    public String GetUrlBase() {
    	return GetHTTPer() + GetHost();
    }
    
    public String GetHost() {
    	if (m_host.equals(""))
    		return this.getString(LocalResource.getInstance().GetStringID("API_Host"));
    	else
    		return m_host;
    }
    
    public void SetHost(String host) {
    	m_host = host;
    }
    public static ApplicationBase getInstance() {
        return singleton;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before anything else, so getInstance works for everything built from here on.
        singleton = this;
        
        this.Customer = new Customers();//建立User資料
		this.ApiUtil = new APIUtil(this);
		// Both fields refer to the same object, so a caller using either name sees the same
		// APIUtil.
		this.apiUtil = this.ApiUtil;
		TransTskManager = new TransferTaskManager(this.ApiUtil, this);
		this.Cache = new MemoryCache();
		 //initialize CrashHandler
        crashHandler = CrashHandler.getInstance();
        crashHandler.init(getApplicationContext());

        //upload previous crash reports
        crashHandler.sendPreviousReportsToServer();
        
        initializeApplication();
    }
    
    @Override
	public final void onLowMemory() {
    	super.onLowMemory();
    }

    
    @Override
	public final void onTerminate() {
    	super.onTerminate();
    }
    
    // Called by the system when the device configuration changes while your component is running. 
    // Note that, unlike activities, other components are never restarted when a configuration changes: 
    // they must always deal with the results of the change, by implementing this method
    @Override
	public final void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    }

    private void initializeApplication() 
    {
        // initialization here
        watchInternetState();
    }

    /** Keeps InternetState in step with the default network. */
    private void watchInternetState() {
        try {
            final ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            // The state is read once at start, and the callback keeps it current after that; any
            // exception, such as a missing permission, leaves "00" and is only printed.
            InternetState = internetStateOf(cm.getNetworkCapabilities(cm.getActiveNetwork()));
            cm.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
                @Override
                public void onCapabilitiesChanged(Network network, NetworkCapabilities caps) {
                    InternetState = internetStateOf(caps);
                }

                @Override
                public void onLost(Network network) {
                    InternetState = "00";
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static String internetStateOf(NetworkCapabilities caps) {
        // Null capabilities, as when no network is active, count as "00".
        if (caps == null || !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET))
            return "00";
        // A Wi-Fi network with internet gives "02", a cellular one gives "01", and a network
        // without the internet capability gives "00".
        return caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ? "01" : "02";
    }

    public Typeface getIconTypeFace() {
        return iconTypeFace;
    }

    /** The app's label, as the launcher shows it. */
    public String getApplicationName() {
        return getApplicationInfo().loadLabel(getPackageManager()).toString();
    }

    /** The scheme for the app's host: plain http for a host on this machine or network, else https. */
    public String GetHTTPer() {
        return Utils.isLocalHost() ? "http://" : "https://";
    }

    /** An intent for the activity DestActivity of dhq.cloudcamera. */
    public static Intent GetDestActiIntent(String DestActivity) {
        Intent intent = new Intent();
        intent.setClassName(getInstance().getApplicationContext(), "dhq.cloudcamera." + DestActivity);
        return intent;
    }
    
    public String GetAppVersion() {
    	
        String _versionName;

        // versionName "2.1" with versionCode 15 gives "2.1 Build 15", which is kept in the static
        // field. If the name is empty or the lookup throws, the field stays empty, "" is returned
        // and the next call tries again.
        if (!versionName.equals("")) {
        	_versionName = versionName;
        }
        else {
			try {
				PackageManager pm = getPackageManager();
				PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
				_versionName = pi.versionName;
				String _versionCode = "" + pi.versionCode;
				if (_versionName != null && _versionName.length() > 0) {
					versionName = _versionName + " Build " + _versionCode;
				}
			} catch (Exception e) {
				
			}
			_versionName = versionName;
        }
		
		return _versionName;
    }
}
