/*
 * Shows a tutorial web page inside the app, in a WebView that carries the app's session cookie and
 * an extra user-agent suffix. On creation it starts background reachability checks of three hosts,
 * builds the page URL from the app's base URL plus a string resource and a language tag, and loads
 * it. Link clicks to other web hosts open outside the app, and load errors show a bundled error
 * page while keeping the error text. Page script calls back through a JavaScript bridge that posts
 * messages to a handler, which can close the screen, reload the tutorial, or start a support email
 * with the host-check states and the last error.
 */
package dhq.cloudcamera;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import dhq.common.twofa.ProgressWebView;
import dhq.common.ui.ActivityBase;
import dhq.common.util.ApplicationBase;
import dhq.common.util.LanguageUtils;
import dhq.common.util.LocalResource;
import dhq.common.util.NetworkUtil;
import dhq.common.util.StringUtil;
import dhq.server.WebInterfaceJsLocal;

public class WatchTutorialByWebView extends ActivityBase {
    TextView titleView = null;     
    private ProgressWebView myWebView ;
    private LinearLayout topBar;


    Handler myUIHandler;

    /**
     * Each state is CheckBefore until checkHostReachable runs, CheckIn while its thread is
     * running, then CheckedOK or CheckedFailed; sendEmail reports whatever state each field holds
     * at that moment.
     */
    public NetworkUtil.CheckHostState CameraFTP_check_process = NetworkUtil.CheckHostState.CheckBefore;
    public NetworkUtil.CheckHostState CameraFTP_ip_check_process=NetworkUtil.CheckHostState.CheckBefore;
    public NetworkUtil.CheckHostState Youtube_check_process=NetworkUtil.CheckHostState.CheckBefore;
    /**
     * Stays empty until a load error occurs; sendEmail appends it as the error detail.
     */
    private String onReceivedError = "";

