/*
 * Activity that runs a third-party sign-in page in a WebView and returns the outcome to its
 * caller. The page reaches the app through a JavaScript bridge registered as "Android", whose
 * handler is myUIHandler. That handler can close the screen, reload, mail an error report, or take
 * an identity token. For a token, the email claim is read from the JWT, and the activity finishes
 * with RESULT_OK carrying email and idToken. In parallel, three hosts are probed on background
 * threads so that a report can state which ones were reachable.
 */
package dhq.cloudcamera;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.util.Locale;

import dhq.common.ui.ActivityBase;
import dhq.common.util.ApplicationBase;
import dhq.common.util.JwtDecoder;
import dhq.common.util.LanguageUtils;
import dhq.common.util.LocalResource;
import dhq.common.util.NetworkUtil;
import dhq.common.util.StringUtil;
import dhq.common.util.xlog.XLog;
import dhq.server.WebInterfaceJsLocal;
import dhq.util.Utils;
import dhq.views.ProgressWebView_auth;

public class AuthViaThirdOrg extends ActivityBase
{
	public static enum AuthNames{Apple,Windows,Google}
	/**
	 * Static and public, so it is shared by all instances. onCreate reads it for the title, and
	 * logToFile reads it for the log prefix.
	 */
	public static AuthNames authName=AuthNames.Apple;
			
	private 	ProgressWebView_auth myWebView;
	private Handler myUIHandler;

	/**
	 * Reachability states written by the probe threads and read by sendEmail. Each goes
	 * CheckBefore, then CheckIn when probing starts, then CheckedOK or CheckedFailed.
	 */
	public  NetworkUtil.CheckHostState CameraFTP_check_process=NetworkUtil.CheckHostState.CheckBefore;
	public  NetworkUtil.CheckHostState CameraFTP_ip_check_process=NetworkUtil.CheckHostState.CheckBefore;
	public  NetworkUtil.CheckHostState App_check_process=NetworkUtil.CheckHostState.CheckBefore;
	/**
	 * Details of the last WebView load error (code, description, URL), kept for the error report;
	 * empty until an error occurs.
	 */
	private String onReceivedError = "";
	/**
	 * API host name from resources. It builds the base URL and is the own host that isTrustedUrl
	 * accepts.
	 */
	String host=LocalResource.getInstance().GetString("API_Host");

	private void checkHostReachable()
	{
		// All three states are set to CheckIn before the threads start, so a report sent mid-probe
		// shows them as in progress rather than as old results.
		CameraFTP_check_process= NetworkUtil.CheckHostState.CheckIn;
		CameraFTP_ip_check_process=NetworkUtil.CheckHostState.CheckIn;
		App_check_process=NetworkUtil.CheckHostState.CheckIn;
		// Each probe runs on its own thread, so the checks proceed in parallel and none blocks the
		// caller.
		new Thread(new Runnable() {
			@Override
			public void run() {
				CameraFTP_check_process = NetworkUtil.isUrlAccessible("https://www.vendor.example")? NetworkUtil.CheckHostState.CheckedOK: NetworkUtil.CheckHostState.CheckedFailed;
			}
		}).start();

		new Thread(new Runnable() {
			@Override
			public void run() {
				CameraFTP_ip_check_process = NetworkUtil.isUrlAccessible("https://203.0.113.10")? NetworkUtil.CheckHostState.CheckedOK:NetworkUtil.CheckHostState.CheckedFailed;
			}
		}).start();

		new Thread(new Runnable() {
			@Override
			public void run() {
				App_check_process = NetworkUtil.isUrlAccessible("https://www.apple.com")?NetworkUtil.CheckHostState.CheckedOK:NetworkUtil.CheckHostState.CheckedFailed;
			}
		}).start();
	}

