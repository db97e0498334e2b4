/*
 * Abstract base for the app's activities that adds shared account, navigation and prompt UI on top
 * of ActivityBase: logging off, three styles of quit prompt, a footer of four navigation buttons,
 * two service-expiry dialogs, the rating flow, and a renewal dialog that needs a verification
 * image fetched from the server. Both expiry dialogs can lead into goRenew, which inflates one
 * renewal view on first use, caches its widgets in fields and reuses a single CustomDialog on
 * later calls. Network work (logoff, verification image download, renew request) runs off the UI
 * thread, and each widget change it makes is posted back through runOnUiThread. Subclasses supply
 * mSettings before IsLogon is used and may override the empty hooks PopupLogonAlarm,
 * getSettingsRun and refreshAccountTip.
 */
package dhq.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import dhq.common.api.APIAccountRenew;
import dhq.common.api.APISSOSignIn;
import dhq.common.data.AcctBalance_CFTP;
import dhq.common.data.CameraftpSettings;
import dhq.common.data.FuncResult;
import dhq.common.data.SystemSettings;
import dhq.common.ui.ActivityBase;
import dhq.common.ui.CustomDialog;
import dhq.common.ui.avloading.AVLoadingIndicatorView;
import dhq.common.ui.rate.RatingDialogFragment;
import dhq.common.util.ApplicationBase;
import dhq.common.util.LocalResource;
import dhq.common.util.PackageUtil;
import dhq.common.util.StringUtil;
import dhq.controls.FooterButton;
import dhq.data.CommonParams;
import dhq.data.CoreParams;
import dhq.util.PhotoSettings;
import dhq.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;

/**
 * Implements the rating callback so that RatingDialogFragment can hand the user's chosen rating
 * back to showMsgToUser on this activity.
 */
public abstract class MobileActivityBase extends ActivityBase implements RatingDialogFragment.DialogFragmentRateCallbackWithActions {
	/**
	 * Widgets of the renewal view; each stays null until the first goRenew call looks it up, and
	 * later calls reuse it, so the lookup and listener wiring happen only once per activity.
	 */
	TextView lastExpiredtime,nextExpiredtime,renewDatenum;
	ImageView verifyCode;
	AVLoadingIndicatorView verifyprogress,aviVcode;
	/**
	 * Single renewal dialog, created on the first goRenew and shown again on later calls; QuitApp3
	 * declares its own local dialog of the same name rather than using this field.
	 */
	CustomDialog customAd;
	/**
	 * Inflated renewal layout that all renewal widgets are found in; keeping it lets repeated
	 * renewals reuse the same view tree and the same dialog.
	 */
	View view;
	EditText mVerifyCode;
	LinearLayout maincontent;
	Button renewcancel,renewSubmit;
	/**
	 * Reset to false each time QuitApp2 opens and set to true only by that dialog's quit choice.
	 */
	protected boolean quitService = false;

	/**
	 * A subclass must assign this before IsLogon runs, because IsLogon reads its login and
	 * password fields without a null check.
	 */
	protected PhotoSettings mSettings;
	
	/**
	 * Static, so the sign-in source chosen here is shared by every activity built on this base; it
	 * starts as Google.
	 */
	public static APISSOSignIn.SupplyType authSource = APISSOSignIn.SupplyType.Google;

