/*
 * Base activity giving the app's screens shared helpers: spinner dialogs, toasts, alert dialogs, a
 * pop-up menu, keyboard control, and the logoff and quit flows. onCreate copies the customer, the
 * API helper and the application object from the ApplicationBase singleton, so that singleton must
 * already exist. Background work goes through AsyncRun, which shows a CustDialog spinner, starts a
 * thread and records it in threadContainer. The back key, here or in CustDialog, calls
 * interruptThread to interrupt those threads and forget them. TryLogOff clears the local login
 * flag, cancels tasks through the static ilogoff hook and calls the server on such a thread, then
 * runs LogoffApp on success or toasts the error.
 */
package dhq.common.ui;

import dhq.common.api.APIUtil;
import dhq.common.data.Customers;
import dhq.common.data.FuncResult;
import dhq.common.data.ILogOff;
import dhq.common.data.SystemSettings;
import dhq.common.util.ApplicationBase;
import dhq.common.util.LocalResource;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ActivityBase extends AppCompatActivity implements CustomMenu.OnMenuItemSelectedListener  {
	
    
    /**
     * Static, so it is shared by every activity; TryLogOff calls cancelAllTask on it when it is
     * set and skips that step while it is null.
     */
    public static ILogOff ilogoff = null;
	protected Customers customer = null;
	protected APIUtil apiUtil = null;
	protected ApplicationBase appBase = null;
	
	// progress bar
	protected ProgressDialog popMessageHandler = null;
	// the progress dialog while it shows, null after DestroyProgressBar
	protected ProgressDialog popMessageProgressDialog = null;
	protected Context mContext = null;

	// language picker of the screens that show one
	protected TextView localeTag;
	protected String[] localeNames;
	protected String[] localeValues;
	/**
	 * Threads started by AsyncRun; interruptThread interrupts each one and empties the list, so a
	 * thread is interrupted through it at most once.
	 */
	public List<Thread> threadContainer=new ArrayList<Thread>();

	/**
	 * Created in onCreate, so it posts to the thread that created the activity; AsyncRun uses it
	 * to show the spinner from any thread.
	 */
	protected Handler myUIHandler = null;
	
	/**
	 * Holds the pending re-show of the last toast; showToast replaces it each time because a
	 * cancelled Timer cannot schedule again.
	 */
	private Timer toastTimer = new Timer();
	
	//top menu
    protected CustomMenu mMenu = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.appBase = ApplicationBase.getInstance(); 
		this.customer = this.appBase.Customer;
		this.apiUtil =  this.appBase.ApiUtil;
		this.myUIHandler = new Handler();
		this.mContext = this;
	}

	/**
	 * Intent for the activity of this app with the given simple name.
	 */
	public static Intent GetDestActiIntent(String DestActivity) {
		Intent intent = new Intent();
		// The name is prefixed with the package, so "WatchTutorialByWebView" becomes the class
		// "dhq.cloudcamera.WatchTutorialByWebView".
		intent.setClassName(ApplicationBase.getInstance().getApplicationContext(), "dhq.cloudcamera." + DestActivity);
		return intent;
	}
		
	// progress bar message utility function
    protected void ShowProgressBar(final String message) {
    	ShowProgressBar("", 0,message);
    }
    
    protected void ShowProgressBar(final String title,int icon, final String message) {
		// close any previous dialog before creating a new one
    	DestoryProgressBar();
		popMessageHandler = new CustDialog(this);
		
        popMessageHandler.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        popMessageHandler.setMessage(message);
        popMessageHandler.show();
        popMessageProgressDialog = popMessageHandler;
    }

    /**
     * Dismisses through DestoryProgressBar and then drops popMessageProgressDialog;
     * popMessageHandler still points at the dismissed dialog, and a later dismiss on it is a no-op
     * for Dialog.
     */
    public void DestroyProgressBar() {
    	DestoryProgressBar();
    	popMessageProgressDialog = null;
    }
    
    public void DestoryProgressBar() {
    	if (null != popMessageHandler){
    		popMessageHandler.dismiss();
    	}
    	
    }
    
    protected void showToast(final int id) {
		String msg = getString(id);
		showToast(msg);
	}
    
    public void showToast(final String message) {
    	try {
    		// Cancelling the old timer drops a re-show still pending from an earlier message, so
    		// an old text cannot reappear over a newer one.
    		toastTimer.cancel();
    		toastTimer = new Timer();
    	
    	
        	
        	final Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
        	toast.show();
        	
        	// show the toast again to extend its display time
        	TimerTask timerTask = new TimerTask() {
	    		@Override
        		public void run() {
					toast.show();
	    		}
        			
        	};
        	
			// The second show runs 2000 ms after the first, on the Timer's own thread.
			toastTimer.schedule(timerTask, 2 * 1000);
    	}
    	catch(Exception ex) {
    		// ignore
    	}
	}
    
    /**
     * Shows a short message; may be called from any thread.
     */
    public void Toast(final String msg, final int duration) {
    	runOnUiThread(new Runnable() {
    		public void run() {
    			Toast.makeText(ActivityBase.this, msg, duration).show();
    		}
    	});
    }

    public void showToastInCenter(String msg) {
    	Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
    	toast.setGravity(Gravity.CENTER, 0, 0);
    	toast.show();
    }

    public void showToastInTop2(String msg, int yOffset) {
    	Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
    	toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, yOffset);
    	toast.show();
    }

    public void snackBarToast(String msg, View view) {
    	Snackbar.make(view, msg, Snackbar.LENGTH_LONG).show();
    }

    protected void showTips(String msg) {
    	showTips("", msg);
    }

    protected void showTips(String title, String msg) {
    	// No dialog is built once the activity is finishing, since its window is going away.
    	if (isFinishing()) {
    		return;
    	}
    	AlertDialog.Builder dialog = new AlertDialog.Builder(this);
    	dialog.setTitle(title);
    	dialog.setMessage(msg);
    	dialog.setPositiveButton(LocalResource.getInstance().GetStringID("button_ok"), new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int which) {
    			dialog.dismiss();
    		}
    	});
    	dialog.create().show();
    }

    /**
     * The message followed by the app, device and system details, for a mail to support.
     */
    public String collectErrorInfo(Context context, String msg) {
    	// For the message "Upload failed" this gives that text, a blank line, then the lines "App:
    	// <package> <version>", "Device: <maker> <model>" and "Android: <release> (API <level>)".
    	return msg + "\n\nApp: " + context.getPackageName() + " " + ApplicationBase.getInstance().GetAppVersion()
    			+ "\nDevice: " + Build.MANUFACTURER + " " + Build.MODEL
    			+ "\nAndroid: " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")\n";
    }

    /**
     * Hides the navigation bar (immersive full screen).
     */
    protected void hideBottomUIMenu() {
    	// Sticky immersive mode lets a swipe bring the bar back for a moment before it hides
    	// again; these flags replace any system UI flags set earlier.
    	getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
    	// Any focus change, gained or lost, closes the menu if it is open.
    	if (mMenu != null && mMenu.isShowing()) {
    		mMenu.hide();
    	}
    }
    
    public void interruptThread(){
		if (threadContainer!= null && threadContainer.size()>0){
			for (Thread td :threadContainer){
				try {
					// Interrupting only sets the thread's flag; a runner that never checks it
					// keeps running, but it is no longer tracked once the list is cleared.
					td.interrupt();
				}catch(Exception ex){
					ex.printStackTrace();		
				}
			}
			
			threadContainer.clear();
		}
    }
    
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
    	boolean result;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	// 優先關閉選單功能
        	if (mMenu != null && mMenu.isShowing()) {
        		mMenu.hide();
        		// super.onKeyDown is not called here, so this key press does nothing beyond
        		// closing the menu.
        		result = false;
        	}
        	else {
        		//返回前先中斷背景執行緒
			  	interruptThread();
			  	
			  	result = super.onKeyDown(keyCode, event);
        	}
        }
       
        
        else {
        	
		  	result = super.onKeyDown(keyCode, event);
		  	
        }
        
        return  result;
    	
	}   

	protected void showMenu(View parentView, ArrayList<CustomMenuItem> list) {
		// The menu is built once, on first use, with 5 items per row in portrait and 10 in
		// landscape; later calls reuse it.
		if (mMenu == null) {
			LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        mMenu = new CustomMenu(this, this, inflater);
	        mMenu.setHideOnSelect(true);
	        mMenu.setItemsPerLineInPortraitOrientation(5);
	        mMenu.setItemsPerLineInLandscapeOrientation(10);
		}
 		
        // Each call toggles: an open menu closes, a closed one is filled with the given list and
        // shown.
        if (mMenu.isShowing()) {
        	mMenu.hide();
        }
        else {
			try {
				mMenu.setMenuItems(list);
			}
			catch (Exception e) {
				// A failure while setting the items shows its message in an alert, and the menu is
				// still shown afterwards.
				AlertDialog.Builder alert = new AlertDialog.Builder(this);
				alert.setTitle("Egads!");
				alert.setMessage(e.getMessage());
				alert.show();
			}
			mMenu.show(parentView);
        }
	}
    @Override
	public void MenuItemSelectedEvent(CustomMenuItem selection) {
		
	}

    protected void Logoff() {
		// Only Yes goes on to TryLogOff; Cancel just closes the dialog.
		AlertDialog.Builder delDialog = new AlertDialog.Builder(this);
		delDialog.setTitle(this.getString(LocalResource.getInstance().GetStringID("myaccount_logofftitle")));
		delDialog.setMessage(LocalResource.getInstance().GetStringID("myaccount_logofftip"));
		delDialog.setPositiveButton(LocalResource.getInstance().GetStringID("button_yes"),
				new DialogInterface.OnClickListener() {  
			public void onClick(DialogInterface dialog, int which) {
				TryLogOff();
				
			}  
		});  
		delDialog.setNegativeButton(LocalResource.getInstance().GetStringID("button_cancel"),
				new DialogInterface.OnClickListener() {  
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}

		});
		
		delDialog.create().show();
	}
    protected void LogoffAppWithConformation() {
    	Logoff();
    }

    /**
     * Opens the tutorial video page.
     */
    protected void StartVideo() {
    	startActivity(GetDestActiIntent("WatchTutorialByWebView"));
    }

    protected void TrylogOff(){
    	TryLogOff();
    }

    public void TryLogOff(){
    	// mark as logged out
		SystemSettings ss = new SystemSettings(this.getApplicationContext());
		// The local flag goes to "0" before the server call, so the app counts as logged out even
		// when the server logoff fails.
		ss.UpdateKey("ISLOGIN", "0", 0);	
		ss.Close();
		
		if (ActivityBase.ilogoff != null){
			ActivityBase.ilogoff.cancelAllTask();
		}
		
		// call web service
		AsyncRun(LocalResource.getInstance().GetString("sys_info_processing"), new Runnable() {
			
			@Override
			public void run() {
				final FuncResult<Boolean>  fret = ActivityBase.this.apiUtil.LogOff();
				// Runs on the worker thread, so LogoffApp is called off the UI thread, while the
				// failure path switches to the UI thread for the toast.
				if(fret.Result){ // logoff app
					
					LogoffApp();
				}else{
					ActivityBase.this.runOnUiThread(new Runnable() {
						public void run() {
							ActivityBase.this.showToast(fret.Description);
						}
					});
				}
			}
		});
    }
    /**
     * Empty in this class; it is called from the worker thread after a successful server logoff.
     */
    protected void LogoffApp(){
    }
    protected void QuitApp() {
		AlertDialog.Builder delDialog = new AlertDialog.Builder(this);
		delDialog.setTitle(this.getString(LocalResource.getInstance().GetStringID("quit_title")));
		delDialog.setMessage(LocalResource.getInstance().GetStringID("quit_message"));
		delDialog.setPositiveButton(LocalResource.getInstance().GetStringID("button_yes"),
				new DialogInterface.OnClickListener() {  
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				
				// Opens the home screen instead of finishing, so the app's task stays in the
				// background.
				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.addCategory(Intent.CATEGORY_HOME);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}  
		});  
		delDialog.setNegativeButton(LocalResource.getInstance().GetStringID("button_cancel"),
				new DialogInterface.OnClickListener() {  
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}

		});
		
		delDialog.create().show();
	}
    
    public void AsyncRun(final String PopupMsg, final Runnable runner) {
    	// PopupMsg must not be null, and an empty string skips the spinner. AsyncRun never
    	// dismisses the spinner itself, so the runner or its callbacks must call
    	// DestroyProgressBar.
    	if (!PopupMsg.equalsIgnoreCase("")) {
	    	if (Looper.getMainLooper() == null)
				Looper.prepare();
	
			myUIHandler.post(new Runnable() {
				public void run() {
					ShowProgressBar(PopupMsg);
				}
			});
    	}
	
		// Fire off a thread to do some work that we shouldn't do directly in the
		// UI thread
		Thread thGettingFiles = new Thread(runner);
		thGettingFiles.start();
		// Recording the thread lets the back key interrupt it through interruptThread.
		threadContainer.add(thGettingFiles);
    }
    
    public void PopupMsg(String title, String msg) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(title);
		dialog.setMessage(msg);
		
		dialog.setPositiveButton(LocalResource.getInstance().GetStringID("button_ok"),new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();

					
				}
			});

		dialog.create().show();
	}
    
	public void ShowKeyboard(View view){
		InputMethodManager mgr = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
    	if (view == null) {
    		// With no view, the keyboard is toggled with SHOW_FORCED, which hides it if it is
    		// already showing; with a view, showing is requested for that view.
    		mgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    	}
    	else {
    		mgr.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    	}
	}
	
	public void HideKeyboard(){
		InputMethodManager mgr = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		// Nothing happens when the input method service is unavailable.
		if (mgr != null){
			mgr.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
		}
	}
}
