/*
 * Runs the logon screen. onCreate wires the buttons, restores the saved username and any
 * remembered credentials from SystemSettings, and may log on at once from intent extras. TryLogon
 * checks the fields and runs ApiUtil.Login on a background thread. That thread posts the outcome
 * to MessageListener, which handles it on the UI thread: it shows errors or saves the username
 * and, when "remember" is checked, the credentials. encryptedPassword and wrappedPassword work
 * together: while the password box shows the placeholder, the remembered password stands in for
 * it.
 */
package dhq.ui;

import dhq.common.data.FuncResult;
import dhq.common.data.SystemSettings;
import dhq.common.ui.CustomMenuItem;
import dhq.common.util.ApplicationBase;
import dhq.common.util.LocalResource;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.util.Linkify;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LoginBase extends MobileActivityBase
{
	/**
	 * SystemSettings keys, all stored under 0L. keep_tag "1" means credentials are remembered and
	 * "0" means they are not; keep_pwd holds "user|password".
	 */
	public static final String keep_tag = "KEEP_INFO";
	public static final String keep_user = "KEEP_USER";
	public static final String keep_pwd = "KEEP_USER_PWD";
	private MessageListener messageListener = null;
	private EditText editboxUsername = null;
	private EditText editboxPassword = null;
	private CheckBox checkboxRemember = null;
	
	/**
	 * Holds the remembered password while the box shows wrappedPassword. Empty means the box text
	 * is used as typed.
	 */
	private String encryptedPassword = "";
	private String wrappedPassword = "abc**234";
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, or Android throws.
		this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Built on the UI thread, so messages the logon thread sends are handled there.
		messageListener = new MessageListener(this);
		setContentView(LocalResource.getInstance().GetLayoutID("login"));
		editboxUsername = (EditText)findViewById(LocalResource.getInstance().GetIDID("login_username"));
		editboxPassword = (EditText) findViewById(LocalResource.getInstance().GetIDID("login_password"));
		checkboxRemember = (CheckBox) findViewById(LocalResource.getInstance().GetIDID("login_rememberme"));
		
		Button btnReg = (Button) findViewById(LocalResource.getInstance().GetIDID("login_btnReg"));
		btnReg.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent mainIntent = GetDestActiIntent("Signup");
				startActivity(mainIntent);
			}
		});
		Button btnLocalFiles = (Button) findViewById(LocalResource.getInstance().GetIDID("login_localfiles"));
		btnLocalFiles.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent mainIntent = GetDestActiIntent("MobileWebCam");
				mainIntent.addFlags(2003);
				startActivity(mainIntent);
			}
		});
		
		editboxUsername.setOnKeyListener(new View.OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Any key in the username box drops the remembered password, so it can't be sent
				// for another name.
				encryptedPassword ="";
				return false;
			}
		});
		editboxPassword.setOnKeyListener(new View.OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// The remembered password survives only while the box still reads the placeholder,
				// compared ignoring case.
				if(!editboxPassword.getText().toString().equalsIgnoreCase(wrappedPassword))
				{
					encryptedPassword = "";
				}
				return false;
			}
		});
		
		Button btnLogin = (Button) findViewById(LocalResource.getInstance().GetIDID("login_btnlogin"));
		btnLogin.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				TryLogon();
			}
		});

		SystemSettings ss = new SystemSettings(this);
		String tag = ss.GetValue(keep_tag, 0L);
		String strUserinfo = ss.GetValue(keep_user, 0L);
		
		editboxUsername.setText(strUserinfo);
		String strUserpwd = ss.GetValue(keep_pwd, 0L);
		ss.Close();
		
		// Example: tag "1", user "bob", keep_pwd "bob|secret". The split gives ["bob","secret"],
		// the names match, the box is checked, and the length is 2 with "secret" differing from
		// "bob", so the fields are filled. An empty keep_pwd splits to [""], which does not match,
		// so nothing is restored.
		if (tag.equalsIgnoreCase("1"))
		{
			if (strUserinfo.equalsIgnoreCase(""))
			{
			} else
			{
				String[] userinfo = strUserpwd.split("\\|");
				if (userinfo != null && userinfo[0].equalsIgnoreCase(strUserinfo))
				{
					checkboxRemember.setChecked(true);
					if (userinfo.length == 2 && !strUserinfo.equalsIgnoreCase(userinfo[1]))
					{		
						editboxPassword.setText(wrappedPassword);
						encryptedPassword = userinfo[1];
						editboxUsername.setText(userinfo[0]);
						editboxPassword.setText(userinfo[1]);
					}
				}
			}
		} else if (tag.equalsIgnoreCase("0"))
		{
			checkboxRemember.setChecked(false);
		}
		
		TextView tvFPassword = (TextView)findViewById(LocalResource.getInstance().GetIDID("login_forgetpassword"));
		// ".+" makes the whole text one link. The transform returns "", which lacks the scheme
		// prefix, so Linkify prepends it and the link target is exactly the forget-password URL.
		Pattern pattern = Pattern.compile(".+");
		Linkify.addLinks(tvFPassword, pattern, appBase.GetUrlBase()+ getString(LocalResource.getInstance().GetStringID("API_ForgetPassword")), null, new Linkify.TransformFilter()
		{
			@Override
			public String transformUrl(Matcher match, String url)
			{
				return "";
			}
		});
		
		// Credentials handed over by the starting intent; log on right away unless confirmation is needed
		Intent intent=this.getIntent();
		if(intent!=null)
		{
			Bundle bd = intent.getExtras();
			if(bd!=null)
			{
				String username = bd.getString("username");
				String password = bd.getString("password");
				// getInt gives 0 when "needconfirm" is absent, so extras without it still trigger
				// an immediate logon.
				int retResult = bd.getInt("needconfirm");
				editboxUsername.setText(username);				
				editboxPassword.setText(password);				
				if(retResult == 0)
					TryLogon();				
			}
		}
		
		ImageView btnAboutus = (ImageView) findViewById(LocalResource.getInstance().GetIDID("login_aboutus"));
		btnAboutus.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent mainIntent = GetDestActiIntent("About");
				startActivity(mainIntent);
			}
		});
		
		ImageView btnPlayVideo = (ImageView) findViewById(LocalResource.getInstance().GetIDID("login_playvideo"));
		btnPlayVideo.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				StartVideo();
			}
		});
	}
	@Override
	public void onBackPressed() {
		// Back opens MobileWebCam instead of just closing this screen.
		Intent mainIntent = GetDestActiIntent("MobileWebCam");
		startActivity(mainIntent);
	};
	private void TryLogon()
	{
		String username = editboxUsername.getText().toString().trim();
		String password = editboxPassword.getText().toString().trim();
		
		// The remembered password replaces the placeholder only when one is held. An empty
		// password falls through and is rejected in the overload below.
		if (!encryptedPassword.equalsIgnoreCase("") && password.equals(wrappedPassword))
		{
			password = encryptedPassword;
		}
		else if(password.equalsIgnoreCase(""))
		{
		}
		
		TryLogon(username, password);
	}
	private void TryLogon(final String username, final String password)
	{
		// The username is checked first, so with both fields empty only the username prompt shows.
		if (username.equalsIgnoreCase(""))
		{
			showToast(LocalResource.getInstance().GetStringID("login_requireusername"));
		}
		else if (password.equalsIgnoreCase(""))
		{
			showToast(LocalResource.getInstance().GetStringID("login_requirepassword"));
		}
		else
		{
			String strMsg = getString(LocalResource.getInstance().GetStringID("login_logon_tip"));
			ShowProgressBar("Logon", LocalResource.getInstance().GetDrawableID("icon"), strMsg);
			
			// The network call runs off the UI thread. Its only ways back to the screen are the
			// startActivity call and messages to messageListener.
			Thread tdLogon = new Thread(new Runnable()
			{
				public void run()
				{
					FuncResult<Boolean> fr = ApplicationBase.getInstance().ApiUtil.Login(username, password);
					if (!fr.Result)
					{
						Message msg = new Message();
						// Codes used: 3 is a failure carrying the server description, and 0 with
						// arg1 1 is success carrying "user|password".
						msg.what = 3;
						msg.obj = fr.Description;
						
						messageListener.sendMessage(msg);
					}
					else
					{
						// The balance is fetched before switching screens; its result is not used
						// here.
						ApplicationBase.getInstance().ApiUtil.CameraGetCameraAccountBalanceForMobile();
						
						Intent mainIntent = GetDestActiIntent("MobileWebCam");
						mainIntent.addFlags(2013);
						startActivity(mainIntent);
						
						Message msg = new Message();
						msg.what = 0;
						msg.arg1 = 1;
						// Packed for the handler, which splits on '|'. A username or password
						// containing '|' yields more than two parts, so nothing is stored for it.
						msg.obj = username + "|" + password;
						messageListener.sendMessage(msg);
					}
				}
			});
			tdLogon.start();
			threadContainer.add(tdLogon);
		}
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		ScrollView layout = (ScrollView)findViewById(LocalResource.getInstance().GetIDID("login_container"));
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

	private class MessageListener extends Handler
	{
		Context mContext = null;

		public MessageListener(Context context) 
		{
			mContext = context;
		}

		@Override
		public void handleMessage(Message msg)
		{
			String m = "";
			switch (msg.what)
			{
			case 0:
				// Every branch first dismisses popMessageHandler before reporting or saving.
				popMessageHandler.dismiss();
				if (msg.arg1 == 1)
				{
					SystemSettings ss = new SystemSettings(mContext);
					String[] userInfos = msg.obj.toString().split("\\|");
					if (userInfos != null && userInfos.length == 2)
					{
						// The username is saved on every successful logon, even when "remember" is
						// unchecked.
						ss.UpdateKey(keep_user, userInfos[0], 0L);
					}
					if (checkboxRemember.isChecked())
					{
						if (userInfos != null && userInfos.length == 2)
						{
							String password = userInfos[1];
							String info = userInfos[0] + "|" + password;
							ss.UpdateKey(keep_pwd, info, 0L);
							ss.UpdateKey(keep_tag, "1", 0L);
						}
						else
						{
							// The old tag is deleted and then rewritten as "0", so the next
							// onCreate restores only the username.
							ss.DeleteValue(keep_tag, 0L);
							ss.UpdateKey(keep_tag, "0", 0L);
						}
					}
					else
					{
						ss.DeleteValue(keep_tag, 0L);
						ss.UpdateKey(keep_tag, "0", 0L);
					}
					ss.Close();
				}
				break;
			case 1:
				popMessageHandler.dismiss();
				showToast(LocalResource.getInstance().GetStringID("login_invalidinfo"));
				break;
			case 3:
				popMessageHandler.dismiss();
				// Concatenation turns obj into text; a null description shows as "null".
				m += msg.obj;
				showToast(m);
				break;
			}
		}
	}
}
