package dhq.common.util;

import dhq.common.api.APIUtil;
import dhq.common.data.Customers;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;

public class ApplicationBase extends Application { 

	private static ApplicationBase singleton;
	private static String versionName = "";
    
	//Current customer info
	
    public Customers Customer = null;
   
    public String sessionID;
    
    public APIUtil ApiUtil = null;
    
    public TransferTaskManager TransTskManager = null;
    
    public boolean Shutdown = false;
    
    public MemoryCache Cache = null;

    private String m_host = "";
    
    public long GetCustID() {
    	if (Customer == null)
    		return 0;
    	else
    		return Customer.CustomerID;
    }
    
    public String GetUrlBase() {
    	return "http://" + this.getString(LocalResource.getInstance().GetStringID("API_Host"));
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
        singleton = this;
        
        this.Customer = new Customers();//建立User資料
		this.ApiUtil = new APIUtil(this);
		TransTskManager = new TransferTaskManager(this.ApiUtil, this);
		this.Cache = new MemoryCache();
		 //initialize CrashHandler
        CrashHandler crashHandler = CrashHandler.getInstance();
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
    }
    
    public String GetAppVersion() {
    	
        String _versionName;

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
