/*
 * Application subclass that stores itself in a static field during onCreate, so code without a
 * Context, such as the live-message worker, can reach it. getAppBaseInstance returns null until
 * onCreate has run.
 */
package dhq.ui;

import android.graphics.Typeface;

import dhq.common.util.ApplicationBase;
import dhq.common.util.LogUtil;
import dhq.data.CameraModuleSelect;

public abstract class AppBase extends ApplicationBase {
    private static AppBase singletonAppBase;

    public static AppBase getAppBaseInstance(){
        return singletonAppBase;
    }

    public static boolean QuitImmediately;

    // The camera module the preview views are built for; the camera service runs CameraX.
    public static CameraModuleSelect camModuleSelected = CameraModuleSelect.CameraX;

    @Override
    public void onCreate() {
        super.onCreate();
        singletonAppBase = this;

        LogUtil.log("-----AppBase extends ApplicationBase onCreate() :: AppBase.getInstance().Customer.IsLogon()----" + ((AppBase)getInstance()).Customer.IsLogon());
        // The inherited iconTypeFace field is filled from the bundled asset once per process
        // start.
        iconTypeFace = Typeface.createFromAsset(getAssets(), "iconfonts/aliconfont/iconfont.ttf");
    }
}
