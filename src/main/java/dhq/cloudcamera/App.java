/*
 * Application entry point. It registers the R classes with LocalResource before the base onCreate
 * runs, installs a crash handler, optionally loads WebRTC and observes process foreground and
 * background transitions. When the UI-lock setting is "true", those transitions flip the UI-lock
 * record flag in CoreParams and restart the camera service with different position codes. Static
 * helpers build the camera and monitor service intents. They start the services as foreground
 * services on API 26+ and fall back to startService on older releases.
 */
package dhq.cloudcamera;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.MessageQueue;
import android.util.Log;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import dhq.common.data.SystemSettings;
import dhq.common.util.LanguageUtils;
import dhq.common.util.LocalResource;
import dhq.common.util.xlog.XLog;
import dhq.data.CommonParams;
import dhq.data.CoreParams;
import dhq.service.MyCrashHandler;
import dhq.ui.AppBase;
import dhq.util.NotificationUtil;

import org.webrtc.PeerConnectionFactory;

public class App extends AppBase
{
	@Override
	public void onCreate()
	{
		// region init resource

		LocalResource.getInstance().Initlize(getResources());
		// Registering these classes lets LocalResource turn resource names into ids. It happens
		// before super.onCreate, so the base setup already has them available.
		LocalResource.getInstance().SetupII(new Class[]{
				R.color.class,
				R.drawable.class,
				R.id.class,
				R.layout.class,
				R.string.class,
				R.style.class,
				R.styleable.class,
				R.attr.class,
				R.mipmap.class,
				R.anim.class});


		// endregion
		super.onCreate();

		crashHandler=null;

		// use local crash handler instead.
		crashHandler = new MyCrashHandler();
		crashHandler.init(getApplicationContext());

		// region init WebRTC if need.

		if (CoreParams.supportWebRTCByAPI )
		{
			try
			{
				// The native library must load before PeerConnectionFactory.initialize. Any
				// failure, including a missing .so (an Error, not an Exception), is caught as
				// Throwable, so app start continues without WebRTC.
				System.loadLibrary("jingle_peerconnection_so");

				// init WebRTC
				PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions
						.builder(this).setEnableInternalTracer(true).createInitializationOptions());

			} catch (Throwable t)
			{
				t.printStackTrace();
			}
		}

		// endregion

		// region add into background/foreground APP listener

		ProcessLifecycleOwner.get().getLifecycle().addObserver(new DefaultLifecycleObserver() {
			@Override
			public void onCreate(LifecycleOwner owner) {
				DefaultLifecycleObserver.super.onCreate(owner);
			}

			@Override
			public void onStart( LifecycleOwner owner) {
				//ON_START
				DefaultLifecycleObserver.super.onStart(owner);
				// ProcessLifecycleOwner fires onStart when the first activity of the process
				// becomes visible, so this marks the whole app returning to the foreground.
				Log.e("APP - state", "--ForeGround--");
				// Clears the big-text notification once the user is back in the app.
				cancelNotifyByID(NotificationUtil.BigTextNotifyID);
				// resume the record state if it was stopped in background.
				if(SystemSettings.GetValueByKeyWithNoUserID(CommonParams.CoreUILockLogicalShouldUse).equalsIgnoreCase("true")) {
					// With the UI-lock setting on and the UI-lock record flag set, the flag is
					// cleared and the camera service is restarted with position 6.
					if (CoreParams.uiLockRecordStateOn()){
						CoreParams.SetUiLockRecordStateOn(false,2);
						startCameraService(6);
					}
				}
			}

			@Override
			public void onResume(LifecycleOwner owner) {
				DefaultLifecycleObserver.super.onResume(owner);
			}

			@Override
			public void onPause(LifecycleOwner owner) {
				DefaultLifecycleObserver.super.onPause(owner);
			}

			@Override
			public void onStop(LifecycleOwner owner) {
				// ON_Stop
				DefaultLifecycleObserver.super.onStop(owner);
				// ProcessLifecycleOwner delivers onStop with a delay after the last activity
				// stops, so a configuration change such as a rotation is not treated as going to
				// background.
				Log.e("APP - state", "--BackGround--");
				if(SystemSettings.GetValueByKeyWithNoUserID(CommonParams.CoreUILockLogicalShouldUse).equalsIgnoreCase("true")) {
					// UILock related: switch the UILock record state when going to background, then give user a notify.
					if (!AppBase.QuitImmediately) {
						// With keep-recording on, an active UI-lock flag is cleared (position 4).
						// Otherwise an inactive flag is set (position 5). The service is restarted
						// only when the flag actually changes, while the background tip is shown
						// in both cases.
						if(CoreParams.keepRecordingStateOn()) {
							if (CoreParams.uiLockRecordStateOn()) {
								CoreParams.SetUiLockRecordStateOn(false, 0);
								App.startCameraService(4);
							}
						}else{
							if(!CoreParams.uiLockRecordStateOn()) {
								CoreParams.SetUiLockRecordStateOn(true, 1);
								startCameraService(5);
							}
						}
						//give user a notification
						NotificationUtil.showBKGMessageTip(getApplicationContext());
					}else{
						// QuitImmediately suppresses background handling for one transition only;
						// resetting it here makes the next onStop behave normally.
						AppBase.QuitImmediately=false;
					}
				}
			}

			@Override
			public void onDestroy(LifecycleOwner owner) {
				DefaultLifecycleObserver.super.onDestroy(owner);
			}
		});
		// endregion

