/*
 * Shows a full-screen, title-less splash layout, then after 3000 ms finishes itself and starts the
 * MobileWebCam activity.
 */
package dhq.ui;

import dhq.common.util.LocalResource;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;

public class SplashBase extends MobileActivityBase 
{
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title feature has to be requested before setContentView, or the window setup fails.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,   
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(LocalResource.getInstance().GetLayoutID("splashscreen"));
 
        final Intent mainIntent = GetDestActiIntent("MobileWebCam");
        new Handler().postDelayed(new Runnable(){    
            public void run() {
                // Finishing before starting the next activity removes the splash from the back
                // stack, so Back from the next screen does not return here.
                SplashBase.this.finish();
                startActivity(mainIntent);
            }    
             }, 3000);
    }
	
}