	@Override
	public void onCreate(Bundle savedState)
	{
		// Window features must be requested before setContentView, which is why these calls
		// precede it.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

		// chg status bar color
		getWindow().setStatusBarColor(Color.parseColor("#3a69b3"));
		super.onCreate(savedState);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

		setContentView(LocalResource.getInstance().GetLayoutID("auth_third"));
		
		TextView title=(TextView)findViewById(LocalResource.getInstance().GetIDID("tabtitle"));
		if(title!=null)
			title.setText(LocalResource.getInstance().GetString("Continue_with")+" "+authName.name());
		
		// Probing starts before the page loads, so the states may already be settled when an error
		// report is sent.
		checkHostReachable();
		// The handler must exist before the JavaScript bridge is built, because the bridge is
		// constructed with the current myUIHandler reference.
		initHandler();
		// Appended to the WebView's default user agent. It carries the app name, version, OS
		// release, model and device name, separated by "; ".
		final String userAgent =
				//Name
				ApplicationBase.getInstance().getApplicationName()+
						//App version
						"; "+ ApplicationBase.getInstance().GetAppVersion() +
						//User system
						"; Android_" + Build.VERSION.RELEASE +
						//User cell
						"; " + Build.MODEL +
						//Device name
						"; "+ StringUtil.getDeviceName() +
						//End tag
						"' android";
		myWebView = (ProgressWebView_auth)findViewById(LocalResource.getInstance().GetIDID("scurewebview"));
		// load links inside this WebView
		myWebView.setWebViewClient(new WebViewClient()
		{
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				Uri target = Uri.parse(url);
				// Links whose host fails isTrustedUrl are handed to an outside app via ACTION_VIEW
				// instead of loading here. Returning true keeps the WebView from loading them
				// itself.
				if (!isTrustedUrl(target))
				{
					try
					{
						startActivity(new Intent(Intent.ACTION_VIEW, target));
					}
					catch (Exception e)
					{
						// When no app can handle the link, the failure is only logged and the
						// WebView stays on its page.
						logToFile("cannot open external link -- " + e.getMessage());
					}
					return true;
				}
				// For trusted links, the settings and the user-agent suffix are applied again
				// before the URL is loaded in this same view.
				WebSettings webSetting =myWebView.getSettings();
				webSetting.setJavaScriptEnabled(true);
				webSetting.setDomStorageEnabled(true);
				webSetting.setPluginState(WebSettings.PluginState.ON);
				webSetting.setDomStorageEnabled(true);
				webSetting.setSavePassword(true);
				webSetting.setJavaScriptCanOpenWindowsAutomatically(true);
				webSetting.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
				webSetting.setUserAgentString(webSetting.getUserAgentString()+" "+userAgent);
				// In-page navigations switch the view to a hardware layer, while the first load
				// uses a software layer.
				view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon)
			{
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onPageFinished(WebView view, String url)
			{
				logToFile("onPageFinished -- " + url);
				super.onPageFinished(view, url);
			}

			
			/**
			 * Shows the local error page if the page can not be opened.
			 */
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
			{
				view.loadUrl("file:///android_asset/localpages/errornotavaliable2.html?lang="+LanguageUtils.getAppNowLocaleURLTag(mContext));
				// Newline-separated so that the mailed report shows code, description and URL on
				// separate lines.
				onReceivedError = errorCode + "\n" + description + "\n" + failingUrl + "\n";
			}
		});

		WebSettings webSetting = myWebView.getSettings();
		webSetting.setJavaScriptEnabled(true);
		webSetting.setDomStorageEnabled(true);
		webSetting.setPluginState(WebSettings.PluginState.ON);
		webSetting.setSavePassword(true);

		// Page JavaScript reaches this object as window.Android. It holds myUIHandler, which
		// handles the message codes listed in initHandler.
		myWebView.addJavascriptInterface(new WebInterfaceJsLocal(this, myUIHandler), "Android");
		webSetting.setUserAgentString(webSetting.getUserAgentString() + " " + userAgent);

		myWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		myWebView.loadUrl(getBaseUrl());
		
		mContext = this;
		addClickAction();
	}
	
	/**
	 * Pauses the WebView before finishing; nothing happens when the view was never found.
	 */
	private void doCancel()
	{
		if(myWebView!=null){
			myWebView.onPause();
			finish();
		}
	}
	
	/**
	 * Re-runs the probes as well as reloading, so a report sent after a retry reflects current
	 * reachability. Message 101 calls it with a null view.
	 */
	public void ReloadPage(View view)
	{
		checkHostReachable();
		if(myWebView!=null)
			myWebView.loadUrl(getBaseUrl());
	}