	@Override
	protected void onResume() {
		super.onResume();
        // Applied on every resume, so coming back to any subclass activity uses a fade in and fade
        // out instead of the default transition.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    protected boolean IsLogon()
    {
        // Counts as logged on only when both the stored login and the stored password are
        // non-empty; either one empty means logged off.
        return (mSettings.mFTPLogin.isEmpty() == false && mSettings.mFTPPassword.isEmpty() == false);
    }

    @Override
    public void TryLogOff()
    {
        //"Logoff" functions of this activity
        SystemSettings st = new SystemSettings(getApplicationContext());
        // The local login flag is cleared before the server call is queued, so the app is marked
        // logged out even if the network logoff later fails.
        st.UpdateKey("ISLOGIN", "0", 0L);
        // KEEP_INFO is read here, before Close, because it decides at the end of the method
        // whether the saved password is wiped.
        String KeepInfoValue = st.GetValue("KEEP_INFO", 0L);
        st.Close();

        // Pending background tasks are cancelled first so they do not keep running while the
        // session is being closed.
        if(ilogoff != null) ilogoff.cancelAllTask();

        // The logoff request runs through AsyncRun with a processing message; success leads to
        // LogoffApp, and any failure shows its description as a toast on the UI thread.
        AsyncRun(LocalResource.getInstance().GetString("sys_info_processing"), new Runnable() {
            @Override
            public void run() {
                final FuncResult fret = apiUtil.LogOff();

                if(fret.Result)
                {
                    LogoffApp();
                }
                else
                {
                    if(fret.Description != null)
                    {
                        // Only a description that starts with the network-error prefix also
                        // dismisses the progress bar; other failures just show the toast.
                        if(fret.Description.startsWith(LocalResource.getInstance().GetString("API_Descr_NetworkError_start")))
                        {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    DestroyProgressBar();
                                }
                            });
                        }
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showToast(fret.Description);
                        }
                    });
                }
            }
        });

        // Runs right after the async logoff is queued, without waiting for its result: a KEEP_INFO
        // of "0" or empty means the user did not ask to keep details, so the saved password is
        // cleared.
        if(KeepInfoValue.equals("0") || KeepInfoValue.isEmpty()) {
            SystemSettings stPwd = new SystemSettings(getApplicationContext());
            SystemSettings.SetValueByKeyWithNoUserID("KEEP_USER_PWD", "");
            stPwd.Close();
        }
    }


	@Override
	protected void LogoffApp() {
        // The login screen is opened with the extra from=A; both keep-info and the saved password
        // are cleared first, so neither survives a logoff regardless of what TryLogOff decided.
        Intent intent = Utils.GetDestActivityIntent("Login");
        intent.putExtra("from", "A");

        SystemSettings.SetValueByKeyWithNoUserID("KEEP_INFO", "0");
        SystemSettings.SetValueByKeyWithNoUserID("KEEP_USER_PWD", "");

        startActivity(intent);
        // Finishing removes this activity, so Back from the login screen cannot return to a
        // logged-off page.
        finish();
    }

	@Override
	protected void QuitApp() {
		// Two-button prompt; the yes choice only sends the user to the home screen with a HOME
		// intent and does not finish this activity, so the app stays in the background.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(LocalResource.getInstance().GetStringID("quit_title")));
		builder.setMessage(LocalResource.getInstance().GetStringID("quit_message"));
		builder.setPositiveButton(LocalResource.getInstance().GetStringID("button_yes"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
		    	//from desktop activity to exit, but not system
		    	Intent intent = new Intent(Intent.ACTION_MAIN);  
				intent.addCategory(Intent.CATEGORY_HOME);  
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
				startActivity(intent); 
			}
		});
		builder.setNegativeButton(LocalResource.getInstance().GetStringID("button_cancel"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	/**
	 * Three-way quit prompt: quit marks the whole app to close on recall and finishes the task's
	 * activities, run goes home while keeping everything alive, and cancel just dismisses.
	 */
	protected void QuitApp2() {
		quitService = false;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(LocalResource.getInstance().GetString("cameraprev_appquit"));
		builder.setMessage(LocalResource.getInstance().GetStringID("quitWithBG2"));
		builder.setPositiveButton(LocalResource.getInstance().GetStringID("quitWithBG2_quit"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				quitService = true;
				// Declare the flag that whole Application will quit when the app is recalled.
		        AppBase.QuitImmediately = true;
		        
				try
				{
					//from desktop activity to exit, but not system
			    	Intent intent = new Intent(Intent.ACTION_MAIN);
					intent.addCategory(Intent.CATEGORY_HOME);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					// finishAffinity closes this activity and the ones below it with the same
					// affinity before the home screen is started.
					finishAffinity();
					startActivity(intent);
				}
				catch(Exception e)
				{
					// If going home throws, the fallback still closes the activities and then ends
					// the process with System.exit(0).
					e.printStackTrace();
					finishAffinity();
					System.exit(0);
				}
				dialog.dismiss();
			}
		});
		builder.setNegativeButton(LocalResource.getInstance().GetStringID("quitWithBG2_run"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try
				{
			    	Intent intent = new Intent(Intent.ACTION_MAIN);  
					intent.addCategory(Intent.CATEGORY_HOME);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				}
				catch(Exception e)
				{
					e.printStackTrace();
					finishAffinity();
					System.exit(0);
				}
				dialog.dismiss();
			}
		});
		builder.setNeutralButton(LocalResource.getInstance().GetStringID("button_cancel"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		
		final AlertDialog alertDialog = builder.create();
		 // The dialog's buttons exist only once it is shown, so their capitalisation is changed in
		 // the show listener; setAllCaps(false) keeps the localized labels exactly as written.
		 alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
				alertDialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).setAllCaps(false);
				alertDialog.getButton(android.content.DialogInterface.BUTTON_NEGATIVE).setAllCaps(false);
				alertDialog.getButton(android.content.DialogInterface.BUTTON_NEUTRAL).setAllCaps(false);
			}
        });
		alertDialog.show();
	}
	
	/**
	 * Custom-layout quit prompt: the OK and No buttons do the same thing, go to the home screen
	 * and dismiss, while Cancel only dismisses.
	 */
	protected void QuitApp3() {
		LayoutInflater inflaterFeedback = LayoutInflater.from(this);  
		View view = inflaterFeedback.inflate(LocalResource.getInstance().GetLayoutID("quit_content"), null);
		
		final CustomDialog customAd = new CustomDialog(this, view);
		
		TextView tv = (TextView)view.findViewById(LocalResource.getInstance().GetIDID("quickApp"));
		tv.setText(LocalResource.getInstance().GetString("quitWithBG"));
		customAd.show();
		
		Window window = customAd.getWindow();  
		// If the dialog has no window the method stops here, after the dialog is already shown and
		// before any button is wired.
		if(window == null)  
			return;  
		window.setGravity(Gravity.CENTER); 
		
		// The message text is stretched to the full display width so it fills the dialog.
		tv.setWidth(this.getWindowManager().getDefaultDisplay().getWidth());
		
		Button okButton = (Button) view.findViewById(LocalResource.getInstance().GetIDID("quitOK"));
		Button noButton = (Button) view.findViewById(LocalResource.getInstance().GetIDID("quitNo"));
		Button cancelButton = (Button) view.findViewById(LocalResource.getInstance().GetIDID("quitCancel"));
		
		okButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
		    	//from desktop activity to exit, but not system
		    	Intent intent = new Intent(Intent.ACTION_MAIN);  
				intent.addCategory(Intent.CATEGORY_HOME);  
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
				startActivity(intent); 
				customAd.dismiss();
			}
		});
		
		noButton.setVisibility(View.VISIBLE);
		noButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				//from desktop activity to exit, but not system
		    	Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.addCategory(Intent.CATEGORY_HOME);  
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
				startActivity(intent);
				customAd.dismiss();
			}
		});
		
		cancelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				customAd.dismiss();
			}
		});
		
		customAd.setCancelable(true);
	}


	/**
	 * diffh is the number of hours shown to the user; it picks singular or plural, for example 1
	 * gives "1 hour" and 5 gives "5 hours", while 0 gives "0 hour".
	 */
	protected void showServiceInLastHours(int diffh) {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);	
		
		builder.setTitle(LocalResource.getInstance().GetString("Service_Status"));
		
		String strHoursrs;
		if(diffh >= 2)
			strHoursrs= diffh+" hours";
		else
			strHoursrs= diffh+" hour";
		
		//Add an msg here for notice user the hours for service later.
		String strRenewMsg = LocalResource.getInstance().GetString("extend_free_trial");
		String strmsg = LocalResource.getInstance().GetString("service_free_recording");
		// The message template is filled with the hours text and then the renewal phrase, in that
		// order.
		strmsg = String.format(strmsg, strHoursrs, strRenewMsg);
		
		final SpannableString ss = new SpannableString(strmsg);
		ClickableSpan clickSpan = new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				//Go to renew function
				if(alertDialog_inLast != null)
					alertDialog_inLast.dismiss();
				MobileActivityBase.this.goRenew(false);
			}
			@Override
			public void updateDrawState(TextPaint ds) {
				super.updateDrawState(ds);
				ds.setColor(Color.BLUE);
				ds.setUnderlineText(true);
			}
		};
		
		// Finds where the renewal phrase landed inside the formatted message and makes only that
		// range clickable; for a 20-character phrase found at index 40, the span covers 40 to 60.
		int k = strmsg.indexOf(strRenewMsg);
		ss.setSpan(clickSpan,k,k+strRenewMsg.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		TextView ContentTv= new TextView(this); 
		ViewGroup.LayoutParams LP = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
		ContentTv.setLayoutParams(LP);
		ContentTv.setPadding(50, 0, 50, 0);		
		ContentTv.setText(ss);
		// LinkMovementMethod is what lets taps reach the ClickableSpan; without it the blue
		// underlined text would not respond.
		ContentTv.setMovementMethod(LinkMovementMethod.getInstance());
		ContentTv.setTextSize(15);
		
		builder.setView(ContentTv);
		
		builder.setNeutralButton(LocalResource.getInstance().GetString("Rate_Review2"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				showRatingUI(false);
				dialog.dismiss();					
			}
		});
		
		builder.setPositiveButton(LocalResource.getInstance().GetString("button_ok"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		alertDialog_inLast = builder.create();		
		alertDialog_inLast.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialogInterface) {
				alertDialog_inLast.getButton(AlertDialog.BUTTON_POSITIVE).setAllCaps(false);
				alertDialog_inLast.getButton(AlertDialog.BUTTON_NEGATIVE).setAllCaps(false);
				alertDialog_inLast.getButton(AlertDialog.BUTTON_NEUTRAL).setAllCaps(false);
			}
		});
		// Not cancelable, so Back or a tap outside does not close it; only its buttons or the
		// renewal link do.
		alertDialog_inLast.setCancelable(false);
		alertDialog_inLast.show();	
	}
	
	/**
	 * Expired-service dialog offering extend, subscribe or OK; the message shows the number of
	 * files still waiting to upload when there are any.
	 */
	protected void showOutDateUI() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);	
		
		builder.setTitle(LocalResource.getInstance().GetString("trial_expired"));
		
		final String UncopyLabel = LocalResource.getInstance().GetString("service_out_date2");
		final String strmsg2 = LocalResource.getInstance().GetString("service_out_date");
		String strUncopy = null;
		String strmsg = strmsg2;
		
		// With pending uploads the second template is used with the count inserted, for example 1
		// gives "1 " plus the single-file text and 3 gives "3 " plus the plural text; with none
		// the plain message is used.
		if(CoreParams.gUploadingCount > 0) {//display One more or more uncopied
			String fr = LocalResource.getInstance().GetString("One_not_uploaded");
			if(CoreParams.gUploadingCount == 1)
				strUncopy = "1 " + fr;
			else
			{
				String String_more_not_uploaded = LocalResource.getInstance().GetString("more_not_uploaded");
				strUncopy = CoreParams.gUploadingCount +" "+ String_more_not_uploaded;
			}
			strmsg = String.format(UncopyLabel,strUncopy);
		}

		final SpannableString ss = new SpannableString(strmsg);
		
		if(strUncopy != null) {
			// The inserted count phrase is located by indexOf and made bold so it stands out in
			// the message.
			int k1 = strmsg.indexOf(strUncopy);
			int k2 = k1+strUncopy.length();

			StyleSpan ToStyleSpan = new StyleSpan(Typeface.BOLD);
			ss.setSpan(ToStyleSpan,k1,k2,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		
		TextView ContentTv= new TextView(this);
		ContentTv.setPadding(50, 0, 50, 0);
		ContentTv.setText(ss);
		ContentTv.setMovementMethod(LinkMovementMethod.getInstance());
		ContentTv.setTextSize(15);
		
		builder.setView(ContentTv);
		
		builder.setNeutralButton(LocalResource.getInstance().GetString("Extend_Free_Trial"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// goRenew(true) counts the new expiry from the current time rather than from the
				// old expiration date.
				MobileActivityBase.this.goRenew(true);
				dialog.dismiss();					
			}
		});
		
		builder.setNegativeButton(LocalResource.getInstance().GetString("subscribe"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				//go to Account Page
				Intent intent = Utils.GetDestActivityIntent("MyAccount");
				startActivity(intent);
				dialog.dismiss();
				// Subscribing opens the account screen and finishes this activity so the expired
				// page is not left behind it.
				finish();
			}
		});
		
		builder.setPositiveButton(LocalResource.getInstance().GetString("button_ok"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		
		alertDialog_outDate = builder.create();
		
		alertDialog_outDate.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialogInterface) {
				alertDialog_outDate.getButton(AlertDialog.BUTTON_POSITIVE).setAllCaps(false);
				alertDialog_outDate.getButton(AlertDialog.BUTTON_NEGATIVE).setAllCaps(false);
				alertDialog_outDate.getButton(AlertDialog.BUTTON_NEUTRAL).setAllCaps(false);
			}
		});
		
		alertDialog_outDate.setCancelable(false);
		alertDialog_outDate.show();	
	}
	    
	/**
	 * Kept as fields so the click handlers and show listeners created inside the dialog methods
	 * can reach the dialog after it is built.
	 */
	protected AlertDialog alertDialog_inLast = null; 
	protected AlertDialog alertDialog_outDate = null;

	/**
	 * Rebuilds the footer with four buttons, record, settings, viewer and account, but only when
	 * online with a loaded account balance and trial user type; otherwise it opens the login
	 * screen and finishes.
	 */
	protected void RefreshFooterButton(final boolean bOnline, final String pageName) {
		// The user type starts as "0" and is replaced by the account's value when non-empty, or by
		// the saved userTypeFromBalance if reading throws; for example an empty userTypeWithTrial
		// leaves 0 for every button.
		String gUserType = "0";

	    // Each link in the chain from the app instance to the trial user type is null-checked, so
	    // a missing account falls through to the login branch.
	    if(bOnline && AppBase.getInstance()!= null && AppBase.getInstance().Customer != null &&
	    	AppBase.getInstance().Customer.acctBalance != null &&   	  
	  	 ((AcctBalance_CFTP)AppBase.getInstance().Customer.acctBalance).userTypeWithTrial != null ) {

			try
			{
				String userTypeWithTrial = AppBase.getInstance().Customer.acctBalance.userTypeWithTrial;
				if(!userTypeWithTrial.equalsIgnoreCase(""))
				{
					gUserType = userTypeWithTrial;
				}
			}
			catch(Exception ee)
			{
				ee.printStackTrace();
				//Get the saved UserTypeWithTrial
				String userTypeFromBalance = SystemSettings.GetValueByKey("userTypeFromBalance");
				if(!"".equalsIgnoreCase(userTypeFromBalance))
				{
					gUserType = userTypeFromBalance;
				}
			}
			int gUserType_int = Integer.parseInt(gUserType);
			
			LinearLayout lo = (LinearLayout)findViewById(LocalResource.getInstance().GetIDID("footer_container"));
			// The container is cleared first so repeated calls replace the buttons instead of
			// appending a second set.
			lo.removeAllViews();	 

			final Intent webCamIntent = Utils.GetDestActivityIntent("MobileWebCam");
			final Intent logonIntent = Utils.GetDestActivityIntent("Login"); 
			FooterButton btn = null;
			if(!bOnline)
				btn = new FooterButton(this, LocalResource.getInstance().GetStringID("footbt_logon"), this.getString(LocalResource.getInstance().GetStringID("cameraprev_logon")), true, new OnClickListener() {
		       		 @Override
		       		 public void onClick(View v) {
		
		       		 	startActivity(logonIntent);
		       		 	finish();
		       		 }
		        }, gUserType_int);
			else
			{
				btn = new FooterButton(this, LocalResource.getInstance().GetStringID("footbt_rec"), this.getString(LocalResource.getInstance().GetStringID("cameraprev_camera")), true, new OnClickListener() {
		       		 @Override
		       		 public void onClick(View v) {
		       			 // Tapping the button of the current page does nothing; any other page is
		       			 // started and this activity finished, so pages replace one another rather
		       			 // than stacking up.
		       			 if(!pageName.equalsIgnoreCase("MobileWebCam")) {
		       				 startActivity(webCamIntent);
		       				 finish();
		       			 }
		       		 }
		        }, gUserType_int);
			}
			// setTextColor marks the button for the page that is currently shown.
			if(pageName.equalsIgnoreCase("MobileWebCam")) {
				btn.setTextColor();
			}
			lo.addView(btn);

			final Intent settingIntent = Utils.GetDestActivityIntent("SettingsActivity");
			btn = new FooterButton(this, LocalResource.getInstance().GetStringID("footbt_set"), this.getString(LocalResource.getInstance().GetStringID("cameraprev_setting")), bOnline, new OnClickListener() {
	       		 @Override
	       		 public void onClick(View v) {
	       			 if(!pageName.equalsIgnoreCase("SettingsActivity")) {
	       				 startActivity(settingIntent);
	       				 finish();
	       			 }
	       		 }
	        }, gUserType_int);
			if(pageName.equalsIgnoreCase("SettingsActivity")) {
				btn.setTextColor();
			}
			lo.addView(btn);	

			final Intent viewIntent = Utils.GetDestActivityIntent("ViewerActivity");
			
			btn = new FooterButton(this, LocalResource.getInstance().GetStringID("footbt_view"), this.getString(LocalResource.getInstance().GetStringID("cameraprev_onlinepreview")), bOnline, new OnClickListener() {
	       		 @Override
	       		 public void onClick(View v) {
	       			 if(!pageName.equalsIgnoreCase("ViewerActivity")) {
	       				startActivity(viewIntent);
	       				finish();
	       			 }
	       		 }
	        }, gUserType_int);
			if(pageName.equalsIgnoreCase("ViewerActivity")) {
				btn.setTextColor();
			}
			lo.addView(btn);
			
			final Intent acctIntent = Utils.GetDestActivityIntent("MyAccount");
			btn = new FooterButton(this, LocalResource.getInstance().GetStringID("footbt_account"), this.getString(LocalResource.getInstance().GetStringID("cameraprev_myaccount")), bOnline, new OnClickListener() {
	       		 @Override
	       		 public void onClick(View v) {
	       			 if(!pageName.equalsIgnoreCase("MyAccount")) {
	       				startActivity(acctIntent);
	       				finish();
	       			 }
	       		 }
	        }, gUserType_int);
			if(pageName.equalsIgnoreCase("MyAccount")) {
				btn.setTextColor();
			}
			lo.addView(btn);
		}
	    else
	    {
			//goto login	       	 
			startActivity(Utils.GetDestActivityIntent("Login"));
			finish();
			return;
	    }  
	}

	@Override
	public void showMsgToUser(final float rating, final String hasShowedStr, final boolean goInnerRate)
    {
		// Records that the rating prompt has been shown and saves hasShowedStr, which showRatingUI
		// later reads back and passes to the fragment.
		SharedPreferences spCloudSettings= ApplicationBase.getInstance().getSharedPreferences("webcamsettings", ActivityBase.MODE_PRIVATE);
		spCloudSettings.edit().putBoolean(CommonParams.ShowRatingUI_spKey,false).commit(); //Rating has shown.
		spCloudSettings.edit().putString(CommonParams.RatingHasShowedStr, hasShowedStr).commit();

		final android.app.AlertDialog alertDialog = new android.app.AlertDialog.Builder(this).create();

		// Ratings of 3 or more get a store-review choice and a tutorial choice, for example 4
		// does; anything lower, such as 2.5, gets only a thank-you with OK.
		if(rating >= 3)
		{
			alertDialog.setTitle(LocalResource.getInstance().GetString("thank_feedback"));
			alertDialog.setMessage(LocalResource.getInstance().GetString("rateBack_Up3"));

			alertDialog.setButton(android.app.AlertDialog.BUTTON_NEGATIVE, LocalResource.getInstance().GetString("rate_on_gp"), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// goInnerRate is passed through unchanged from the fragment's arguments into
					// the review call.
					PackageUtil.openGooglePlayReview(MobileActivityBase.this, "dhq.CloudCamera", goInnerRate);
				}
			});

			alertDialog.setButton(android.app.AlertDialog.BUTTON_POSITIVE, LocalResource.getInstance().GetString("tutorial_video_none"), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					//start tutorial activity
					startActivity(Utils.GetDestActivityIntent("WatchTutorialByWebView"));
				}
			});
		}
		else
		{
			alertDialog.setTitle(LocalResource.getInstance().GetString("thank_feedback"));
			alertDialog.setMessage(LocalResource.getInstance().GetString("rateBack_Under3"));

			alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, LocalResource.getInstance().GetString("button_ok"), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which) {}
			});
		}

		alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialogInterface) {
				alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setAllCaps(false);
				alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setAllCaps(false);
				alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setAllCaps(false);
			}
		});

		alertDialog.show();
    }

	public void showRatingUI(boolean goInnerRate)
	{
		// If a fragment with this tag is already added, the call returns, so the rating dialog is
		// never shown twice at once.
		DialogFragment dialogFrag = (DialogFragment)getSupportFragmentManager().findFragmentByTag("RatingDialogFragment");
		if(dialogFrag != null && dialogFrag.isAdded())
			return;

		SharedPreferences spCloudSettings= ApplicationBase.getInstance().getSharedPreferences("webcamsettings", ActivityBase.MODE_PRIVATE);
		// The previously saved hasShowedStr, or empty if none, is handed to the new fragment.
		String RatingHasShowedStr = spCloudSettings.getString(CommonParams.RatingHasShowedStr, "");

		RatingDialogFragment mFrg = new RatingDialogFragment();
		Bundle bundle = new Bundle();
		bundle.putString("appName", LocalResource.getInstance().GetString("cloud_record_service"));
		bundle.putString("mTaskTag", "RatingTask");
		bundle.putString("hasShowedStr", RatingHasShowedStr);
		bundle.putBoolean("goInnerRate", goInnerRate);
		mFrg.setArguments(bundle);

		// show commits a fragment transaction, which can throw if the activity state is already
		// saved; the exception is only logged.
		try {
			mFrg.show(getSupportFragmentManager(),"RatingDialogFragment");
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	protected void checkToShowRatingUI()
	{
		// The preference is read on a background thread; the flag is cleared before the UI work is
		// posted, so each time it is set the prompt appears once.
		new Thread(new Runnable() {

			@Override
			public void run() {
				SharedPreferences spCloudSettings= ApplicationBase.getInstance().getSharedPreferences("webcamsettings", ActivityBase.MODE_PRIVATE);
				boolean showRatingUI = spCloudSettings.getBoolean(CommonParams.RatingLastCheckValue_spKey, false);

				if(showRatingUI)
				{
					spCloudSettings.edit().putBoolean(CommonParams.RatingLastCheckValue_spKey,false).commit(); //Rating has shown.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showRatingUI(true);
						}
					});
				}
			}
		}).start();
	}
	/**
	 * Shows the loading indicator and disables taps on the image, then downloads a new
	 * verification image on a new thread from the host, API path and session ID; an HTTP 200 posts
	 * the decoded bitmap, and errors show their text as tips.
	 */
	private void freshVerifyCodeFromServer() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if(null != aviVcode)
				{
					aviVcode.show();			
					verifyCode.setClickable(false);
				}
			}        	
		});
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpURLConnection urlConnection = null;
				try {
					String fullURL = ApplicationBase.getInstance().GetHTTPer()
							+ ApplicationBase.getInstance().GetHost() + LocalResource.getInstance().GetString("API_GetVerifyCode")+"?sesID="+ApplicationBase.getInstance().sessionID;
					URL url = new URL(fullURL);
					urlConnection = (HttpURLConnection) url.openConnection();
					// A 20-second limit applies to establishing the connection.
					urlConnection.setConnectTimeout(20000);
					urlConnection.setDoInput(true);
					urlConnection.setUseCaches(false);
					urlConnection.connect();				
					if(urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK)
					{
						InputStream is = urlConnection.getInputStream();
						final Bitmap bitmap = BitmapFactory.decodeStream(is);			
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								verifyCode.setImageBitmap(bitmap);
								verifyCode.setClickable(true);
								if(null != aviVcode)
								{					
									aviVcode.hide();
								}
							}
						});
						is.close();
						urlConnection.getInputStream().close();
						urlConnection.disconnect();	
						// already released, skip the cleanup below
						urlConnection = null;
					}

				} catch(MalformedURLException e){
					e.printStackTrace();
					final MalformedURLException ee = e;
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showTips(ee.toString());
						}
					});
				} catch(IOException ioe){
					ioe.printStackTrace();
					final IOException ee = ioe;
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showTips(ee.toString());
						}
					});
				}
				finally{
					// A connection is still held here only when the response was not 200 or an
					// exception was thrown, since the success path nulls it; this path also hides
					// the indicator and re-enables taps.
					if(null != urlConnection){
						try{
							InputStream es = urlConnection.getErrorStream();
							if(null != es)
								es.close();
							urlConnection.disconnect();
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if(null != aviVcode)
									{					
										aviVcode.hide();
										verifyCode.setClickable(true);
									}
								}
							});
						}
										
						catch(IOException e){
						e.printStackTrace();
						}
					}
				}
			}
		}).start();
	}

	/**
	 * Builds the renewal dialog: the new expiry is one day (24*60*60*1000 = 86,400,000 ms) after
	 * now when bFromNow is true, otherwise one day after the current expiration date.
	 */
	protected void goRenew(boolean bFromNow) {
		if(IsLogon() && ApplicationBase.getInstance().Customer != null && ApplicationBase.getInstance().Customer.acctBalance != null){
			Date lasttime_temp = StringUtil.UTCToLocalDate(StringUtil.StrToDateWithTT(ApplicationBase.getInstance().Customer.acctBalance.ExpirationDate));
			final String lasttime= StringUtil.DateToStr(lasttime_temp);
			Date nexttime_temp2 = new Date();
			if(bFromNow) {
				final Long todayLong = System.currentTimeMillis();
				nexttime_temp2.setTime(todayLong+24L*60L*60L*1000L);
			}
			else
			{
				nexttime_temp2.setTime(lasttime_temp.getTime()+24L*60L*60L*1000L);
			}
			final String nextTime = StringUtil.DateToStr(nexttime_temp2);
			final LayoutInflater layoutInflater = LayoutInflater.from(this);
			// The view and each widget are looked up only while still null, so listeners are
			// attached once even if the dialog is opened many times.
			if(view == null)
				view = layoutInflater.inflate(LocalResource.getInstance().GetLayoutID("view_content_renew"), null);
			if(verifyCode == null) {
				verifyCode = (ImageView)view.findViewById(LocalResource.getInstance().GetIDID("verifyCode"));
				verifyCode.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Each tap on the image fetches a new verification code from the server.
						freshVerifyCodeFromServer(); 
					}
				});
			}
			if(null == aviVcode) {
				aviVcode = (AVLoadingIndicatorView)view.findViewById(LocalResource.getInstance().GetIDID("avcode"));
			}
			if(verifyprogress == null)
				verifyprogress = (AVLoadingIndicatorView)view.findViewById(LocalResource.getInstance().GetIDID("verifyprogress"));
			if(lastExpiredtime == null)
				lastExpiredtime = (TextView)view.findViewById(LocalResource.getInstance().GetIDID("lasttime"));
			if(renewDatenum == null)
				renewDatenum = (TextView)view.findViewById(LocalResource.getInstance().GetIDID("renewdays"));
			if(nextExpiredtime == null)
				nextExpiredtime = (TextView)view.findViewById(LocalResource.getInstance().GetIDID("nexttime")); 
			if(mVerifyCode == null)
				mVerifyCode = (EditText)view.findViewById(LocalResource.getInstance().GetIDID("mVerifyCode"));
			if(maincontent == null)
				maincontent = (LinearLayout)view.findViewById(LocalResource.getInstance().GetIDID("maincontent"));
			if(renewcancel == null) {
				renewcancel = (Button)view.findViewById(LocalResource.getInstance().GetIDID("renewcancel")); 
				renewcancel.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if(customAd != null)
							customAd.dismiss();						
					}
				});
			}
			if(renewSubmit == null) {
				renewSubmit = (Button)view.findViewById(LocalResource.getInstance().GetIDID("renewconfirm"));
				renewSubmit.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						String verifyText = "";
						if(mVerifyCode != null)
							verifyText = mVerifyCode.getText().toString();
						// An empty code shows a tip and sends no request.
						if("".equalsIgnoreCase(verifyText)) {
							showTips(LocalResource.getInstance().GetString("verify_code_required"));						
						}
						else {
							// This runs from a click on the UI thread; it locks all three controls
							// and shows the progress indicator while the request is out.
							runOnUiThread(new Runnable(){
								@Override
								public void run() {
										renewcancel.setClickable(false);
										renewSubmit.setClickable(false);
										verifyCode.setClickable(false);
										verifyprogress.show();
									}	              
								}
							);
							final String renewCode= verifyText;
							new Thread(new Runnable() {
								@Override
								public void run() {
									APIAccountRenew api = new APIAccountRenew(renewCode);
									final FuncResult fr = api.StartRequest();

									// On failure the description is shown and a new image is
									// fetched, so every failed submit is followed by a fresh code.
									if(!fr.Result)
									{
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												showTips(fr.Description);
												freshVerifyCodeFromServer();//After verify code submit, refresh the render
											}
										});
									}
									else
									{
										Utils.log("Renew--","Renew successfully!!");
										// On success getSettingsRun runs on this worker thread
										// before the dialog is dismissed and refreshAccountTip(1)
										// is called on the UI thread.
										getSettingsRun();
										Utils.log("Renew--","Renew successfully!! 2");
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												if(customAd != null) {
													customAd.dismiss();
												}
												Utils.log("Renew--","Renew successfully!! 3");
												refreshAccountTip(1);
											}
										});
									}
									// Runs after either outcome so the controls are always
									// unlocked and the indicator hidden once the request ends.
									runOnUiThread(new Runnable(){
										@Override
										public void run() {
											renewcancel.setClickable(true);
											renewSubmit.setClickable(true);
											verifyCode.setClickable(true);
											verifyprogress.hide();
										}				              
									});
								}
							}).start();
						}				
					}	
				});
			}
			
			lastExpiredtime.setText(String.format("  %s", lasttime));
			renewDatenum.setText(String.format(" %s", CameraftpSettings.getReturnRenewextenddays()));
			nextExpiredtime.setText(String.format("  %s", nextTime));
			verifyCode.setClickable(true);
			// performClick fires the image's listener, so each opening of the dialog loads a fresh
			// verification image.
			verifyCode.performClick();		
			// The dialog is created once and reused; it is made non-cancelable so only Cancel or a
			// successful submit closes it.
			if(customAd == null)
				customAd = new CustomDialog(this, view);
			customAd.setCancelable(false);
			customAd.show();	
		} else {
			// Not logged on, or no customer balance loaded, so the logon hook is called instead of
			// opening the dialog.
			PopupLogonAlarm();
		}
	}
	/**
	 * Empty hook called by goRenew when renewal cannot start for lack of a logon or balance;
	 * subclasses may override it.
	 */
	public void PopupLogonAlarm()
	{

	}
	/**
	 * Empty hook run on the renewal worker thread after a successful renew, before the dialog is
	 * dismissed.
	 */
	public void getSettingsRun() {		
	}	
	/**
	 * Empty hook called on the UI thread with type 1 after a successful renewal.
	 */
	public void refreshAccountTip(int type) {	
	}
}
