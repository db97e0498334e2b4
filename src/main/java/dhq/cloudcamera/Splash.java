/*
 * Launch screen that decides where the app starts. onResume chooses one of three paths. A return
 * from two-factor ("from" extra equal to "2fa") resumes through reHandleProcess. A first run with
 * empty or English language shows the intro. Otherwise a worker thread tries an automatic login
 * with the "user|password" pair kept in SystemSettings. A missing or failed login goes to the
 * Login screen, unless the failure looks like a network problem and a saved license object exists,
 * in which case the app continues offline. A successful login either opens the SMS two-factor page
 * or runs reHandleProcess, which loads settings, makes sure the device folder exists and posts to
 * mhandler. mhandler saves the credentials and opens the next screen through goRecordingPage.
 */
package dhq.cloudcamera;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import dhq.common.data.FuncResult;
import dhq.common.data.LicenseObj;
import dhq.common.data.SystemSettings;
import dhq.common.twofa.SmsSecureActivityByWebInterface;
import dhq.common.util.ApplicationBase;
import dhq.common.util.LanguageUtils;
import dhq.common.util.LocalResource;
import dhq.common.util.LogUtil;
import dhq.common.util.NetworkManager;
import dhq.common.util.NetworkUtil;
import dhq.common.util.PathUtil;
import dhq.common.util.PermissionUtil;
import dhq.common.util.xlog.XLog;
import dhq.data.CoreParams;
import dhq.service.RunnableGetSettings;
import dhq.util.PhotoSettings;
import dhq.util.Utils;

public class Splash extends dhq.ui.MobileActivityBase   {
    /**
     * Taken from PhotoSettings in onCreate. It holds isfirst, ftp_login, ftp_password, ftp_cusid,
     * ftp_dir and shouldSetFirst.
     */
    protected SharedPreferences mPrefs;
    PhotoSettings mSettings;
    /**
     * Filled from the split saved pair during auto-login, or from preferences in reHandleProcess.
     * They are passed on to mhandler as "user|password".
     */
    String user = null;
    String pwd = null;
    /**
     * Read from the toRestart extra. When true, an empty saved user name does not send the user
     * straight to Login.
     */
    boolean isRestart = false;
    protected ProgressBar ProgressCircleBar = null;
    protected boolean useRetryLogic = false;
    private boolean retryInResumeStopInPause = false;
    /**
     * Set in onResume only when supportLanguageUI is true. If it stays empty it is treated like
     * English when deciding whether to show the intro.
     */
    String language = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(LocalResource.getInstance().GetLayoutID("splashscreen"));
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        mSettings = new PhotoSettings(this);
        mPrefs = mSettings.getMSharedPrefs();

        SystemSettings systemsettings = new SystemSettings(this);
        // KEEP_INFO is set to "1" on every launch, before onResume reads it.
        systemsettings.UpdateKey("KEEP_INFO", "1", 0L);

        try {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The app draws the status bar background itself and colours it with a fixed colour.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().setStatusBarColor(Color.parseColor("#3a69b3"));

        ((TextView) findViewById(LocalResource.getInstance().GetIDID("aboutus_copyright"))).setText(getString(LocalResource.getInstance().GetStringID("copyrightstr"), getString(LocalResource.getInstance().GetStringID("copyrightstr_n1"))));
    }

    @Override
    protected void hideBottomUIMenu() {
        // Applies a fixed set of system UI flags to the decor view. Each path that leaves for
        // Login through runOnUiThread calls this first.
        getWindow().getDecorView().setSystemUiVisibility(4102);
    }

    public void showSimpleProgressCircle() {
        // The bar is looked up and tinted white only on the first call. Later calls just make it
        // visible again.
        if (ProgressCircleBar == null) {
            ProgressCircleBar = (ProgressBar) findViewById(R.id.progressBar);
            ColorStateList colorStateList = ColorStateList.valueOf(Color.WHITE);
            ProgressCircleBar.setIndeterminateTintList(colorStateList);
            ProgressCircleBar.setIndeterminateTintMode(PorterDuff.Mode.SRC_ATOP);
        }
        if (ProgressCircleBar != null) ProgressCircleBar.setVisibility(View.VISIBLE);
    }

