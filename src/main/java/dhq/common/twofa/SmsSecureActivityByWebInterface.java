/*
 * Runs an SMS second-factor check inside a WebView. onCreate builds a verification URL from the
 * current session id, a device id and the device model, then loads it with JavaScript and DOM
 * storage on. It registers a WebInterfaceJsLocal named "Android" that is handed UIHandler, and
 * that handler's message codes drive the screen. Links off the service host go to an outside
 * viewer, while links on it reload in place with the same settings. The back-to-login controls
 * clear the customer and the session before returning to the login screen.
 */
package dhq.common.twofa;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import dhq.common.data.Customers;
import dhq.common.ui.ActivityBase;
import dhq.common.util.ApplicationBase;
import dhq.common.util.LanguageUtils;
import dhq.common.util.LocalResource;
import dhq.common.util.PackageUtil;
import dhq.common.util.StringUtil;
import dhq.server.WebInterfaceJsLocal;

import java.net.URLEncoder;

public class SmsSecureActivityByWebInterface extends ActivityBase {
    /**
     * Read only when code 103 arrives. "login", in any case, routes success to Login. Anything
     * else, including the empty default, routes it to Splash. Because the field is static, a value
     * set before this screen starts carries over to later instances.
     */
    public static String fromTo = "";
    public static String userName = "";
    public static String passWord = "";
    private Dialog verifyDialog;
    private ProgressWebView myWebView;
    /**
     * Overwritten from ApplicationBase.sessionID each time constructURL runs. Code 5 loads a page
     * only when this value is non-empty.
     */
    private String session = null;
    Handler myUIHandler;
    public String getSession() {
        return session;
    }

