/*
 * Shows a local help page in a web view, with footer buttons and ways to save or share a QR code
 * image. The page gets a JavaScript object named "Android" that holds myUIHandler, and that
 * handler turns message codes into actions. Code 1 carries a link tag that opens a browser on a
 * server page through auto-logon with the current session ID. Code 2 shares the bundled QR image.
 * QR saving and sharing both go through SaveImageTask, and the shouldShare field tells the task
 * whether the image is for sharing or for the Download folder.
 */
package dhq.cloudcamera;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import dhq.common.twofa.ProgressWebView;
import dhq.common.util.ApplicationBase;
import dhq.common.util.BitmapUtil;
import dhq.common.util.LanguageUtils;
import dhq.common.util.LocalResource;
import dhq.common.util.NetworkManager;
import dhq.common.util.PathUtil;
import dhq.data.CoreParams;
import dhq.server.WebInterfaceJsLocal;
import dhq.ui.AppBase;
import dhq.ui.MobileActivityBase;
import dhq.util.PhotoSettings;
import dhq.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLEncoder;

/**
 * Viewer screen; onResume sends the user back to Splash when they are no longer logged on but the
 * core activity is marked as running.
 */
public class ViewerActivity extends MobileActivityBase
{

    /**
     * Backing preferences of mSettings, read here for the "ftp_dir" camera name.
     */
    SharedPreferences mPrefs = null;
    PhotoSettings mSettings;

    ProgressWebView myWebView_cameras;
    String cameraName = "";
    /**
     * Set near the end of onCreate, after the click listeners are created; those listeners only
     * read it when clicked, by which time it holds this activity.
     */
    Context mContext = null;