    /**
     * The handler is built while the activity is constructed on the main thread, so messages sent
     * from the worker threads are handled there. Message 7 is the offline path: it sets
     * CoreParams.WithInternetIssue and then falls into case 0. Both cases open the next screen and
     * store msg.obj, which must be a non-null "user|password" string, under KEEP_USER_PWD. Other
     * codes are ignored. Returning false leaves the message to the handler's own handling as well.
     */
    Handler mhandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 7:
                    CoreParams.WithInternetIssue = true;
                    // falls through
                case 0:
                    goRecordingPage();
                    SystemSettings.SetValueByKeyWithNoUserID("KEEP_USER_PWD", msg.obj.toString());
                    SystemSettings.SetValueByKeyWithNoUserID("KEEP_INFO", "1");
                    break;
            }
            return false;
        }
    });

    @Override
    protected void onResume() {
        // getLocales is called inside try. Any exception is logged and leaves language unchanged.
        if (LanguageUtils.supportLanguageUI()) {
            try {
                language = getResources().getConfiguration().getLocales().get(0).getLanguage().toLowerCase();
            } catch (Exception exception) {
                XLog.logINFOToFile("getLanguage==", exception.getMessage());
            }
        }
        super.onResume();
        LogUtil.log(" Splash--- onResume()");
        final Intent intent = this.getIntent();
        // isfirst defaults to "yes", so a fresh install counts as a first run.
        final String isFirst = mPrefs.getString("isfirst", "yes");

        if (this.getIntent() != null) {
            String tmfrom = getIntent().getStringExtra("from");
            // Return from two-factor: the spinner is shown, reHandleProcess runs on its own
            // thread, and the normal login path is skipped by the return.
            if (tmfrom != null && tmfrom.equalsIgnoreCase("2fa")) {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        showSimpleProgressCircle();
                    }
                });
                Thread runnable = (new Thread(new Runnable() {
                    @Override
                    public void run() {
                        reHandleProcess();
                    }
                }));
                // The marker is cleared before the thread starts, so a later onResume on the same
                // intent takes the normal path.
                this.getIntent().putExtra("from", "");
                runnable.start();
                return;
            }
        }
        new Thread(() -> {
            // The intro is shown only on a first run whose language is empty or English, and only
            // then is isfirst set to "no". A first run in any other language skips the intro and
            // keeps isfirst as "yes". commit writes synchronously, which is acceptable here on the
            // worker thread.
            if (isFirst.equals("yes") && (TextUtils.isEmpty(language) || language.equalsIgnoreCase("en"))) {
                SharedPreferences.Editor editor = mPrefs.edit();
                editor.putString("isfirst", "no");
                editor.commit();
                Intro.shouldHideQuitBtn = true;
                this.startActivity(new Intent(this.getApplicationContext(), Intro.class));
            } else {
                LogUtil.log(" Splash extends SplashBase ----try to log on");
                isRestart = false;
                // toRestart is read and then reset in the intent, so only the first resume after a
                // restart request is treated as a restart.
                isRestart = intent.getBooleanExtra("toRestart", false);
                intent.putExtra("toRestart", false);
                SystemSettings systemsetting = new SystemSettings(this);
                String keep = systemsetting.GetValue("KEEP_INFO", 0L);
                String keepForName = systemsetting.GetValue("KEEP_USER", 0L);
                String keepForNamePwd = systemsetting.GetValue("KEEP_USER_PWD", 0L);
                // All three values are read before the settings object is closed, and they are
                // only used after that.
                systemsetting.Close();
                LogUtil.log("(Splash---!strUserinfo.equalsIgnoreCase || isRestart:" + "(!strUserinfo.equalsIgnoreCase( :::::" + (!keepForName.equalsIgnoreCase("") && keep.equalsIgnoreCase("1")));

                // No saved user and no restart: go to Login on the UI thread.
                if (keepForName.equalsIgnoreCase("") && !isRestart) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            DestroyProgressBar();
                            hideBottomUIMenu();
                            Intent it = Utils.GetDestActivityIntent("Login");
                            it.putExtra("flags", 2013);
                            startActivity(it);
                            finish();
                        }
                    });
                } else {
                    // stored as "user|password"
                    String[] namePwdSplit = keepForNamePwd.split("\\|");

                    if (namePwdSplit[0].equalsIgnoreCase(keepForName)) {
                        if (namePwdSplit.length == 2) {
                            user = namePwdSplit[0];
                            pwd = namePwdSplit[1];
                            runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    showSimpleProgressCircle();
                                }
                            });

                            // The login request runs synchronously on this worker thread.
                            FuncResult result = ApplicationBase.getInstance().apiUtil.Login(user, pwd);
                            LogUtil.log(" Splash extends SplashBase ----try to log on name::" + user);
                            System.out.println("splash ---------  ApplicationBase.getInstance().ApiUtil.Login(user) --------splash :: " + user);
                            if (!result.Result) {
                                String desString = result.Description;
                                // The failure counts as a network problem when the description
                                // contains "Failed to connect to", or otherwise when no internet
                                // is available. A wrong password on a working connection therefore
                                // gives false and leads to Login.
                                final boolean withInternetIssue = (desString != null && desString.contains("Failed to connect to")) ? true : !NetworkUtil.isInternetAvailable(getApplicationContext());

                                LicenseObj mLicenseObj = null;
                                try {
                                    String fileName = LicenseObj.class.getName();
                                    // The license file path comes from the saved FTP login and the
                                    // class name. Any deserialization error is logged and leaves
                                    // mLicenseObj null.
                                    String path = PathUtil.getObjSerializePath(mSettings.mFTPLogin, fileName);
                                    mLicenseObj = LicenseObj.deserialize(path);
                                } catch (Exception e) {
                                    XLog.logINFOToFile("LicenseObj.deserialize--2 ", e.getMessage());
                                }

                                // Continuing offline needs both a network-type failure and a
                                // previously saved license. Code 7 tells mhandler to mark the
                                // internet issue.
                                if (withInternetIssue && mLicenseObj != null) {
                                    Message message = new Message();
                                    message.what = 7;
                                    message.arg1 = 7;
                                    String tm = user + "|" + pwd;
                                    message.obj = tm;
                                    mhandler.sendMessage(message);
                                } else {
                                    LogUtil.log(" Splash extends SplashBase ---- log on failed");
                                    DestroyProgressBar();
                                    Intent it = Utils.GetDestActivityIntent("Login");
                                    it.putExtra("flags", 2013);
                                    startActivity(it);
                                    finish();
                                }
                            } else {
                                // ftp_login is stored here before reHandleProcess runs. On this
                                // path reHandleProcess therefore sees lastUser equal to user, and
                                // its first-setup flag depends only on shouldSetFirst.
                                SharedPreferences.Editor editor = mPrefs.edit();
                                editor.putString("ftp_login", user);
                                editor.putString("ftp_password", pwd);
                                editor.putString("ftp_cusid", ApplicationBase.getInstance().Customer.CustomerID + "");
                                editor.commit();

                                // A successful login whose description equals the localized
                                // two-factor text must finish on the SMS page. fromTo records that
                                // the flow started here. The new-task and clear-task flags drop
                                // this screen from the back stack.
                                if (result.Result && result.Description != null && result.Description.equalsIgnoreCase(LocalResource.getInstance().GetString("login_need_two_factor"))) {
                                    SmsSecureActivityByWebInterface.fromTo = "splash";
                                    Intent it = GetDestActiIntent("SmsScureActivityByWeb");
                                    it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(it);
                                    this.finish();
                                } else {
                                    reHandleProcess();
                                }

                            }
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    DestroyProgressBar();
                                    hideBottomUIMenu();
                                    Intent it = Utils.GetDestActivityIntent("Login");
                                    it.putExtra("flags", 2013);
                                    startActivity(it);
                                    finish();
                                }
                            });
                        }
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                DestroyProgressBar();
                                hideBottomUIMenu();
                                Intent it = Utils.GetDestActivityIntent("Login");
                                it.putExtra("flags", 2013);
                                startActivity(it);
                                finish();
                            }
                        });
                    }
                }
            }
        }).start();
        System.out.println("splash --------- OnResume END--------splash");
    }

    private void reHandleProcess() {
        LogUtil.log(" Splash extends SplashBase ---- log on successfully");
        // On the two-factor path this may run in a fresh instance where user and pwd are still
        // null, so they are reloaded from the preferences saved before two-factor started.
        if (user == null || pwd == null) {
            user = mPrefs.getString("ftp_login", "");
            pwd = mPrefs.getString("ftp_password", "");
        }
        final String lastUser = mPrefs.getString("ftp_login", "");
        boolean shouldSetFirst = mPrefs.getBoolean("shouldSetFirst", false);
        boolean bolLastUser = lastUser.isEmpty();
        // The flag is true when no user was stored before, when the stored user differs from the
        // current one, or when shouldSetFirst is set. For example, an empty lastUser gives true,
        // and a matching lastUser with shouldSetFirst false gives false.
        bolLastUser = bolLastUser ? true : !lastUser.equals(user);
        if (bolLastUser || shouldSetFirst) {
            bolLastUser = true;
        } else {
            bolLastUser = false;
        }
        ApplicationBase.getInstance().apiUtil.getCftpSetingsFromServer();
        RunnableGetSettings runnable = new RunnableGetSettings(bolLastUser, this, false);
        // run is called directly rather than on a new thread, so the settings are loaded before
        // the folder step and the handler message.
        runnable.run();
        String folderName = mPrefs.getString("ftp_dir", "");
        // Without a saved folder name, the device model is used as the folder name.
        if (folderName.isEmpty()) {
            folderName = Build.MODEL;
        }
        // The folder is created or updated only when the device is online. The app moves on in
        // either case.
        if (NetworkManager.GetInternetState()) {
            ApplicationBase.getInstance().apiUtil.NewEditFolder(folderName, folderName);
        }
        Message message = new Message();
        // Code 0 is the normal online path in mhandler, and it carries the same "user|password"
        // payload as the offline code 7.
        message.what = 0;
        message.arg1 = 1;
        String tm = user + "|" + pwd;
        message.obj = tm;
        mhandler.sendMessage(message);
    }


    /**
     * Camera, microphone and notification permission must all be granted to go to CheckLibrary. If
     * any one is missing, the app goes to CheckPermission. Both paths finish this screen.
     */
    private void goRecordingPage() {
        DestroyProgressBar();

        int cameraPermission = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA);
        int recoderPermission = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.RECORD_AUDIO);

        if (cameraPermission == PackageManager.PERMISSION_GRANTED && recoderPermission == PackageManager.PERMISSION_GRANTED && PermissionUtil.getPostNotificationState(getApplicationContext())) {
            Intent it = Utils.GetDestActivityIntent("CheckLibrary");
            it.putExtra("flags", 2013);
            startActivity(it);
            finish();
        } else {
            Intent it = Utils.GetDestActivityIntent("CheckPermission");
            startActivity(it);
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent lets onResume read the "from" and "toRestart" extras of the
        // newest launch.
        setIntent(intent);
    }

    @Override
    public void Toast(final String msg, int duration) {
        this.runOnUiThread(new Runnable() {
            public void run() {
                if (Splash.this.popMessageProgressDialog != null) {
                    Splash.this.popMessageProgressDialog.setMessage(msg);
                } else {
                    Splash.this.ShowProgressBar("", 0, msg);
                }
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The retry flag is cleared each time the screen pauses.
        retryInResumeStopInPause = false;
    }
}
