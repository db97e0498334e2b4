/*
 * Shows the signed-in customer's account details in two read-only lists: identity (user name,
 * display name, email, user type) and balance (cash, camera licenses, frame rate, resolution).
 * onCreate first fills both lists with "loading..." placeholders. It then either renders the data
 * already held on AppBase's Customer or fetches it again on a worker thread. Worker threads never
 * touch views. They post message 0 (render) or 1 (error text) to a MessageHandler, which rebuilds
 * both adapters on the UI thread and removes the progress bar. Buttons and links offer refresh,
 * log off, the account web page, about and a video.
 */
package dhq.ui;

import dhq.common.data.FuncResult;
import dhq.common.ui.ActivityBase;
import dhq.common.ui.CustomMenuItem;
import dhq.common.util.ApplicationBase;
import dhq.common.util.LocalResource;
import dhq.common.util.StringUtil;
import dhq.controls.Adapter_GroupViewItem;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.util.Linkify;
import android.view.Menu;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class MyAccountBase extends MobileActivityBase {

	/**
	 * These TextView fields are never assigned in this class; the values are shown through the two
	 * ListView adapters instead.
	 */
	TextView textUsername = null;
	TextView textCallname = null;
	TextView textEmailaddr = null;
	TextView textUserType = null;
	
	TextView textCashbalance = null;
	TextView textMaxdownloadbytes = null;
	TextView textMaxspace = null;
	TextView textUseddownloadbytes = null;
	TextView textUsedspace = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);
	    setContentView(LocalResource.getInstance().GetLayoutID("myaccount"));
	    setTitle(LocalResource.getInstance().GetStringID("myaccount_title"));
	   
	    // The refresh and log-off buttons use ids from the shared "neweditfile" id set, so the
	    // layout must declare those ids.
	    Button btnRefresh = (Button)findViewById(LocalResource.getInstance().GetIDID("neweditfile_refresh"));
	    Button btnForget = (Button)findViewById(LocalResource.getInstance().GetIDID("neweditfile_forget"));
	    btnRefresh.setOnClickListener(new View.OnClickListener(){
	        @Override
	        public void onClick(View v) {
	        	refreshAccount();
	        }
	    });
	    
	    
	    
	    btnForget.setOnClickListener(new View.OnClickListener(){
	        @Override
	        public void onClick(View v) {
	        		LogoffAppWithConformation();
	        }
	    });
	    
	    // The handler is created here on the UI thread, so it binds to the main looper and its
	    // handleMessage runs where views may be changed.
	    final MessageHandler msgHandler = new MessageHandler(this);
		
	    // Placeholders are built before any fetch starts, so the lists are filled even while the
	    // network call is pending.
	    initaccount();
		
		TextView tvSite = (TextView)findViewById(LocalResource.getInstance().GetIDID("myaccount_viewsite"));
		// Linkify turns each match of this pattern in the text view into a link whose target is
		// the scheme string plus the matched text.
		Pattern pattern = Pattern.compile("[.]*");
		
		// Log in again when there is no session. The login runs on a worker thread, as network
		// work is not allowed on the UI thread, so the link below reads the session id held now.
		if(appBase.sessionID==null){
			new Thread(new Runnable() {
				public void run() {
					String userName = AppBase.getInstance().Customer.Username;
					String password = AppBase.getInstance().Customer.Password;
					FuncResult<Boolean> fr = ApplicationBase.getInstance().ApiUtil.Login(AppBase.getInstance().Customer.Username, AppBase.getInstance().Customer.Password);
					boolean loggedIn = fr.Result;
				}
			}).start();
		}
		// Account-page link: auto-logon endpoint plus the current session id and a redirect to the
		// account page, built from the sessionID value at this moment.
		String sch = appBase.GetUrlBase()+getString(LocalResource.getInstance().GetStringID("API_AutoLogon"))+"?sesID="+appBase.sessionID+"&gotoURL=/secure/Account.aspx";
		Linkify.addLinks(tvSite,pattern,sch);
		
		TextView tvForgotme = (TextView)findViewById(LocalResource.getInstance().GetIDID("myaccount_forgotme"));
		// The second link reuses the pattern but points at the site's base URL.
		sch = appBase.GetUrlBase();
		Linkify.addLinks(tvForgotme,pattern,sch);
		tvForgotme.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

			}
		});				

		ImageView btnAboutus=(ImageView)findViewById(LocalResource.getInstance().GetIDID("login_aboutus"));		
		btnAboutus.setOnClickListener(new View.OnClickListener(){
        public void onClick(View v) {
       	 
        	Intent mainIntent = GetDestActiIntent("About");
        	startActivity(mainIntent);
         }});
		
		ImageView btnPlayVideo=(ImageView)findViewById(LocalResource.getInstance().GetIDID("login_playvideo"));
		btnPlayVideo.setOnClickListener(new View.OnClickListener(){
        public void onClick(View v) {
       	 StartVideo();
         }});
		
		// With no email cached, the account is treated as not loaded and is fetched again.
		// Otherwise message 0 is queued and the cached Customer data is rendered once onCreate
		// returns.
		if(AppBase.getInstance().Customer.EmailAddress==null){
			refreshAccount();
		}
		else{
			msgHandler.sendEmptyMessage(0);
		}
		
	}
	
	/**
	 * Shows a progress bar, then does the network calls on a new thread; the bar is removed by the
	 * handler on both the success and the failure path.
	 */
	private void refreshAccount(){
		// A new handler per call; it is still created on the UI thread, because refreshAccount is
		// called only from onCreate and a click listener.
		final MessageHandler msgHandler = new MessageHandler(this);
        ShowProgressBar("",0,"Getting your information");
    	
        
        new Thread(new Runnable() {
	        @Override
	    public void run() {
          	//get user info  
          	FuncResult<Boolean> fRet = apiUtil.GetCustomerInfo();			
      		// On failure, the server's Description text travels in msg.obj and is shown as a toast
      		// by case 1; no balance calls are made.
      		if(!fRet.Result){
      			Message msg = new Message();
          		msg.what = 1;
          		msg.obj = fRet.Description;
          		msgHandler.sendMessage(msg);
      		}
          	else{
          		//get balance info
          		apiUtil.GetAcctbalance();
          		// Both balance calls run before message 0 is sent, so the handler reads the
          		// updated acctBalance when it rebuilds the lists.
          		apiUtil.CameraGetCameraAccountBalanceForMobile();
          		msgHandler.sendEmptyMessage(0);
          	}
      }
	        }).start();  
	}
	
	
	
	/**
	 * Builds both lists with every value set to "loading..." and disables the ListViews so their
	 * rows can't be tapped; the handler's case 0 later replaces both adapters with real values in
	 * the same row order.
	 */
	public void initaccount(){
	    Resources rec = this.getResources();
	    List<Map<String, Object>> list = new ArrayList<Map<String,Object>>();
	    
	    Map<String, Object> map = new HashMap<String, Object>();
	    map.put("key", rec.getString(LocalResource.getInstance().GetStringID("myaccount_text_username")));
	    
	    map.put("value", "loading...");
	    list.add(map);
	    
	    map = new HashMap<String, Object>();
	    map.put("key", rec.getString(LocalResource.getInstance().GetStringID("myaccount_text_callname")));
	    String callName = AppBase.getInstance().Customer.FirstName+" "+AppBase.getInstance().Customer.LastName;
		// FirstName and LastName concatenate to "null null" when both are null; in that case the
		// user name is used instead. The result isn't placed in the list here.
		if(callName.trim().equalsIgnoreCase(" ") || 
			callName.trim().equalsIgnoreCase("null null")){
		  callName = AppBase.getInstance().Customer.Username;
		  }
	    map.put("value", "loading...");
	    list.add(map);
	    
	    map = new HashMap<String, Object>();
	    map.put("key", rec.getString(LocalResource.getInstance().GetStringID("myaccount_text_emailaddr")));
	   
	    map.put("value", "loading...");
	    list.add(map);
	    
	    map = new HashMap<String, Object>();
	    map.put("key", rec.getString(LocalResource.getInstance().GetStringID("myaccount_text_usertype")));
	    map.put("value", "loading...");
	    list.add(map);	
	   
	    // The identity list has four rows; 230 and "" are passed through to Adapter_GroupViewItem
	    // unchanged.
	    ArrayAdapter<Map<String, Object>> adapter = new Adapter_GroupViewItem(this,LocalResource.getInstance().GetLayoutID("groupitem") ,list,230,"");
	    ListView lvBasicInfo = (ListView)findViewById(LocalResource.getInstance().GetIDID("myaccount_baseinfo"));
	    lvBasicInfo.setAdapter(adapter);
	    lvBasicInfo.setEnabled(false);
	   
	    
	    List<Map<String, Object>> list1 = new ArrayList<Map<String,Object>>();
	    
	    map = new HashMap<String, Object>();
	    map.put("key", rec.getString(LocalResource.getInstance().GetStringID("myaccount_text_accountbalance")));
	    map.put("value", "loading...");
	    list1.add(map);
	    
	    map = new HashMap<String, Object>();
	    map.put("key", rec.getString(LocalResource.getInstance().GetStringID("myaccount_text_maxcameralicenses")));
	    map.put("value", "loading...");
	    list1.add(map);
	    
	    map = new HashMap<String, Object>();
	    map.put("key", rec.getString(LocalResource.getInstance().GetStringID("myaccount_text_usedcameralicenses")));
	    map.put("value", "loading...");
	    list1.add(map);
	    
	    map = new HashMap<String, Object>();
	    map.put("key", rec.getString(LocalResource.getInstance().GetStringID("myaccount_text_frequency")));
	    // The default of 5000 applies when no balance has been fetched; f is then 5.0, so the text
	    // reads one frame per 5 seconds. This text is only computed here; the row still shows
	    // "loading...".
	    int frequency = 5000;
	    if(AppBase.getInstance().Customer.acctBalance!=null){
	    	frequency =AppBase.getInstance().Customer.acctBalance.Frequency;
	    }
	    double f = StringUtil.StrToDouble(frequency/1000.0);
	    String ff = "";
	    if(f>0){
	    	ff = "1 Frame /"+StringUtil.StrToInt(f)+"s";
	    }
	    else{
	    	ff = StringUtil.StrToInt(Double.valueOf(10.0*f))+ " Frames /s"; 
	    }
	    
	    map.put("value", "loading...");
	    list1.add(map);
	    
	    map = new HashMap<String, Object>();
	    map.put("key", rec.getString(LocalResource.getInstance().GetStringID("myaccount_text_resolution")));
	    map.put("value", "loading...");
	    list1.add(map);	
	   
	    ArrayAdapter<Map<String, Object>> adapter1 = new Adapter_GroupViewItem(this,LocalResource.getInstance().GetLayoutID("groupitem") ,list1,230,"");
	    ListView lvaccoutInfo = (ListView)findViewById(LocalResource.getInstance().GetIDID("myaccount_accountBalance"));
	    lvaccoutInfo.setAdapter(adapter1);
	    lvaccoutInfo.setEnabled(false);
	        
	    // Runs during onCreate before refreshAccount shows its bar, so it doesn't cancel the bar
	    // shown for the fetch.
	    DestoryProgressBar();
	}		
	
	
	/**
	 * Runs on the UI thread and is the only place the real account values reach the views: case 0
	 * renders data from AppBase's Customer, case 1 shows an error toast. Both cases end by
	 * removing the progress bar.
	 */
	private class MessageHandler extends Handler{  
		ActivityBase mactivityBase = null;
		
		public MessageHandler(ActivityBase activityBase){
			mactivityBase = activityBase;			
		}
		
        @Override  
        public void handleMessage(Message msg)  
        {          
            switch(msg.what){                 
                case 0:    
                	Resources rec = mactivityBase.getResources();
                	List<Map<String, Object>> list = new ArrayList<Map<String,Object>>();	
            	    
            	    Map<String, Object> map = new HashMap<String, Object>();
            	    map.put("key", rec.getString(LocalResource.getInstance().GetStringID("myaccount_text_username")));
            	    
            	    map.put("value", AppBase.getInstance().Customer.Username);
            	    list.add(map);
            	    
            	    map = new HashMap<String, Object>();
            	    map.put("key", rec.getString(LocalResource.getInstance().GetStringID("myaccount_text_callname")));
            	    // Same display-name rule as in initaccount: when both name parts are null, the
            	    // user name is shown.
            	    String callName = AppBase.getInstance().Customer.FirstName+" "+AppBase.getInstance().Customer.LastName;
            		if(callName.trim().equalsIgnoreCase(" ") || 
            			callName.trim().equalsIgnoreCase("null null")){
            		  callName = AppBase.getInstance().Customer.Username;
            		  }
            	    map.put("value", callName);
            	    list.add(map);
            	    
            	    map = new HashMap<String, Object>();
            	    map.put("key", rec.getString(LocalResource.getInstance().GetStringID("myaccount_text_emailaddr")));
            	    // When no email is known, the row is added with a key and no "value" entry.
            	    if(AppBase.getInstance().Customer.EmailAddress!=null){
            	    	map.put("value", AppBase.getInstance().Customer.EmailAddress);
            	    }
            	    list.add(map);
            	    
            	    map = new HashMap<String, Object>();
            	    map.put("key", rec.getString(LocalResource.getInstance().GetStringID("myaccount_text_usertype")));
            	    map.put("value",AppBase.getInstance().Customer.GetUserType());
            	    list.add(map);	
            	   
            	    
            	    
            	    ArrayAdapter<Map<String, Object>> adapter = new Adapter_GroupViewItem(mactivityBase,LocalResource.getInstance().GetLayoutID("groupitem") ,list,230,"");
            	    ListView lvBasicInfo = (ListView)mactivityBase.findViewById(LocalResource.getInstance().GetIDID("myaccount_baseinfo"));
            	    lvBasicInfo.setAdapter(adapter);
            	    lvBasicInfo.setEnabled(false);
            	   
            	    
            	    List<Map<String, Object>> list1 = new ArrayList<Map<String,Object>>();
            	    
            	    map = new HashMap<String, Object>();
            	    map.put("key", rec.getString(LocalResource.getInstance().GetStringID("myaccount_text_accountbalance")));
            	    // Each balance row falls back to a fixed default when acctBalance is null:
            	    // "$0.00", one license maximum, one used, a 5-second frame interval and
            	    // "320*240".
            	    map.put("value", AppBase.getInstance().Customer.acctBalance!=null?StringUtil.FormatCash(AppBase.getInstance().Customer.acctBalance.CashBalance):"$0.00");
            	    list1.add(map);
            	    
            	    map = new HashMap<String, Object>();
            	    map.put("key", rec.getString(LocalResource.getInstance().GetStringID("myaccount_text_maxcameralicenses")));
             	    map.put("value", AppBase.getInstance().Customer.acctBalance!=null?(""+AppBase.getInstance().Customer.acctBalance.MaximumCameraLicenses):"1");
            	    list1.add(map);
            	    
            	    map = new HashMap<String, Object>();
            	    map.put("key", rec.getString(LocalResource.getInstance().GetStringID("myaccount_text_usedcameralicenses")));
            	    map.put("value", AppBase.getInstance().Customer.acctBalance!=null?(""+AppBase.getInstance().Customer.acctBalance.UsedCameraLicenses):"1");
            	    list1.add(map);
            	    
            	    map = new HashMap<String, Object>();
            	    map.put("key", rec.getString(LocalResource.getInstance().GetStringID("myaccount_text_frequency")));
            	    
            	    int frequency = 5000;
            	    if(AppBase.getInstance().Customer.acctBalance!=null){
            	    	frequency =AppBase.getInstance().Customer.acctBalance.Frequency;
            	    }
            	    // The frame interval is held in milliseconds and divided by 1000; for example,
            	    // 2000 gives f = 2.0 and the text "1 Frame /2s".
            	    double f = StringUtil.StrToDouble(frequency/1000.0);
            	    String ff = "";
            	    if(f>0){
            	    	ff = "1 Frame /"+StringUtil.StrToInt(f)+"s";
            	    }
            	    else{
            	    	ff = StringUtil.StrToInt(Double.valueOf(10.0*f))+ " Frames /s"; 
            	    }
            	    map.put("value", ff);
            	    list1.add(map);
            	    
            	    map = new HashMap<String, Object>();
            	    map.put("key", rec.getString(LocalResource.getInstance().GetStringID("myaccount_text_resolution")));
            	    map.put("value", AppBase.getInstance().Customer.acctBalance!=null?(""+AppBase.getInstance().Customer.acctBalance.Resolution):"320*240");
            	    list1.add(map);	
            	   
            	    
            	    
            	    // A new adapter replaces the placeholder one, so each refresh rebuilds the
            	    // list rather than updating rows in place.
            	    ArrayAdapter<Map<String, Object>> adapter1 = new Adapter_GroupViewItem(mactivityBase,LocalResource.getInstance().GetLayoutID("groupitem") ,list1,230,"");
            	    ListView lvaccoutInfo = (ListView)mactivityBase.findViewById(LocalResource.getInstance().GetIDID("myaccount_accountBalance"));
            	    lvaccoutInfo.setAdapter(adapter1);
            	    lvaccoutInfo.setEnabled(false);
                	
                    mactivityBase.DestoryProgressBar();
                    break; 
                case 1:                	
                	// The concatenation with "" turns msg.obj into text for the toast.
                	mactivityBase.showToast(""+msg.obj);
                	mactivityBase.DestoryProgressBar();                    	               	
                break;
            }

        }
	}
	/**
	 * Builds a custom two-item menu (About and Quit) and shows it anchored on the root layout.
	 * Returning false keeps the system options menu from being displayed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		LinearLayout layout = (LinearLayout)findViewById(LocalResource.getInstance().GetIDID("myaccount"));

		ArrayList<CustomMenuItem> menuItems = new ArrayList<CustomMenuItem>();
		
		CustomMenuItem cmi = new CustomMenuItem();
		cmi.setCaption(getString(LocalResource.getInstance().GetStringID("menu_about")));
		cmi.setId(LocalResource.getInstance().GetIDID("sys_menu_aboutus"));
		cmi.setImageResourceId(LocalResource.getInstance().GetDrawableID("menu_aboutus"));
		menuItems.add(cmi);
		
		CustomMenuItem cmi1 = new CustomMenuItem();
		cmi1.setCaption(getString(LocalResource.getInstance().GetStringID("menu_quit")));
		cmi1.setId(LocalResource.getInstance().GetIDID("sys_menu_quit"));
		cmi1.setImageResourceId(LocalResource.getInstance().GetDrawableID("menu_quit"));
		menuItems.add(cmi1);

		showMenu(layout, menuItems);

		return false;
	}

}