    /**
     * Sets all three states to CheckIn on the calling thread before starting the threads, so a
     * report made mid-check shows CheckIn rather than an earlier result. The three threads run
     * independently, and each one overwrites only its own field.
     */
    private void checkHostReachable() {
        CameraFTP_check_process = NetworkUtil.CheckHostState.CheckIn;
        CameraFTP_ip_check_process=NetworkUtil.CheckHostState.CheckIn;
        Youtube_check_process=NetworkUtil.CheckHostState.CheckIn;
        new Thread(new Runnable() {
            public void run() {
                CameraFTP_check_process = NetworkUtil.isUrlAccessible("https://www.camsite.example") ? NetworkUtil.CheckHostState.CheckedOK : NetworkUtil.CheckHostState.CheckedFailed;
            }
        }).start();        
        new Thread(new Runnable() {
            public void run() {
                CameraFTP_ip_check_process = NetworkUtil.isUrlAccessible("https://203.0.113.48") ? NetworkUtil.CheckHostState.CheckedOK : NetworkUtil.CheckHostState.CheckedFailed;
            }
        }).start();        
        new Thread(new Runnable() {
            public void run() {
                Youtube_check_process = NetworkUtil.isUrlAccessible("https://www.youtube.com") ? NetworkUtil.CheckHostState.CheckedOK : NetworkUtil.CheckHostState.CheckedFailed;
            }
        }).start();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().setStatusBarColor(Color.parseColor("#3a69b3"));
        super.onCreate(savedInstanceState);

        
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

        setContentView(LocalResource.getInstance().GetLayoutID("webviewtutorial"));

        // Started before the page loads, so the host states are usually settled by the time page
        // script asks for a support email.
        checkHostReachable();
        topBar = findViewById(LocalResource.getInstance().GetIDID("titleBar"));

        titleView = findViewById(LocalResource.getInstance().GetIDID("tabtitle"));

        
        // Must run before the JavaScript bridge is created, because the bridge receives
        // myUIHandler and would otherwise get null.
        initHandler();

        String userAgent = ApplicationBase.getInstance().getApplicationName() + "; " + ApplicationBase.getInstance().GetAppVersion() + "; Android_" + Build.VERSION.RELEASE + "; " + Build.MODEL + "; " + StringUtil.getDeviceName() + "' android";
        myWebView = findViewById(LocalResource.getInstance().GetIDID("scurewebviewer"));
        // The language query is added at each load rather than stored here. The error handler's
        // reload and the handler's case 101 reuse or rebuild this same base form.
        String url = ApplicationBase.getInstance().GetUrlBase() + ApplicationBase.getInstance().getString(LocalResource.getInstance().GetStringID("API_videoforuser"));
        myWebView.setWebViewClient(new WebViewClient() {
            // Inside this method url is the clicked link, not the tutorial URL. Web links to
            // another host open outside the app. Otherwise this WebView loads the link itself
            // after clearing history, form data and cache.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri linkUri = Uri.parse(url);
                String linkScheme = linkUri.getScheme();
                String linkHost = linkUri.getHost();
                String baseHost = Uri.parse(ApplicationBase.getInstance().GetUrlBase()).getHost();
                // Links that are not http or https, such as a mailto link, skip this branch and
                // are loaded by the WebView. An http link with no host is treated as external.
                if (("http".equalsIgnoreCase(linkScheme) || "https".equalsIgnoreCase(linkScheme))
                        && (linkHost == null || !linkHost.equalsIgnoreCase(baseHost))) {
                    try {
                        WatchTutorialByWebView.this.startActivity(new Intent(Intent.ACTION_VIEW, linkUri));
                    } catch (ActivityNotFoundException e) {
                        Log.e("shouldOverrideUrlLoading", "No activity for " + url);
                    }
                    return true;
                }
                WebSettings contentSetting = myWebView.getSettings();
                contentSetting.setCacheMode(WebSettings.LOAD_NO_CACHE);
                // Each navigation appends the suffix again to whatever agent string is current at
                // that point.
                contentSetting.setUserAgentString(contentSetting.getUserAgentString() + " " + userAgent);
                view.setLayerType(View.LAYER_TYPE_HARDWARE, null);

                view.clearHistory();
                view.clearFormData();
                view.clearCache(true);
                removeCookie();
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                Log.e("onPageStarted--",url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Records the error code, description, failing URL and current URL on separate
                // lines, in the form later mailed as detail.
                onReceivedError=errorCode+"\n"+description+"\n"+failingUrl+"\n"+view.getUrl()+"\n";
                // Tests the whole joined text, so a match in either the failing URL or the current
                // URL takes this branch.
                if (onReceivedError.contains("intent://")) {
                    WebSettings contentSetting = myWebView.getSettings();
                    contentSetting.setCacheMode(WebSettings.LOAD_NO_CACHE);
                    contentSetting.setUserAgentString(contentSetting.getUserAgentString() + " " + userAgent);
                    view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                    view.clearHistory();
                    view.clearFormData();
                    view.clearCache(true);
                    // This url is the tutorial address captured from onCreate, not failingUrl, so
                    // the tutorial page is loaded again.
                    view.loadUrl(url);
                } else {
                    // Otherwise a bundled asset page replaces the failed content and gets the app
                    // language as a query parameter.
                    view.loadUrl("file:///android_asset/localpages/errornotavaliable2.html?lang=" + LanguageUtils.getAppNowLocaleURLTag(WatchTutorialByWebView.this));
                }
            }
        });
        if (titleView != null) {
            titleView.setText(R.string.watch_tutorial_video);
        }

        WebSettings contentSetting = myWebView.getSettings();        
        // Page script reaches the app as the global object Android; its messages arrive through
        // myUIHandler.
        myWebView.addJavascriptInterface(new WebInterfaceJsLocal(this, myUIHandler), "Android");
        
        contentSetting.setJavaScriptEnabled(true);
        contentSetting.setCacheMode(WebSettings.LOAD_NO_CACHE);
        contentSetting.setUserAgentString(contentSetting.getUserAgentString() + " " + userAgent);

        myWebView.clearHistory();
        myWebView.clearFormData();
        myWebView.clearCache(true);
        // The first load renders in software; links followed inside the WebView switch it to a
        // hardware layer.
        myWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        removeCookie();

        myWebView.loadUrl(url + "?lang=" + LanguageUtils.getAppNowLocaleURLTag(this));

        // sendEmail starts the chooser through mContext, so it depends on onCreate having set it.
        mContext = this;
        addClickAction();
    }

