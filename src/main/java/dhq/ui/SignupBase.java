/*
 * Collects a username, email and password, validates them on the UI thread, then registers the
 * account on a background thread and reports the outcome through a Handler. The register listener
 * runs its checks in a fixed order and stops at the first failure with a toast. Only when all pass
 * does it show a progress bar and start a worker thread. That thread builds an identity query from
 * the device's Android ID and a month-dependent hashed key, calls apiUtil.Signup, and packs the
 * username, password and description into a Bundle whose what-code (0, 1 or 2) picks the dialog
 * uiHandler shows.
 */
package dhq.ui;

import dhq.common.data.FuncResult;
import dhq.common.ui.CustomMenuItem;
import dhq.common.util.LocalResource;
import dhq.common.util.StringUtil;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;

public class SignupBase extends MobileActivityBase 
{
	static String SecretKey = "YOUR_SECRET_KEY";
	/**
	 * Created as an instance field while the activity is constructed on the main thread, so
	 * handleMessage runs on the UI thread; the worker thread posts results here because it must
	 * not build dialogs itself.
	 */
	private Handler uiHandler = new Handler() {
		@Override 
        public void handleMessage(Message msg) 
		{
			// All three dialogs share this one button caption.
			String buttonText = getString(LocalResource.getInstance().GetStringID("signup_result_button"));
			
			Bundle bd = msg.getData();
			
            switch(msg.what) 
            {

			// Reached when Signup succeeded and ObjValue was true; the worker stored needconfirm 0
			// in the Bundle.
			case 0:
				//成功创建账号
				AlertDialog.Builder alertBuilderSucc = new AlertDialog.Builder(SignupBase.this)
	            	.setMessage(getString(LocalResource.getInstance().GetStringID("signup_result_succ")))
					.setPositiveButton( buttonText, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = GetDestActiIntent("Login");
							// Forwarding the Bundle hands the Login screen the username, password
							// and needconfirm flag the worker stored.
							intent.putExtras(bd);
							startActivity(intent);  
							finish();
						}
		            });
				alertBuilderSucc.show();
				break;
			// Reached when Signup succeeded but ObjValue was false (needconfirm 1); only the
			// message differs, and the button leads to Login as in case 0.
			case 1:
				//需要验证用户
				AlertDialog.Builder alertBuilderConfirm = new AlertDialog.Builder(SignupBase.this)
	            	.setMessage(getString(LocalResource.getInstance().GetStringID("signup_result_needconfirm")))
					.setPositiveButton( buttonText, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = GetDestActiIntent("Login");
							intent.putExtras(bd);
							startActivity(intent);  
							finish();
						}
		            });
				alertBuilderConfirm.show();
				break;
			// Only this case reads descr for its text; the button does nothing, so the user stays
			// on the form with the entered values intact.
			case 2:
				//发生错误
				AlertDialog.Builder alertBuilderError = new AlertDialog.Builder(SignupBase.this)
	            	.setMessage((String)bd.getString("descr"))
					.setPositiveButton( buttonText, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
		            });
				alertBuilderError.show();
				break;
            }  
        }
	};
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LocalResource.getInstance().GetLayoutID("signup"));
        
        final Resources rm = getResources();
        setTitle(rm.getString(LocalResource.getInstance().GetStringID("signup_title")));
        
        final Button btnReg = (Button) findViewById(LocalResource.getInstance().GetIDID("signup_register"));
        final Button btnGoBack = (Button)findViewById(LocalResource.getInstance().GetIDID("signup_btnGoBack"));
        
        final EditText etUsername = (EditText) findViewById(LocalResource.getInstance().GetIDID("signup_username"));
        final EditText etEmailAddress = (EditText) findViewById(LocalResource.getInstance().GetIDID("signup_emailaddress"));
        final EditText etPassword = (EditText) findViewById(LocalResource.getInstance().GetIDID("signup_password"));
        final EditText etPassword_Confirm = (EditText) findViewById(LocalResource.getInstance().GetIDID("signup_password_confirm"));
       
        btnReg.setOnClickListener(new View.OnClickListener() {

			public void onClick(View View) {
				// All four fields are trimmed, so a field holding only spaces counts as empty in
				// the checks below.
				final String username = etUsername.getText().toString().trim();
				final String emailAddress = etEmailAddress.getText().toString().trim();
				final String password = etPassword.getText().toString().trim();
				final String password_confirm = etPassword_Confirm.getText().toString().trim();
				
				if (username.equalsIgnoreCase("")) {
					showToast((getString(LocalResource.getInstance().GetStringID("signup_req_username"))));
					return;
				}
				

				// StringUtil.CheckUsername decides the allowed format; a rejected name stops the
				// attempt before the email is looked at.
				if (!StringUtil.CheckUsername(username)){
					showToast(LocalResource.getInstance().GetStringID("signup_usernameinvalid"));
					return;
				}
				
				if (emailAddress.equalsIgnoreCase("")) {
					showToast(getString(LocalResource.getInstance().GetStringID("signup_req_email")));
					return;
				}

				// checkEmail shows its own toast on failure, so this branch only has to return.
				if (!checkEmail(emailAddress)) {
					return;
				}

				if (password.equalsIgnoreCase("")) {
					showToast(getString(LocalResource.getInstance().GetStringID("signup_req_password")));
					return;
				}

				// Compared case-sensitively and after trimming, so "Abc" and "abc" do not match
				// but "abc " and "abc" do.
				if (!password.equals(password_confirm)) {
					showToast(getString(LocalResource.getInstance().GetStringID("signup_req_confirmpass")));
					return;
				}

				// The progress bar stays up until the worker thread calls DestoryProgressBar after
				// queuing its result.
				ShowProgressBar("Sign up", 0, "sign up for " + username);
				Thread t = new Thread(new Runnable() {				
					public void run() {
						String deviceID = Settings.Secure.getString(getApplicationContext().getContentResolver(), "android_id");
						String strIdentity = "";
						// With an empty ID strIdentity stays empty and Signup is called without
						// DeviceID or SecurityKey.
						if (!deviceID.equals(""))
						{
							//在当前月份对应的位置插入密钥，再做SHA散列作为安全码
							Calendar c = Calendar.getInstance();
					        // getMonth is zero-based, so adding 1 gives 1 for January through 12
					        // for December; m is also the insertion offset.
					        int m = c.getTime().getMonth()+1;
					        
					        String securityKey = deviceID;
					        // Example: in March m is 3, so an ID "abcdef1234" becomes "abc" +
					        // SecretKey + "def1234" before hashing. An ID no longer than m is
					        // hashed without the key.
					        if(deviceID.length()>m)
					        {
					        	securityKey = deviceID.substring(0,m) + SecretKey + deviceID.substring(m);
					        }
					        securityKey = StringUtil.EncrptyBySHA(securityKey);
					        
							try {
								// Both values are URL-encoded because they travel as query
								// parameters; if encoding throws, strIdentity stays empty and the
								// call goes ahead without identity.
								strIdentity = "DeviceID=" + URLEncoder.encode(deviceID,"utf-8") + "&SecurityKey=" + URLEncoder.encode(securityKey,"utf-8");
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
						}
						
						FuncResult<Boolean> fRet = apiUtil.Signup(username,emailAddress, password, strIdentity);
						Message msg  = new Message();
						Bundle bd=new Bundle();
						bd.putString("username", username);
						bd.putString("password", password);
						bd.putString("descr", fRet.Description);
						// Result selects success or failure; on success ObjValue selects what 0 or
						// what 1, and failure gives what 2.
						if (fRet.Result)
						{
							if (fRet.ObjValue)
							{
								bd.putInt("needconfirm", 0);
								msg.what = 0;
							}
							else
							{
								bd.putInt("needconfirm", 1);
								msg.what = 1;
							}
							
						}
						else
						{
							msg.what = 2;
							// The handler reads the error text from the Bundle's descr entry, not
							// from msg.obj.
							msg.obj = fRet.Description;
						}
						msg.setData(bd);
						uiHandler.sendMessage(msg);
						DestoryProgressBar();
					}
				});
				t.start(); 
			}
		});
        
        // This activity is not finished here, so it stays on the back stack beneath Login.
        btnGoBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Intent mainIntent = GetDestActiIntent("Login");
				startActivity(mainIntent);
			}
		});
        
        // Checking when the email field loses focus gives early feedback; the result is ignored
        // because the register button checks again.
        etEmailAddress.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View view, boolean hasFocus) {
				if (!hasFocus){
					String txtemail = etEmailAddress.getText().toString().trim();
					checkEmail(txtemail);	
				}
			}
		});
        
        final ImageView btnAboutus = (ImageView) findViewById(LocalResource.getInstance().GetIDID("login_aboutus"));
        btnAboutus.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Intent mainIntent = GetDestActiIntent("About");
				startActivity(mainIntent);
			}
		});
        
        final ImageView btnPlayVideo = (ImageView) findViewById(LocalResource.getInstance().GetIDID("login_playvideo"));
        btnPlayVideo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				StartVideo();
			}
		});
	}
	
	/**
	 * Returns whether StringUtil.CheckEmail accepts the address and shows the invalid-email toast
	 * when it does not.
	 */
	private boolean checkEmail(String email)
	{
		if (!StringUtil.CheckEmail(email)) {
			showToast(LocalResource.getInstance().GetStringID("signup_emailinvalid"));
			return false;
		}
		else {
			return true;
		}
	}
	
    /**
     * Builds an About and a Quit item and passes them to showMenu anchored on the form's scroll
     * container; returning false keeps the system options menu from appearing, so only the custom
     * menu shows.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
		ScrollView layout = (ScrollView) findViewById(LocalResource.getInstance().GetIDID("signup_container"));
		ArrayList<CustomMenuItem> menuItems = new ArrayList<CustomMenuItem>();
		
		CustomMenuItem cmiAbout = new CustomMenuItem();
		cmiAbout.setCaption(getString(LocalResource.getInstance().GetStringID("menu_about")));
		cmiAbout.setId(LocalResource.getInstance().GetIDID("sys_menu_aboutus"));
		cmiAbout.setImageResourceId(LocalResource.getInstance().GetDrawableID("menu_aboutus"));
		menuItems.add(cmiAbout);
		
		CustomMenuItem cmiQuit = new CustomMenuItem();
		cmiQuit.setCaption(getString(LocalResource.getInstance().GetStringID("menu_quit")));
		cmiQuit.setId(LocalResource.getInstance().GetIDID("sys_menu_quit"));
		cmiQuit.setImageResourceId(LocalResource.getInstance().GetDrawableID("menu_quit"));
		menuItems.add(cmiQuit);
		        
		showMenu(layout, menuItems);
		return false;
	}
}
