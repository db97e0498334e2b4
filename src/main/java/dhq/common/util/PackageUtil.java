package dhq.common.util;

import android.content.pm.PackageManager;

public class PackageUtil {

    public static PackageManager AppPackage;
    private static String AppPackageName = "";
    /**
     * A static method named like the class, not a constructor.
     */
    public static void PackageUtil() {

    }

    /**
     * Resolved once, with "" meaning not yet resolved. The order is the app's package name, then
     * the fixed fallback, then a non-empty "PackageName" config entry overriding both.
     */
    public static String GetThisPackageName() {
		if(AppPackageName.equals("") || AppPackageName== null){
			AppPackageName = ApplicationBase.getInstance().getPackageName();
			if(AppPackageName== null || AppPackageName.equals(""))
				AppPackageName = "DHQ.FileManagerForAndroid";
			String packageName = AppConfig.Instance().GetConfig("PackageName");
			if(packageName!= null && !packageName.equals(""))
				AppPackageName = packageName;
		}
    	return AppPackageName;
    }
}