		// region support notification channels
		NotificationUtil.createNotificationChannel_BGK(this);
		// Channels are created at startup, so later notifications on API 26+ have a channel to
		// post to.
		NotificationUtil.createNotificationChannel_bigTxt(this);
		// endregion

		// region support multiple languages dynamically.
		if(LanguageUtils.supportLanguageUI()) {
			// On API 33+, the locale call is deferred until the main looper first goes idle.
			// Returning false from queueIdle removes the handler, so it runs exactly once.
			if(Build.VERSION.SDK_INT>=33)
				// Android 13+: set the locale once the main looper is idle.
				getMainLooper().getQueue().addIdleHandler(new MessageQueue.IdleHandler() {
					@Override
					public boolean queueIdle() {
						LanguageUtils.checkAndSetAppInnerLocale(getApplicationContext());
						return false;
					}
				});
			else
				LanguageUtils.checkAndSetAppInnerLocale(getApplicationContext());
		}
		// endregion
	}

	// region for service
	// The camera service class that CoreParams.ServicePathUsedLevel names.
	public static Class<?> CameraServiceClass()
	{
		try {
			return Class.forName(CoreParams.ServicePathUsedLevel);
		} catch (ClassNotFoundException e) {
			// A ClassNotFoundException falls back to CameraService, so callers always receive a
			// class.
			return CameraService.class;
		}
	}

	public static Intent createCameraServiceIntent()
	{
		Intent intent = new Intent(getAppBaseInstance(), CameraService.class);
		// setClassName replaces the component set by the constructor. The service actually started
		// is therefore the one named by CoreParams.ServicePathUsedLevel.
		intent.setClassName(getAppBaseInstance(), CoreParams.ServicePathUsedLevel);
		intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
		intent.setAction("dhq.cloudcamera");
		// The "from" extra records which builder made the intent: "normal" here, "Reverse" for
		// reverse calls, "is monitor" for the monitor service.
		intent.putExtra("from", "normal");
		return intent;
	}

	//accept command from reverse call.
	public static Intent createCameraServiceIntentReverse()
	{
		Intent intent = new Intent(getAppBaseInstance(), CameraService.class);
		intent.setClassName(getAppBaseInstance(), CoreParams.ServicePathUsedLevel);
		intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
		// The action is picked from the current play-button state: stop when it reports on, start
		// otherwise. A reverse call therefore toggles recording.
		intent.setAction(CoreParams.playButtonStateWithNoUILock()?"dhq.cloudcamera.record.stop":"dhq.cloudcamera.record.start");
		intent.putExtra("from", "Reverse");
		return intent;
	}
	
	public static Intent createMonitorServiceIntent()
	{
		Intent intent = new Intent(getAppBaseInstance(), MonitorService.class);
		intent.setClassName(getAppBaseInstance(), "dhq.cloudcamera.MonitorService");
		intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
		intent.setAction("dhq.cloudcamera");
		intent.putExtra("from", "is monitor");
		return intent;
	}

    public static void startCameraService(int position)
	{
    	// The position is used only for logging, with 0 labelled as a monitor start, except that 3
    	// and 7 select the reverse intent.
    	XLog.logINFOToFile("store--set !!start Service!! ", (position==0?"----Start service by monitor--- ":"---other--")+position);
    	Intent intent;
		if((position==3||position==7)) {
			intent = createCameraServiceIntentReverse();
		}else
			intent = createCameraServiceIntent();
	
		// From API 26, starting a service from the background needs startForegroundService, which
		// obliges the service to call startForeground promptly.
		if (Build.VERSION.SDK_INT >= 26)
		{
			getAppBaseInstance().getApplicationContext().startForegroundService(intent);
		}
		else
		{
			getAppBaseInstance().getApplicationContext().startService(intent);
		}
    }

    //for reverse service start.
    public static void startCameraService(Intent intent,int position)
    {
    	// Starts a caller-built intent unchanged; the position is only logged.
    	XLog.logINFOToFile(" !!start Service!! ","----Start service at pos -- "+position);
	   if (Build.VERSION.SDK_INT >= 26)
	   {
		   getAppBaseInstance().getApplicationContext().startForegroundService(intent);
	   }
	   else
	   {
		   getAppBaseInstance().getApplicationContext().startService(intent);
	   }
    }

	/**
	 * Stops whichever service ServicePathUsedLevel names, because the stop intent carries that
	 * same class name.
	 */
	public static void stopCameraService()
	{
		// stop
		getAppBaseInstance().getApplicationContext().stopService(createCameraServiceIntent());
	}

    public static void startMonitorService()
    {
    	 if (Build.VERSION.SDK_INT >= 26)
 	    {
 		   getAppBaseInstance().getApplicationContext().startForegroundService(createMonitorServiceIntent());
 		}
 	    else
 	    {
 	      	getAppBaseInstance().getApplicationContext().startService(createMonitorServiceIntent());
 	    }
     } 

    public static void stopMonitorService()
    {
    	getAppBaseInstance().getApplicationContext().stopService(createMonitorServiceIntent());
    } 

	public static void cancelNotifyByID(int nid)
	{
		// Exceptions are caught and discarded, so a failed cancel never propagates into the
		// lifecycle callback that calls this.
		try {
			NotificationManager m = (NotificationManager) getAppBaseInstance().getSystemService(Context.NOTIFICATION_SERVICE);
			m.cancel(nid);
		}catch (Exception  ex){
			ex.getMessage();
		}
	}
	// endregion
}