	private void addClickAction()
	{
		findViewById(LocalResource.getInstance().GetIDID("buttonCancle")).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				doCancel();
			}
		});
		findViewById(LocalResource.getInstance().GetIDID("close")).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				doCancel();
			}
		});
	}

	/**
	 * Sends an error report by mail.
	 * @param subject
	 */
	public void sendEmail(String subject)
	{
		// The body combines the stored load error with the three probe states, which still read
		// CheckIn if a probe has not finished.
		String errorDetail="Hi, I meet an error when open the sign_in_third page of Mobile security camera.\n\n Detail:"+onReceivedError+"\n";

		String bodyStr=collectErrorInfo(this,errorDetail+
				"host Reachable: " + CameraFTP_check_process.name() + "(Vendor), " +
				CameraFTP_ip_check_process.name() + "(IP), " +
				App_check_process.name() + "(Apple).");

		// Subject and body are URI-encoded so that newlines and symbols survive inside the mailto
		// query.
		Uri uri = Uri.parse("mailto:support@vendor.example" + "?subject=" + Uri.encode(subject) + "&body=" + Uri.encode(bodyStr));
		Intent it = new Intent(Intent.ACTION_SENDTO, uri);
		mContext.startActivity(Intent.createChooser(it, LocalResource.getInstance().GetString("Send_mail")));
	}


	public void goBack(View view)
	{
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back always pauses the WebView and closes the screen, so in-page history is never walked
		// back. Other keys return false and are left unconsumed.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			myWebView.onPause();
			finish();
			return true;
		}
		else
			return false;
	}
	
	private void initHandler()
	{
		myUIHandler = new Handler(new Handler.Callback()
		{
			@Override
			public boolean handleMessage(Message msg)
			{
				// Message codes: 1 closes, 101 reloads, 102 mails a report with msg.obj as
				// subject, 103 delivers a token, and 104 reports a token error. Any other code is
				// ignored. Codes 102 to 104 call toString on msg.obj, so it must be non-null.
				switch (msg.what)
				{

				case 1:
					finish();
					break;

				case 101:
					ReloadPage(null);
					break;

				case 102:
					sendEmail(msg.obj.toString());
					break;
				case 103://Get Token. success.
						Intent result=new Intent();
						String token=msg.obj.toString();
						logToFile("got token");
						// Only the email claim is read from the token; the raw token is returned
						// alongside it under idToken.
						String accountName = JwtDecoder.extractValueFromIdentityToken(token,"email");
						Utils.logToServer("Monitor signup","In browser page, via Apple, token got.");
						result.putExtra("email",accountName);
						result.putExtra("idToken",token);

						// setResult must come before finish for the caller to receive RESULT_OK
						// and the extras.
						setResult(RESULT_OK,result);

						//After got it, we can quit now.
						finish();
					break;
				case 104://Get Token. error.
					Utils.logToServer("Monitor signup","In browser page, via Apple, meet error "+msg.obj.toString());

					logToFile("meet error while got token -- "+msg.obj.toString());
					// After an error, the activity stays open, so the user can retry or reload the
					// page.
					showTips("Error",msg.obj.toString());
					break;
				}
				// Returning false lets the Handler's own handleMessage run afterwards; it is not
				// overridden here, so that call has no effect.
				return false;
			}
		});
	}
	
	private void logToFile(String m)
	{
		XLog.logINFOToFile("Auth::"+authName.name()+":",m);
	}

	private boolean isTrustedUrl(Uri uri)
	{
		String h = uri.getHost();
		// Only https URLs with a host pass. The host must equal the API host, be apple.com, or end
		// with ".apple.com". For example, "idmsa.apple.com" passes by the suffix test, while
		// "myapple.com" fails both tests.
		if (!"https".equalsIgnoreCase(uri.getScheme()) || h == null)
			return false;
		h = h.toLowerCase(Locale.ROOT);
		String own = Uri.parse("https://" + host).getHost();
		return h.equalsIgnoreCase(own) || h.equals("apple.com") || h.endsWith(".apple.com");
	}
	
	private String getBaseUrl()
	{
		// Both branches build the same sign-in path with the app's current locale tag as lang.
		if(authName== AuthNames.Apple)
			return "https://"+host+"/api/secure/auth/apple.aspx?lang="+ LanguageUtils.getAppNowLocaleURLTag(mContext);
		else
			return "https://"+host+"/api/secure/auth/apple.aspx?lang="+ LanguageUtils.getAppNowLocaleURLTag(mContext);
	}
}