    @SuppressWarnings("deprecation")
    private void removeCookie() {
        CookieSyncManager.createInstance(this);
        CookieManager.getInstance().setCookie(ApplicationBase.getInstance().GetUrlBase(), "ASP.NET_SessionId=" + ApplicationBase.getInstance().sessionID);
        CookieSyncManager.getInstance().sync();
    }

    /**
     * Pauses the WebView before finishing, and does nothing if the view was never found.
     */
    private void docancel() {
        if (myWebView != null) {
            myWebView.onPause();
            finish();
        }
    }

    /**
     * Runs the host checks again so that a later support email reflects the state at reload time,
     * then reloads whatever page is currently shown.
     */
    public void ReloadPage(View view) {
        checkHostReachable();
        if (myWebView != null) {
            myWebView.reload();
        }
    }



    private void addClickAction() 
    {
        findViewById(LocalResource.getInstance().GetIDID("buttonCancle")).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                docancel();
            }
        });

        findViewById(LocalResource.getInstance().GetIDID("close")).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                docancel();
            }
        });
    }

    /**
     * Back always closes the screen instead of stepping back through web history. Other keys
     * return false without calling the superclass.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            myWebView.onPause();
            finish();
            return true;
        }

        return false;
    }

    private void initHandler() {
        //JS Intent Handler
        myUIHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {					
                // Message codes come from the page script through the bridge. 1 closes, 101
                // reloads the tutorial with a fresh session cookie, and 102 mails support using
                // msg.obj as the subject. Other codes are ignored.
                switch(msg.what) {
                    case 1:{ //Close Current Page
                        WatchTutorialByWebView.this.finish();
                    }
                    break;
                    case 102:{  //Send Email
                        WatchTutorialByWebView.this.sendEmail(msg.obj.toString());
                    }
                    break;
                    case 101:{ //Reload the tutorial page
                        if (myWebView != null) {
                            String link = ApplicationBase.getInstance().GetUrlBase() + ApplicationBase.getInstance().getString(LocalResource.getInstance().GetStringID("API_videoforuser"));
                            removeCookie();
                            myWebView.loadUrl(link + "?lang=" + LanguageUtils.getAppNowLocaleURLTag(WatchTutorialByWebView.this));
                        }
                    }
                    break;
                }
                return false;
            }
        });
    }

    public void sendEmail(String subject) {
        String receipientEmail="support@camsite.example"; 
        // Lists the three check states by their enum names, in the order site, IP, video host.
        String emailBody="Hi, I meet an error when open the tutorial page of Mobile security camera.\n\nhost Reachable: "+CameraFTP_check_process.name()+"(Camsite), "+CameraFTP_ip_check_process.name()+"(IP), "+Youtube_check_process.name()+"(Youtube).";
        // The body built so far, including the recorded error detail, is passed to
        // collectErrorInfo, and its return value becomes the body.
        emailBody=collectErrorInfo(this,emailBody+"\n\n Detail:"+onReceivedError+"\n");
        
   	   // Subject and body are URI-encoded into the mailto query, so newlines and spaces survive.
   	   // ACTION_SENDTO with a mailto URI limits the choice to mail apps.
   	   Uri uri = Uri.parse("mailto:"+receipientEmail+"?subject="+ Uri.encode(subject)+"&body="+Uri.encode(emailBody));
   	   Intent intent = new Intent(Intent.ACTION_SENDTO, uri);

   	   mContext.startActivity(Intent.createChooser(intent,  LocalResource.getInstance().GetString("Send_mail")));
     }
    
    
}