    public void setSession(String session) {
        this.session = session;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(LocalResource.getInstance().GetLayoutID("webviewscureverify"));
        // Created once per activity and reused by codes 1 and 2, which show or hide it only when
        // its current state differs.
        verifyDialog = createLoadingDialog(this);
        myUIHandler = new UIHandler();
        final String userAgent = StringUtil.getUserAgent();
        myWebView = findViewById(LocalResource.getInstance().GetIDID("scurewebviewer"));
        myWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // A target that is not http(s) on the service host is handed to ACTION_VIEW. If no
                // app can open it, the exception is printed and dropped. Returning true in both
                // branches stops the WebView from loading the URL on its own.
                if (!isUrlOnServiceHost(url)) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return true;
                }
                // In-host navigations reapply JavaScript, DOM storage, no-cache and the user agent
                // before loading in the same view, so every page in the flow runs with the same
                // settings.
                WebSettings ws = myWebView.getSettings();
                ws.setJavaScriptEnabled(true);
                ws.setDomStorageEnabled(true);
                ws.setCacheMode(WebSettings.LOAD_NO_CACHE);
                ws.setUserAgentString(userAgent);
                removeCookie();
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Any load error swaps in the bundled offline page and passes the app's current
                // locale tag so that page renders in the app language.
                view.loadUrl("file:///android_asset/localpages/errornotconnected.html?lang="+ LanguageUtils.getAppNowLocaleURLTag(SmsSecureActivityByWebInterface.this));
            }
        });
        String url;
        url = constructURL();
        // An empty URL means constructURL caught an exception. Returning here leaves the page
        // unloaded and also skips the mContext assignment and addClickAction below.
        if(url.isEmpty())
        {
            return;
        }

        try {
            WebSettings webSettings = myWebView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
            myWebView.getSettings().setJavaScriptEnabled(true);
            myWebView.getSettings().setDomStorageEnabled(true);
            // The bridge is registered before loadUrl so the page's script can reach "Android"
            // from its first load.
            myWebView.addJavascriptInterface(new WebInterfaceJsLocal(this, myUIHandler), "Android");
            myWebView.getSettings().setUserAgentString(userAgent);
            if (seIdString == null || "".equalsIgnoreCase(seIdString)) {
            } else {
                removeCookie();
            }
            myWebView.loadUrl(url);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // toLogon and code 3 build their dialogs on mContext, so it must be set before those run.
        mContext = this;
        addClickAction();
    }
    private String constructURL()
    {
        // Joins the base URL, the API path string, the raw session id and URL-encoded device id,
        // model and client type. The t timestamp makes each URL distinct, so no cached copy is
        // reused. For a session "abc" and model "Pixel 7", the query starts "?sesID=abc" and
        // contains "&DeviceName=Pixel+7", because URLEncoder turns spaces into "+". If encoding
        // throws, the method returns "", which callers treat as failure.
        String URL_VERIFY_BASE = ApplicationBase.getInstance().GetUrlBase();

        String sesId = ApplicationBase.getInstance().sessionID;
        // Recording the session here lets code 5 test the same value that went into this URL.
        this.setSession(sesId);
        String url_result = "";
        String lastPart = "?sesID=" + sesId;
        try{
            url_result = URL_VERIFY_BASE + ApplicationBase.getInstance().getString(LocalResource.getInstance().GetStringID("API_smsverify")) + lastPart+ "&DeviceID=" + URLEncoder.encode(PackageUtil.getUniqueID_nopermissionstate(), "utf-8") +"&DeviceName=" + URLEncoder.encode(Build.MODEL, "utf-8") +"&ClientType=" + URLEncoder.encode("Android", "utf-8") + "&t=" + System.currentTimeMillis() + "&useSSL=false";
        }catch (Exception ex){
            ex.printStackTrace();
        }
        return url_result;
    }
    /**
     * Uses the inner dialog_view element as the dialog content at wrap_content size. Because the
     * dialog is not cancelable, back or an outside tap cannot close it, and only code 2 hides it.
     */
    private Dialog createLoadingDialog(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(LocalResource.getInstance().GetLayoutID("layout_loading_dialog"), null);// get Layout
        LinearLayout layout = v.findViewById(LocalResource.getInstance().GetIDID("dialog_view"));
        Dialog loadingDialog = new Dialog(context, LocalResource.getInstance().GetStyleID("loading_dialog"));
        loadingDialog.setCancelable(false);
        loadingDialog.setContentView(layout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        return loadingDialog;
    }
    /**
     * Sets CanReLogon, then asks for confirmation. Cancel does nothing. OK first replaces the
     * customer and empties the session id, builds the Login intent before calling TryLogOff, tags
     * the intent with from=verify, and finishes this screen.
     */
    private void toLogon() {
        ApplicationBase.CanReLogon = true;
        new AlertDialog.Builder(mContext)
                .setTitle(LocalResource.getInstance().GetString("tips_text")).setIcon(LocalResource.getInstance().GetDrawableID("icon"))
                .setNegativeButton(LocalResource.getInstance().GetString("cancel"), null)
                .setPositiveButton(LocalResource.getInstance().GetString("button_ok"),
                        new DialogInterface.OnClickListener() {
                            public void onClick(
                                    DialogInterface dialog, int which) {
                                ApplicationBase.getInstance().Customer = new Customers(); ApplicationBase.getInstance().sessionID = "";
                                Intent intent = GetDestActiIntent("Login");
                                TryLogOff();

                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.putExtra("from","verify");
                                SmsSecureActivityByWebInterface.this.startActivity(intent);
                                SmsSecureActivityByWebInterface.this.finish();
                            }
                        })
                .setMessage(LocalResource.getInstance().GetString("cancel_login_2fa")).show();
    }
    /**
     * The single View parameter matches the signature a layout onClick attribute needs. It reloads
     * whatever page the WebView currently shows.
     */
    public void ReloadPage(View v) {
        if (myWebView != null) {
            myWebView.reload();
        }
    }

    /**
     * Created in onCreate, so it runs on the main thread and may touch views and dialogs. Codes: 1
     * show loading, 2 hide loading, 3 ask to verify again, 5 and 101 rebuild the URL and load it,
     * 103 verified: back to the screen that asked for the check.
     */
    class UIHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    if (verifyDialog != null ) {
                        if( !verifyDialog.isShowing()) {
                            verifyDialog.show();
                        }
                    }
                    break;
                case 2:
                    if (verifyDialog != null ) {
                        if(verifyDialog.isShowing()) {
                            verifyDialog.dismiss();
                        }
                    }
                    break;
                // Each code 3 builds a fresh builder and keeps it in the field. Its only button
                // just closes the dialog.
                case 3:
                { builder = new AlertDialog.Builder(mContext)
                        .setTitle(LocalResource.getInstance().GetString("tips_text")).setIcon(LocalResource.getInstance().GetDrawableID("icon"))
                        .setNegativeButton(LocalResource.getInstance().GetString( "button_ok"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                            }
                        });
                    if (builder != null) {
                        builder.setMessage(LocalResource.getInstance().GetString("login_needverifyagain"));
                        builder.show();
                    }
                    break;}
                case 4:
                    if (builder != null) {
                    }
                    break;
                // Rebuilds the URL, which picks up the current session and a new timestamp, and
                // reapplies the settings. It loads only when the session is non-empty, so an empty
                // session leaves the current page showing.
                case 5:
                    if (myWebView != null) {
                        String url = constructURL();
                        if(url.isEmpty()==false)
                        {
                            WebSettings webSettings = myWebView.getSettings();
                            webSettings.setJavaScriptEnabled(true);
                            webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
                            myWebView.getSettings().setJavaScriptEnabled(true);
                            myWebView.getSettings().setDomStorageEnabled(true);
                            if (getSession() == null || "".equalsIgnoreCase(getSession())) {
                            } else {
                                myWebView.loadUrl(url);
                            }
                        }
                    }
                    break;
                case 103:
                {
                    // the page verified the second factor: the screen that asked for it goes on
                    Intent intent = GetDestActiIntent("login".equalsIgnoreCase(fromTo) ? "Login" : "Splash");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.putExtra("from", "2fa");
                    SmsSecureActivityByWebInterface.this.startActivity(intent);
                    SmsSecureActivityByWebInterface.this.finish();
                    break;
                }
                // Unlike code 5, this path loads the rebuilt URL without checking the session or
                // reapplying settings.
                case 101:
                    if (myWebView != null) {
                        String url = constructURL();
                        if(url.isEmpty()==false) {
                            myWebView.loadUrl(url);
                            removeCookie();
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }
    String seIdString = "";

    private Context mContext;
    /**
     * Holds the builder from the most recent code 3 message, or null before the first one.
     */
    private AlertDialog.Builder builder;

    /**
     * Both back-to-login views route to the same confirmation in toLogon. The login_aboutus view
     * reloads the current page instead.
     */
    private void addClickAction() {
        findViewById(LocalResource.getInstance().GetIDID("backtologin")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toLogon();
            }
        });
        findViewById(LocalResource.getInstance().GetIDID("backtologin_TV")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toLogon();
            }
        });
        findViewById(LocalResource.getInstance().GetIDID("login_aboutus")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (myWebView != null) {
                    myWebView.reload();
                }
            }
        });
    }

    private void removeCookie(){
    }

    /**
     * Counts a URL as on the service host only when its scheme is http or https and its host
     * matches the host of GetUrlBase, ignoring case. Ports and paths are not compared, so a
     * subdomain of the base host counts as outside. A parse exception also returns false, which
     * sends the link to the outside viewer.
     */
    private boolean isUrlOnServiceHost(String url) {
        try {
            Uri target = Uri.parse(url);
            Uri base = Uri.parse(ApplicationBase.getInstance().GetUrlBase());
            String scheme = target.getScheme();
            if (scheme == null || !("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))) {
                return false;
            }
            return target.getHost() != null && target.getHost().equalsIgnoreCase(base.getHost());
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns false without calling super, so the base class's key handling is skipped.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }
}