    // Shows a "no footage" notice when asked to
    private final Handler settingsHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Only code 1 is handled; the spinner is dismissed before the toast so the notice is
            // not hidden behind the dialog.
            if (msg.what == 1) {
                DestoryProgressBar();
                Toast toast = Toast.makeText(getApplicationContext(),
                        LocalResource.getInstance().GetString("no_footage_play"), Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
            // Returning false lets the Handler's own handleMessage run after this callback.
            return false;
        }
    });

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Window features must be requested before any content is set, so this comes before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        // IsLogon, called a few lines below, reads mSettings, so it must be built before
        // RefreshFooterButton runs.
        mSettings = new PhotoSettings(ViewerActivity.this);
        mPrefs = mSettings.getMSharedPrefs();
        // When "ftp_dir" has never been stored, the localized "camera_name" string is used
        // instead.
        cameraName = mPrefs.getString("ftp_dir", LocalResource.getInstance().GetString("camera_name"));

        setContentView(R.layout.viewer_foot);
        myWebView_cameras = (ProgressWebView) findViewById(LocalResource.getInstance().GetIDID("webbrowserCameras"));
        RefreshFooterButton(IsLogon(), "ViewerActivity");

        Button btnAbout = (Button) findViewById(LocalResource.getInstance().GetIDID("btnabout"));
        btnAbout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(ViewerActivity.this, Intro.class);
                startActivity(i);
                return;
            }
        });

        TextView tv_legal = (TextView) findViewById(LocalResource.getInstance().GetIDID("login_aboutus"));
        tv_legal.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(ViewerActivity.this, About.class);
                startActivity(i);
            }
        });

        TextView tv_rate = (TextView) findViewById(LocalResource.getInstance().GetIDID("rate"));
        tv_rate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Opens the app store details page for this package; FLAG_ACTIVITY_NEW_TASK starts
                // it as its own task.
                Uri uri = Uri.parse("market://details?id=" + getPackageName());
                Intent i = new Intent(Intent.ACTION_VIEW, uri);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            }
        });

        // The local tv is reused below for the send-logs view.
        TextView tv = (TextView) findViewById(LocalResource.getInstance().GetIDID("myaccount_forgotme"));
        tv.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(mContext, Intro.class);
                startActivity(i);
            }
        });


        tv = (TextView) findViewById(LocalResource.getInstance().GetIDID("myaccount_sendlogs"));
        tv.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent().setClass(getApplicationContext(), SendMSG.class));
            }
        });

        findViewById(LocalResource.getInstance().GetIDID("shareQR")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The share button first reuses a saved image. SaveImageTask writes to this same
                // temp-folder path and fixed file name, so only the first share has to render the
                // on-screen QR view through downloadAndShare.
                String filePath = PathUtil.GetTempFileFolder("cc") + "/CameraFTP Viewer.jpg";
                File sharePicture = new File(filePath);
                if (!sharePicture.exists())
                    downloadAndShare();
                else
                    SharePhoto(filePath);
            }
        });
        mContext = this;

        Utils.setStatusBarColor(this);

        //simple handler, add as you need
        myUIHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {

                switch (msg.what) {
                    // Code 1 carries a String tag in msg.obj. "link1", "link2" and "link4" must
                    // match exactly, ignoring case. Any tag that starts with "link3" matches. Tags
                    // that match none of these do nothing.
                    case 1: {

                        String url = (String) msg.obj;
                        if (url.equalsIgnoreCase("link1")) {
                            goDownloadPageOnServer();
                        }
                        if (url.equalsIgnoreCase("link2")) {

                            // Builds the auto-logon URL with the session ID and language. The
                            // plain base URL is encoded into gotoURL, so characters such as ":"
                            // and "/" become %3A and %2F and stay inside one query parameter. The
                            // URL is then opened in an external browser.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    String cameraPageUrl = AppBase.getInstance().GetUrlBase();
                                    String originGotoUrl = AppBase.getInstance().GetUrlBase()
                                            + LocalResource.getInstance().GetString("API_AutoLogon");
                                    String safeLoginUrl = originGotoUrl + "?sesID=" + ApplicationBase.getInstance().sessionID + "&lang=" + LanguageUtils.getAppNowLocaleURLTag(ViewerActivity.this);
                                    String webUrl = safeLoginUrl + "&gotoURL=" + URLEncoder.encode(cameraPageUrl);
                                    Intent intent = new Intent("android.intent.action.VIEW");
                                    intent.setData(Uri.parse(webUrl));
                                    startActivity(intent);
                                    DestoryProgressBar();
                                }
                            }).start();
                        }

                        if (url.equalsIgnoreCase("link4"))
                            viewOnLine(null);

                        if (url.startsWith("link3")) {
                            installViewer(null);
                        }
                    }

                    // Without this break, code 1 would fall through into the code 2 share.
                    break;

                    case 2: {
                        // Runs the file check and the share chooser on the UI thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                String filePath = PathUtil.GetTempFileFolder("cc") + "/CameraFTP Viewer.jpg";
                                File sharePicture = new File(filePath);
                                // Unlike the share button, this path saves the bundled asset QR
                                // image rather than capturing the on-screen view.
                                if (!sharePicture.exists())
                                    downloadAndShare2();
                                else
                                    SharePhoto(filePath);
                            }
                        });

                    }
                }
                return false;
            }
        });

        addCamerasPage();
    }

    public void goWatchTutorial(View v) {
        startActivity(new Intent().setClass(this, WatchTutorialByWebView.class));
    }

    // Call the OS's Share method. Pop the UI to user
    public void SharePhoto(String filePath) {

        // When there is no connection, nothing is shared: a network-error toast is shown and the
        // method returns.
        if (!NetworkManager.GetInternetState()) {
            showToast(LocalResource.getInstance().GetString("API_Descr_NetworkError"));
            return;
        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        File imageFileToShare = new File(filePath);

        //for 7.0 or higher, use FileProvider to share the photo with other apps
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The authority must match a FileProvider declared for the app, or getUriForFile
            // throws. The grant flags let the chosen receiving app open the content URI.
            Uri photoURI = FileProvider.getUriForFile(mContext, "dhq.CloudCamera", imageFileToShare);
            shareIntent.putExtra(Intent.EXTRA_STREAM, photoURI);
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        } else
            shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(imageFileToShare));

        shareIntent.putExtra(Intent.EXTRA_TITLE, "CameraFTP_Viewer.jpg");
        shareIntent.setType("image/*");

        // Wraps the send intent in a chooser so the user always picks the target app.
        Intent chooserIntent = Intent.createChooser(shareIntent, LocalResource.getInstance().GetString("share_qr_to"));
        startActivity(chooserIntent);
    }

    /**
     * Saves a picture, either to the Download folder or to the temp folder for sharing.
     */
    private class SaveImageTask extends AsyncTask<Bitmap, Void, String> {
        @Override
        protected String doInBackground(Bitmap... bitmaps) {
            // Starts as the failure message, which is returned unchanged if any step below throws.
            String result = getResources().getString(R.string.save_picture_failed);
            try {
                String root = Environment.getExternalStorageDirectory().toString();

                File myDir = new File(root + "/Download");
                // shouldShare is read on the background thread. Callers set it before execute, and
                // the task clears it only after finishing.
                if (shouldShare) { //save in temp folder
                    myDir = new File(PathUtil.GetTempFileFolder("cc"));
                }
                if (!myDir.exists())
                    myDir.mkdirs();

                String appName = "CameraFTP Viewer";
                String fName = appName + ".jpg";
                // The fixed name means each save overwrites the previous image in that folder.
                File file = new File(myDir.getAbsolutePath(), fName);
                FileOutputStream out = new FileOutputStream(file);
                // JPEG at quality 100, the highest compression quality setting.
                bitmaps[0].compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.flush();
                out.close();

                // For sharing, the result is a file path that onPostExecute passes to SharePhoto.
                // Otherwise it is a message naming the folder.
                if (shouldShare) { //return the full path of the file
                    result = file.getAbsolutePath();
                } else {
                    result = getResources().getString(R.string.save_picture_success, myDir.getAbsolutePath());
                }

            } catch (Exception e) {
                // Clearing the flag makes onPostExecute show the failure text as a toast, rather
                // than passing that text to SharePhoto as if it were a path.
                shouldShare = false;
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            //Open share UI if from share button
            if (shouldShare)
                SharePhoto(result);
            else
                showToastInCenter(result);

            // Resets the flag so a later qr_down save goes to Download instead of being shared.
            shouldShare = false;

            // qr_image is still null if only the asset path has run; otherwise its drawing cache
            // is turned off again after the capture.
            if (qr_image != null)
                qr_image.setDrawingCacheEnabled(false);
        }
    }

    /**
     * Shared between the share methods and SaveImageTask: true saves to the temp folder and opens
     * the share UI, false saves to Download and shows a toast.
     */
    boolean shouldShare = false;
    ImageView qr_image = null;

    // Save and share the QR code from Viewer Page
    public void downloadAndShare() {
        // Captures the QR view through its drawing cache. If no bitmap is available, nothing is
        // saved or shared and no message appears.
        qr_image = (ImageView) findViewById(R.id.qrid);
        qr_image.setDrawingCacheEnabled(true);
        Bitmap bm = (Bitmap) qr_image.getDrawingCache();
        if (bm != null) {
            shouldShare = true;
            new SaveImageTask().execute(bm);
        }
    }

    public void downloadAndShare2() {
        // Loads the QR image bundled in the app's assets; a null bitmap silently skips the save.
        Bitmap bm = BitmapUtil.getAssetBitmap(this, "localpages/image/qr.png");

        if (bm != null) {
            shouldShare = true;
            new SaveImageTask().execute(bm);
        }
    }

    /**
     * Saves the captured QR view to the Download folder and leaves shouldShare unchanged.
     */
    public void qr_down(View v) {
        qr_image = (ImageView) findViewById(R.id.qrid);
        qr_image.setDrawingCacheEnabled(true);
        Bitmap bm = (Bitmap) qr_image.getDrawingCache();
        if (bm != null)
            new ViewerActivity.SaveImageTask().execute(bm);
    }

    public void installViewer(View v) {

        // The download address is a localized string resource, opened by whichever app handles
        // VIEW for that URI.
        String softwareURL = LocalResource.getInstance().GetString("API_SoftwareCameraViewer");
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setData(Uri.parse(softwareURL));
        startActivity(intent);
    }

    public void viewOnLine(View v) {
        // Refreshes cameraName from preferences before the online viewer is opened.
        cameraName = mPrefs.getString("ftp_dir", "camera name");
        getFolderDetailsOnServer();
    }


    /**
     * Nests one URL inside another. The inner viewer URL carries sesID, cameraname and lang, and
     * it is encoded as gotoURL of the auto-logon URL. For example, its "&cameraname=C" becomes
     * "%26cameraname%3DC", so the server reads it as part of gotoURL and not as a parameter of the
     * outer URL.
     */
    public void getFolderDetailsOnServer() {

        new Thread(new Runnable() {
            @Override
            public void run() {
                String originViewerUrl = AppBase.getInstance().GetUrlBase()
                        + LocalResource.getInstance().GetString("API_OnlineCameraViewer");
                String originGotoUrl = originViewerUrl + "?sesID=" + ApplicationBase.getInstance().sessionID + "&cameraname=" + mSettings.mFTPDir + "&lang=" + LanguageUtils.getAppNowLocaleURLTag(ViewerActivity.this);
                String safeLoginUrl = AppBase.getInstance().GetUrlBase()
                        + LocalResource.getInstance().GetString("API_AutoLogon");
                String safeLoginUrlSuffix = safeLoginUrl + "?sesID=" + ApplicationBase.getInstance().sessionID + "&lang=" + LanguageUtils.getAppNowLocaleURLTag(ViewerActivity.this);
                String webUrl = safeLoginUrlSuffix + "&gotoURL=" + URLEncoder.encode(originGotoUrl);
                Intent intent = new Intent("android.intent.action.VIEW");
                intent.setData(Uri.parse(webUrl));
                startActivity(intent);
                DestoryProgressBar();
            }
        }).start();
    }

    /**
     * Same nesting as getFolderDetailsOnServer but aimed at the online download page; neither the
     * inner nor the outer URL carries a lang parameter.
     */
    public void goDownloadPageOnServer() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String originViewerUrl = AppBase.getInstance().GetUrlBase()
                        + LocalResource.getInstance().GetString("API_OnlineDownload");
                String originGotoUrl = originViewerUrl + "?sesID=" + ApplicationBase.getInstance().sessionID + "&cameraname=" + mSettings.mFTPDir;
                String safeLoginUrl = AppBase.getInstance().GetUrlBase()
                        + LocalResource.getInstance().GetString("API_AutoLogon");
                String safeLoginUrlSuffix = safeLoginUrl + "?sesID=" + ApplicationBase.getInstance().sessionID;
                String webUrl = safeLoginUrlSuffix + "&gotoURL=" + URLEncoder.encode(originGotoUrl);

                Intent intent = new Intent("android.intent.action.VIEW");
                intent.setData(Uri.parse(webUrl));
                startActivity(intent);
                DestoryProgressBar();
            }
        }).start();
    }

    /**
     * The spinner dialog currently shown, if any; ShowProgressBar replaces it and
     * DestoryProgressBar dismisses it.
     */
    protected ProgressDialog popMessageHandler = null;

    @Override
    public void ShowProgressBar(String pian, int zhengtu, String sTitle) {
        DestoryProgressBar();

        popMessageHandler = new ProgressDialog(this);
        popMessageHandler.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        popMessageHandler.setMessage(sTitle);
        popMessageHandler.show();
    }

    public void DestoryProgressBar() {
        // Dismisses only while the activity is not finishing. The reference is kept, so a later
        // call dismisses the same dialog again.
        if (popMessageHandler != null) {
            if (!this.isFinishing())
                popMessageHandler.dismiss();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Utils.log("ViewerActivity", "---------In ViewerActivity ----------r");


        // The running flag can come from two places: this preference file or the static CoreParams
        // field. Either one being true is enough.
        SharedPreferences sp2 = this.getApplicationContext().getSharedPreferences("webcamsettings", Context.MODE_PRIVATE);
        boolean isRunning = sp2.getBoolean("coreActivityIsRunning", false);


        boolean isLogon = IsLogon();
        // A logged-off user with the core activity marked as running is sent to Splash with
        // toRestart set; otherwise the screen stays as it is.
        if (!isLogon && (CoreParams.coreActivityIsRunning || isRunning)) {
            Intent i = new Intent(this, Splash.class);
            i.putExtra("toRestart", true);
            startActivity(i);
        }
    }

    /**
     * Judge by login and password
     */
    @Override
    protected boolean IsLogon() {
        // Counts as logged on only when the stored login and the stored password are both
        // non-empty.
        return !mSettings.mFTPLogin.isEmpty() && !mSettings.mFTPPassword.isEmpty();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    public void order(View v) {
        // The MyAccount intent comes from Utils. The extra is the string "true", not a boolean,
        // and this activity finishes after starting it.
        Intent i = (Intent) Utils.GetDestActivityIntent("MyAccount");

        i.putExtra("toBuyFromOtherTab", "true");
        startActivity(i);
        finish();
    }

    @Override
    public void onBackPressed() { //viewer page intercept the back hardware key default action
    }

    /**
     * Shows the local page about using cameras
     */
    private void addCamerasPage() {
        // Every link clicked in the page loads inside this same web view with JavaScript and DOM
        // storage on. Returning true keeps the URL from being handed to another app.
        myWebView_cameras.setWebViewClient(new WebViewClient()
        {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                WebSettings webSettings = myWebView_cameras.getSettings();

                //enable JavaScript for the loaded page
                webSettings.setJavaScriptEnabled(true);
                webSettings.setDomStorageEnabled(true);

                webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

                view.loadUrl(url);
                return true;
            }
        });

        // Local asset page; the app's current locale tag is appended as the lang query parameter.
        final String originCameraUrl = "file:///android_asset/localpages/usecameras.html";

        final String webUrl = originCameraUrl + "?lang=" + LanguageUtils.getAppNowLocaleURLTag(this);
        WebSettings webSettings = myWebView_cameras.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // LOAD_CACHE_ELSE_NETWORK uses cached resources when present, even stale ones, and goes to
        // the network otherwise.
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

        WebSettings webViewSettings = myWebView_cameras.getSettings();
        webViewSettings.setJavaScriptEnabled(true);
        webViewSettings.setDomStorageEnabled(true);


        // The bridge is registered under "Android" before loadUrl, so the page's scripts can use
        // it once the page loads. It receives myUIHandler, which is why that handler is created
        // earlier in onCreate.
        myWebView_cameras.addJavascriptInterface(new WebInterfaceJsLocal(this, myUIHandler), "Android"); //added for opening an installed app by javascript
        myWebView_cameras.loadUrl(webUrl);
    }


}
