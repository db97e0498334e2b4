/*
 * Runs the sign-in screen: username and password logon, Google and Apple sign-in, and the
 * navigation that follows a successful logon. Click handlers, onCreate and onResume start worker
 * threads that call the account API. Those threads post numbered messages to MessageListener,
 * which runs on the main thread and updates the tip text, stores remembered credentials, applies
 * first-run motion settings and opens the recording or permission screen. The static userName and
 * passWord carry typed text across screens, and the static confirmEmail and idTokenStr keep
 * third-party data between the first attempt and a confirmed retry through doAction. Remembered
 * credentials are kept in SystemSettings as one 'user|password' value under KEEP_USER_PWD.
 */
package dhq.cloudcamera;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

import dhq.Iface.DialogFragmentDataCallbackWithActions;
import dhq.common.api.APISSOSignIn;
import dhq.common.data.AcctBalance_CFTP;
import dhq.common.data.FuncResult;
import dhq.common.data.LicenseObj;
import dhq.common.data.SystemSettings;
import dhq.common.twofa.SmsSecureActivityByWebInterface;
import dhq.common.ui.ActivityBase;
import dhq.common.ui.EyeEditText;
import dhq.common.util.ApplicationBase;
import dhq.common.util.LanguageUtils;
import dhq.common.util.LocalResource;
import dhq.common.util.LogUtil;
import dhq.common.util.NetworkManager;
import dhq.common.util.NetworkUtil;
import dhq.common.util.PathUtil;
import dhq.common.util.PermissionUtil;
import dhq.common.util.sso.CredentialManagerCenter;
import dhq.common.util.xlog.XLog;
import dhq.data.CommonParams;
import dhq.data.CoreParams;
import dhq.data.MenuActionTypes;
import dhq.dialogfragment.ConfirmThirdSignupDialogFragment;
import dhq.dialogfragment.SelectSetLocaleDialog;
import dhq.service.RunnableGetSettings;
import dhq.ui.AppBase;
import dhq.ui.MobileActivityBase;
import dhq.util.PhotoSettings;
import dhq.util.Utils;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Implements DialogFragmentDataCallbackWithActions, so doAction is where a dialog fragment's
 * confirmCreate action comes back into this screen.
 */
public class Login extends MobileActivityBase implements DialogFragmentDataCallbackWithActions {
    /**
     * Every way of leaving the screen (register, local files, sign-up, back, pause) saves the
     * trimmed text of both boxes here, and onResume writes them back, so typed input survives a
     * trip through another activity.
     */
    public static String userName = "";
    public static String passWord = "";
    /**
     * Request codes passed to startActivityForResult; onActivityResult compares against them to
     * tell the Google add-account flow from the Apple sign-in screen, so the two values must
     * differ.
     */
    protected static final int signInGoogle_continue = 23333451;
    protected static final int signInApple_continue = 23333455;


    private EditText editboxUsername = null;
    private EyeEditText editboxPassword = null;
    private CheckBox checkboxRemember = null;
    private TextView logTip = null;
    /**
     * Created in onCreate on the main thread; worker threads post to it and it dispatches on that
     * thread.
     */
    private MessageListener messageListener = null;
    /**
     * Remembered password that onResume loads from KEEP_USER_PWD. TryLogon() sends it instead of
     * the box text when the box is empty or holds exactly wrappedPassword. A key in the username
     * box clears it, and a key in the password box clears it once the text no longer equals
     * wrappedPassword.
     */
    private String encryptedPassword = "";
    /**
     * Fixed text the password box can show for a remembered password. The password key listener
     * compares it ignoring case, and TryLogon() compares it exactly.
     */
    private final String wrappedPassword = "abc**234";
    /**
     * True while the password box masks its text; the eye-icon handler flips it after swapping the
     * transformation and the icon.
     */
    private boolean isHidden = true;
    private boolean isUserLoginClick = false;
    protected boolean useRetryLogic = false;

    /**
     * Assigned in onCreate from mSettings.getMSharedPrefs(); both logon paths read ftp_dir from it
     * when naming the camera folder.
     */
    protected SharedPreferences mPrefs;
    PhotoSettings mSettings;


    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before the content view is set, so these calls come
        // ahead of super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Utils.setStatusBarColor(this);
        LogUtil.log(" Login extends LoginBase---- onCreate()");

        super.onCreate(savedInstanceState);
        // mSettings and messageListener are built before any handler below can run, because the
        // intent extras further down may start TryLogon() straight away, and that path posts to
        // messageListener.
        mSettings = new PhotoSettings(this);
        messageListener = new MessageListener(this);
        setContentView(LocalResource.getInstance().GetLayoutID("login"));

        // The layout supplies its own header, so any support action bar is hidden.
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        editboxUsername = findViewById(LocalResource.getInstance().GetIDID("login_username"));
        editboxPassword = findViewById(LocalResource.getInstance().GetIDID("login_password"));
        checkboxRemember = (CheckBox) findViewById(LocalResource.getInstance().GetIDID("login_rememberme"));

        // Tapping the eye drawable switches between plain and masked text and swaps the icon to
        // match. Afterwards the cursor is put back at the end of the current text, so typing
        // continues after the last character.
        editboxPassword.setDrawableClick(new EyeEditText.IMyRightDrawableClick() {
            @Override
            public void rightDrawableClick() {
                if (isHidden) {
                    //明文
                    editboxPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    editboxPassword.setRightDrawable(getResources().getDrawable(R.drawable.biyan));
                } else {
                    //暗文
                    editboxPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    editboxPassword.setRightDrawable(getResources().getDrawable(R.drawable.zhengyan));
                }
                //修改完图标后 处理完选中机制
                isHidden = !isHidden;
                editboxPassword.postInvalidate();
                CharSequence text = editboxPassword.getText();
                if (text instanceof Spannable) {
                    Spannable spanText = (Spannable) text;
                    Selection.setSelection(spanText, text.length());
                }
            }
        });

        // The tip line shows every logon error that MessageListener cases 1 to 3 report.
        logTip = findViewById(LocalResource.getInstance().GetIDID("login_tips"));

        Button btnRegister = (Button) findViewById(LocalResource.getInstance().GetIDID("login_btnReg"));
        btnRegister.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The typed text is saved before leaving so that onResume can restore it. The
                // intent carries from=L to the Signup screen.
                userName = editboxUsername.getText().toString().trim();
                passWord = editboxPassword.getText().toString().trim();

                Intent mIntent = Utils.GetDestActivityIntent("Signup");
                mIntent.putExtra("from","L");
                startActivity(mIntent);
            }
        });

        // Opens the Intro screen without logging on. The typed text is saved first, as with the
        // other ways of leaving the screen.
        Button btnLocalFiles = (Button) findViewById(LocalResource.getInstance().GetIDID("login_localfiles"));
        btnLocalFiles.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                userName = editboxUsername.getText().toString().trim();
                passWord = editboxPassword.getText().toString().trim();

                Intent mIntent = Utils.GetDestActivityIntent("Intro");
                startActivity(mIntent);
            }
        });

        // Any key in the username box drops the remembered password, so it is not sent after the
        // user edits the name. Returning false lets the key still reach the box.
        editboxUsername.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                encryptedPassword = "";
                return false;
            }
        });

        // Keeps encryptedPassword only while the box still holds wrappedPassword, ignoring case.
        // As soon as the text differs, the remembered value is dropped and the typed text is what
        // gets sent.
        editboxPassword.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                String pwd = encryptedPassword;
                if (!editboxPassword.getText().toString().equalsIgnoreCase(wrappedPassword))
                    pwd = "";
                encryptedPassword = pwd;
                return false;
            }
        });

        Button btnLogin = (Button) findViewById(LocalResource.getInstance().GetIDID("login_btnlogin"));
        btnLogin.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // When a field is empty, message 2 shows the need_name_pwd text, but the click
                // still goes on. TryLogon() then makes no server call unless both values are
                // non-empty, which can still happen when a remembered password fills an empty box.
                userName = editboxUsername.getText().toString().trim();
                passWord = editboxPassword.getText().toString().trim();

                Utils.logToServer("Monitor signup", "In Login page, begin via traditional button! :: name = " + userName);
                if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(passWord)) {
                    Message msg = new Message();
                    msg.what = 2;
                    msg.obj = LocalResource.getInstance().GetString("need_name_pwd");
                    messageListener.sendMessage(msg);
                }


                // The old tip is cleared before the new attempt. toggleSoftInput flips the
                // keyboard state, so a keyboard that is showing gets hidden.
                logTip.setText("");
                //toggle virtual keyboard
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                TryLogon();
            }
        });

        TextView forgetPasswd = (TextView) findViewById(LocalResource.getInstance().GetIDID("login_forgetpassword"));
        forgetPasswd.setClickable(true);
        forgetPasswd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds the reset-page address from the API base URL plus the API_ForgetPassword
                // string and hands it to ACTION_VIEW, so whatever app handles the link opens it.
                String ApiBase = ApplicationBase.getInstance().GetUrlBase();
                String apiName = ApiBase + getString(LocalResource.getInstance().GetStringID("API_ForgetPassword"));
                Intent intent = new Intent();
                intent.setData(Uri.parse(apiName));//Url 就是你要打开的网址
                intent.setAction(Intent.ACTION_VIEW);
                startActivity(intent); //启动浏览器
            }
        });


        // Another screen can start Login with username, password and needconfirm extras.
        // Bundle.getInt returns 0 for a missing key, so an intent carrying only a name and
        // password logs on at once, while needconfirm=1 only fills the boxes. The password box
        // stays empty whenever the no-user-id KEEP_USER_PWD setting holds any text.
        Intent startingIntent = getIntent();
        if (startingIntent != null) {

            Bundle data = startingIntent.getExtras();
            String username = null, password = null;
            int needConfirm = 0;
            if (data != null) {
                username = data.getString("username");
                password = data.getString("password");

                needConfirm = data.getInt("needconfirm");
                editboxUsername.setText(username);
                if (!TextUtils.isEmpty(SystemSettings.GetValueByKeyWithNoUserID("KEEP_USER_PWD"))) {
                } else {
                    editboxPassword.setText(password);
                }

                if (needConfirm == 0) {
                    TryLogon();
                }

            }
        }

        // The about button and the about text view both open the same About screen.
        Button btnAboutus = (Button) findViewById(LocalResource.getInstance().GetIDID("login_aboutus"));
        btnAboutus.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent mIntent = Utils.GetDestActivityIntent("About");
                startActivity(mIntent);
            }
        });

        TextView btnAboutxv = (TextView) findViewById(LocalResource.getInstance().GetIDID("btnaboutTxv"));
        btnAboutxv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent mIntent = Utils.GetDestActivityIntent("About");
                startActivity(mIntent);
            }
        });

        //google

        mPrefs = mSettings.getMSharedPrefs();

        LinearLayout google_outer = findViewById(LocalResource.getInstance().GetIDID("login_google_outer"));

        // Sets authSource first, because handler case 4 and doAction read it later to label errors
        // and to repeat the sign-in. The bottom-anchored spinner cannot be cancelled and stays
        // until the credential manager calls hideProgressMessage.
        google_outer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.logToServer("Monitor signup", "In Login page, begin via Google!");
                authSource = APISSOSignIn.SupplyType.Google;
                CredentialManagerCenter credentialManagerCenter = new CredentialManagerCenter(Login.this);
                final ProgressDialog progressDialog = new ProgressDialog(Login.this, R.style.TransparentProgressDialog);
                progressDialog.setMessage("");
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);
                final Window window = progressDialog.getWindow();
                if (window != null) {
                    WindowManager.LayoutParams layoutParams = window.getAttributes();
                    layoutParams.gravity = Gravity.BOTTOM;
                    window.setAttributes(layoutParams);
                }
                progressDialog.show();
                credentialManagerCenter.setSignInCallBack(new CredentialManagerCenter.SignInCallBack() {

                    @Override
                    public void trySignIn(String signInTipMessage, String idToken, String confirmEmail) {
                        trySignInWithResponseInfo(signInTipMessage, idToken, confirmEmail);
                    }

                    @Override
                    public void hideProgressMessage() {
                        // Posted to the UI thread. Closes the base progress bar as well as this
                        // local spinner, and an exception from dismiss is only printed.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                DestroyProgressBar();
                                try {
                                    progressDialog.dismiss();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }

                    @Override
                    public void showAlert(String message, boolean accountNotInGPS, boolean userCancelled, boolean userDisabledCredentialFeature) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Utils.logToServer("Monitor signup", "In login page, via Google! Meet error :: " + message);
                                // When no account was found, Play services is available and no
                                // Google account is signed in, the system add-account flow starts
                                // with signInGoogle_continue, and onActivityResult then clicks the
                                // Google row again. Otherwise the error dialog is shown unless the
                                // user cancelled. If the credential feature is disabled, its
                                // resource text replaces the message.
                                if (accountNotInGPS && dhq.common.util.Utils.isGooglePlayServicesAvailable(Login.this) && !dhq.common.util.Utils.isGoogleAccountLoggedIn(accountNotInGPS, Login.this)) {
                                    CredentialManagerCenter.startGoogleSignUp(Login.this, signInGoogle_continue);
                                } else if (!userCancelled) {
                                    showSignInViaThirdTips(LocalResource.getInstance().GetString("signIn_third_signup_confirm_title"),
                                                    userDisabledCredentialFeature ? getString(R.string.userDisabledCredentialFeature) :
                                                            message);
                                }
                            }
                        });
                    }
                });
                credentialManagerCenter.signInViaGoogle(CredentialManagerCenter.ApiSet.CameraFTP, true);
            }
        });

        LinearLayout apple_outer = findViewById(LocalResource.getInstance().GetIDID("login_apple_outer"));
        // Counts the third-party buttons that are shown. Google always counts, and Apple counts
        // only on API 24 and newer. Starting at 2 with at most one decrement, the count is at
        // least 1, so the 'other sign-in' section stays visible here.
        int zeroVisibleViewNum = 2;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            apple_outer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Utils.logToServer("Monitor signup", "In Login page, begin via Apple!");
                    authSource = APISSOSignIn.SupplyType.Apple;
                    // The Apple flow runs in the AuthViaThirdOrg screen. Its token comes back
                    // through onActivityResult under signInApple_continue.
                    Intent intent = ApplicationBase.GetDestActiIntent("AuthViaThirdOrg");
                    startActivityForResult(intent, signInApple_continue);
                }
            });

        } else {
            zeroVisibleViewNum--;
            apple_outer.setVisibility(View.GONE);
        }

        findViewById(LocalResource.getInstance().GetIDID("login_other_signin")).setVisibility(zeroVisibleViewNum > 0 ? View.VISIBLE : View.GONE);

        //先关闭服务（以防万一）
        AppBase.getAppBaseInstance().getApplicationContext().stopService(App.createMonitorServiceIntent());
        AppBase.getAppBaseInstance().getApplicationContext().stopService(App.createCameraServiceIntent());

        // The tutorial link opens WatchTutorialByWebView, the same screen that playTutorial opens.
        findViewById(LocalResource.getInstance().GetIDID("login_watchTutorial")).setOnClickListener(
            new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    startActivity(new Intent().setClass(Login.this, WatchTutorialByWebView.class));
                }
            }
        );

        findViewById(LocalResource.getInstance().GetIDID("login_aboutCftp")).setOnClickListener(
            new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Intent mIntent = MobileActivityBase.GetDestActiIntent("About");
                    startActivity(mIntent);
                }
            }
        );

        // The public cameras link opens the same Intro screen as the local files button.
        findViewById(LocalResource.getInstance().GetIDID("login_publiccams")).setOnClickListener(
            new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Intent mIntent = MobileActivityBase.GetDestActiIntent("Intro");
                    startActivity(mIntent);
                }
            }
        );

        findViewById(LocalResource.getInstance().GetIDID("aboutus_copyright")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The app's current locale tag is appended as the lang query parameter.
                String url = "https://www.service.example?lang=" + LanguageUtils.getAppNowLocaleURLTag(Login.this);
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
            }
        });

        findViewById(LocalResource.getInstance().GetIDID("login_NoAccount")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                userName = editboxUsername.getText().toString().trim();
                passWord = editboxPassword.getText().toString().trim();

                Intent mIntent = Utils.GetDestActivityIntent("Signup");
                mIntent.putExtra("from","L");
                startActivity(mIntent);
            }
        });

        Utils.logToServer("Monitor signup", "Enter Login page!");
        // Reset to false on every creation of this screen, before the user takes any action.
        SystemSettings.SetValueByKeyWithNoUserID(CommonParams.CoreUILockLogicalShouldUse, "false");

        LinearLayout localeSetOuter = (LinearLayout) findViewById(LocalResource.getInstance().GetIDID("localeSetOuter"));
        localeTag = (TextView) findViewById(LocalResource.getInstance().GetIDID("localeTag"));

        // Before Android 13, a system-language entry with an empty value is put first in both
        // arrays, so names and values stay index-aligned. On Android 13 and newer, the arrays come
        // straight from resources.
        localeNames = getResources().getStringArray(R.array.locale_keys);
        localeValues = getResources().getStringArray(R.array.locale_values);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            List<String> tmpLocaleNames = new ArrayList<String>();
            tmpLocaleNames.add(getResources().getString(R.string.sys_language_text));
            tmpLocaleNames.addAll(Arrays.asList(localeNames));
            localeNames = tmpLocaleNames.toArray(new String[0]);

            List<String> tmpLocaleVals = new ArrayList<String>();
            tmpLocaleVals.add("");
            tmpLocaleVals.addAll(Arrays.asList(localeValues));
            localeValues = tmpLocaleVals.toArray(new String[0]);
        }

        // The language row is shown only when LanguageUtils allows it. The dialog receives the
        // resource array IDs, not the adjusted arrays built above.
        if (LanguageUtils.supportLanguageUI()) {
            localeSetOuter.setVisibility(View.VISIBLE);
            localeSetOuter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SelectSetLocaleDialog.showDialog(Login.this,
                        R.array.locale_keys,
                        R.array.locale_values);
                }
            });
        }
        else
        {
            localeSetOuter.setVisibility(View.GONE);
        }
    }


    @Override
    public void onBackPressed() {
        // After the default back handling, the typed text is saved and a fresh Login is started,
        // so Back lands on the sign-in screen again.
        super.onBackPressed();
        userName = editboxUsername.getText().toString().trim();
        passWord = editboxPassword.getText().toString().trim();

        startActivity(Utils.GetDestActivityIntent("Login"));

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means no options menu is shown for this screen.
        return false;
    }

    /**
     * Takes a View so it can serve as a click handler. It behaves like the register button: it
     * saves the typed text and opens Signup with from=L.
     */
    public void toSignup(View v) {
        userName = editboxUsername.getText().toString().trim();
        passWord = editboxPassword.getText().toString().trim();

        Intent mIntent = Utils.GetDestActivityIntent("Signup");
        mIntent.putExtra("from","L");
        startActivity(mIntent);
    }

    /**
     * Created on the main thread in onCreate, so handleMessage runs there even though TryLogon,
     * rehandleProcess and TryLogonThirdPart post from worker threads. The activity is held through
     * a WeakReference so queued messages do not keep it reachable. msg.what selects the outcome: 0
     * logon done, 1 invalid data, 2 and 3 tip text from obj, 4 third-party failure dialog, 5
     * confirm new third-party account, 6 third-party logon done, 7 network failure with usable
     * offline data.
     */
    private static class MessageListener extends Handler {

        WeakReference<Login> outerClass;

        public MessageListener(Login activity) {
            outerClass = new WeakReference<Login>(activity);
        }

        /**navigate to the Recording page.*/
        public void goRecordingPage(Login activity) {
            // Camera, microphone and post-notification permission must all be granted to go
            // straight to CheckLibrary. If any one is missing, the CheckPermission screen opens
            // instead.
            int isOpenedCamera = ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA);
            int isOpenedAudio = ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO);
            if (isOpenedCamera == PackageManager.PERMISSION_GRANTED && isOpenedAudio == PackageManager.PERMISSION_GRANTED && PermissionUtil.getPostNotificationState(activity)) {

                Intent mIntent = Utils.GetDestActivityIntent("CheckLibrary");
                mIntent.putExtra("flags", 2013);
                activity.startActivity(mIntent);
            } else {
                Intent mIntent = Utils.GetDestActivityIntent("CheckPermission");
                activity.startActivity(mIntent);

            }
        }

        public void handleMessage(Message msg) {
            Login activity = outerClass.get();

            switch (msg.what) {
                case 0:
                    activity.DestroyProgressBar();

                    // arg1 == 1 marks a message from rehandleProcess whose obj is 'user|password'.
                    // The name is saved as KEEP_USER only when the split gives exactly two parts.
                    // For example, 'bob|pw1' gives two parts, but a password containing '|', as in
                    // 'bob|a|b', gives three, so no name is saved and, with Remember ticked,
                    // KEEP_USER_PWD is emptied.
                    if (msg.arg1 == 1) {
                        SystemSettings settings = new SystemSettings(activity);
                        String[] items = msg.obj.toString().split("\\|");
                        if (items.length == 2) {
                            settings.UpdateKey("KEEP_USER", items[0], 0L);
                        }
                        LogUtil.log("checkboxRemember.isChecked()::::::" + activity.checkboxRemember.isChecked());
                        // With Remember ticked, the pair is stored as KEEP_USER_PWD and KEEP_INFO
                        // becomes '1'. Unticked, only KEEP_INFO is reset to '0' and any earlier
                        // KEEP_USER_PWD stays, which is the value onResume reads for auto-logon.
                        if (activity.checkboxRemember.isChecked()) {
                            if (items.length == 2) {
                                String comb = items[1];
                                settings.UpdateKey("KEEP_USER_PWD", items[0] + "|" + comb, 0L);
                                settings.UpdateKey("KEEP_INFO", "1", 0L);
                            } else {
                                settings.DeleteValue("KEEP_INFO", 0L);
                                settings.UpdateKey("KEEP_USER_PWD", "", 0L);
                                settings.UpdateKey("KEEP_INFO", "0", 0L);
                            }
                        } else {
                            settings.DeleteValue("KEEP_INFO", 0L);
                            settings.UpdateKey("KEEP_INFO", "0", 0L);
                        }
                        settings.Close();

                    }

                    // First-logon motion defaults. model_select 0 reads the account's video motion
                    // flag and any other value reads the image flag. 'true' in any case stores '0'
                    // for both motion_record_set keys; anything else, including null, stores '2'.
                    // The first-compare flag is then cleared, so later logons skip this step.
                    if (activity.mSettings.model_select == 0) {
                        SharedPreferences sharedPreferences = activity.mSettings.getMSharedPrefs();
                        boolean firstCompareToServer = sharedPreferences.getBoolean("firstCompareVideodetectToServer", true);
                        if (firstCompareToServer) {
                            try {
                                AcctBalance_CFTP acctBalance_cftp = (AcctBalance_CFTP) AppBase.getInstance().Customer.acctBalance;
                                if (acctBalance_cftp.isMotionDetected_video != null && acctBalance_cftp.isMotionDetected_video.equalsIgnoreCase("true")) {
                                    activity.mSettings.SavePreferSettings("motion_record_set", "0");
                                    activity.mSettings.SavePreferSettings("motion_record_set_noAudio", "0");
                                } else {
                                    activity.mSettings.SavePreferSettings("motion_record_set", "2");
                                    activity.mSettings.SavePreferSettings("motion_record_set_noAudio", "2");
                                }
                                sharedPreferences.edit().putBoolean("firstCompareVideodetectToServer", false).commit();
                            }catch (Exception e){
                                // If reading the account balance throws, for example when
                                // acctBalance is not an AcctBalance_CFTP, this break leaves the
                                // switch, so goRecordingPage is not reached for this message.
                                break;
                            }
                        }

                    } else {
                        SharedPreferences sharedPreferences = activity.mSettings.getMSharedPrefs();
                        boolean firstCompareToServer = sharedPreferences.getBoolean("firstCompareImagedetectToServer", true);
                        if (firstCompareToServer) {
                            try {
                                AcctBalance_CFTP acctBalance_cftp = (AcctBalance_CFTP) AppBase.getInstance().Customer.acctBalance;
                                if (acctBalance_cftp.isMotionDetected_image != null && acctBalance_cftp.isMotionDetected_image.equalsIgnoreCase("true")) {
                                    activity.mSettings.SavePreferSettings("motion_record_set", "0");
                                    activity.mSettings.SavePreferSettings("motion_record_set_noAudio", "0");
                                } else {
                                    activity.mSettings.SavePreferSettings("motion_record_set", "2");
                                    activity.mSettings.SavePreferSettings("motion_record_set_noAudio", "2");
                                }
                                sharedPreferences.edit().putBoolean("firstCompareImagedetectToServer", false).commit();
                            }catch (Exception e){
                                break;
                            }
                        }
                    }
                    // Navigation happens only after the credentials and the motion defaults have
                    // been written.
                    goRecordingPage(activity);

                    break;
                case 1: {
                    activity.DestroyProgressBar();
                    activity.logTip.setText(LocalResource.getInstance().GetStringID("login_invalidinfo"));
                }
                break;
                case 2: {
                    activity.DestroyProgressBar();
                    activity.logTip.setText(msg.obj.toString());
                }
                break;
                case 3: {
                    activity.DestroyProgressBar();
                    // String.valueOf turns a null description into the text "null" instead of
                    // throwing.
                    String message = String.valueOf(msg.obj);
                    activity.logTip.setText(message);
                }
                break;
                case 4: {
                    activity.DestroyProgressBar();
                    String message = String.valueOf(msg.obj);
                    // The dialog title joins the Login_with text with the enum name of authSource,
                    // for example Google or Apple.
                    activity.showTips(LocalResource.getInstance().GetString("Login_with") + " " + authSource.name(), message);


                }
                break;
                case 5: {
                    activity.DestroyProgressBar();
                    // The dialog takes its e-mail from the static confirmEmail set in
                    // trySignInWithResponseInfo, not from msg.obj. A confirmCreate action reaching
                    // doAction repeats the sign-in with isContinue true.
                    ConfirmThirdSignupDialogFragment dialogFragment = new ConfirmThirdSignupDialogFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("userInfo", confirmEmail);
                    dialogFragment.setArguments(bundle);
                    try {
                        dialogFragment.show(activity.getSupportFragmentManager(), "ConfirmThirdSignupDialogFragment");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
                case 6: {
                    //third part confirm create successfully, go to the splash.
                    SharedPreferences sPrefs = ApplicationBase.getInstance().getSharedPreferences("webcamsettings", MODE_PRIVATE);
                    SharedPreferences.Editor editor = sPrefs.edit();
                    editor.putBoolean("shouldSetFirst", false);
                    editor.commit();

                    activity.startActivity(Utils.GetDestActivityIntent("Splash"));
                    activity.finish();
                }
                break;
                case 7://If fails due to network, handles it too
                    // The flag is set before navigation. On this path no credentials, no KEEP_*
                    // settings and no motion defaults are written.
                    activity.DestroyProgressBar();
                    CoreParams.WithInternetIssue = true;
                    goRecordingPage(activity);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Reads both boxes and sends the remembered password when the box is empty or shows
     * wrappedPassword exactly; a box showing wrappedPassword with encryptedPassword 'pw1' sends
     * 'pw1'. Returns silently when either value is empty, so the required-field tips of the
     * two-argument overload are never reached from here.
     */
    private void TryLogon() {
        String username = editboxUsername.getText().toString().trim();
        String password = editboxPassword.getText().toString().trim();
        if (!encryptedPassword.equalsIgnoreCase("") && (password.isEmpty() || password.equals(wrappedPassword)))
            password = encryptedPassword;

        if (!username.isEmpty() && !password.isEmpty()) {
            TryLogon(username, password);
        }
    }


    /**
     * Called on the UI thread: it checks for empty values, shows the progress bar, then runs the
     * API login on a new thread kept in threadContainer. The worker reports back only through
     * messages to messageListener or by starting activities, never by changing views.
     */
    private void TryLogon(String username, String password) {
        if (username.equalsIgnoreCase("")) {
            logTip.setText(LocalResource.getInstance().GetStringID("login_requireusername"));
            return;
        } else if (password.equalsIgnoreCase("")) {
            logTip.setText(LocalResource.getInstance().GetStringID("login_requirepassword"));
            return;
        }
        String logontip = getString(LocalResource.getInstance().GetStringID("login_logon_tip"));
        ShowProgressBar(LocalResource.getInstance().GetString("logon_text"), LocalResource.getInstance().GetDrawableID("icon"), logontip);

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                FuncResult result = ApplicationBase.getInstance().apiUtil.Login(username, password);

                if (!result.Result) {
                    // A failure counts as a network problem when its description contains 'Failed
                    // to connect to' or when NetworkUtil finds no internet connection.
                    boolean withInternetIssue = (result.Description != null &&
                            result.Description.contains("Failed to connect to")) ||
                            !NetworkUtil.isInternetAvailable(getApplicationContext());
                    SystemSettings settings = new SystemSettings(Login.this.mContext);
                    String comb = settings.GetValue("KEEP_USER_PWD", 0L);
                    // A missing value becomes "", which splits into a single empty element, so the
                    // offline check below fails its length test.
                    if (comb != null) {
                    } else {
                        comb = "";
                    }
                    String[] infoPai = comb.split("\\|");

                    LicenseObj object = null;
                    try {
                        // The license file path is keyed by mSettings.mFTPLogin, the last saved
                        // login, not the name just typed. Any exception is only logged and leaves
                        // object null.
                        object = LicenseObj.deserialize(PathUtil.getObjSerializePath(mSettings.mFTPLogin, LicenseObj.class.getName()));
                    } catch (Exception e) {
                        XLog.logINFOToFile("LicenseObj.deserialize--2 ", e.getMessage());
                    }
                    // Offline acceptance example: stored 'Bob|pw1' and typed 'bob' and 'PW1'
                    // match, because both comparisons ignore case. With a network failure and a
                    // license file present, message 7 continues without the server; any other
                    // failure posts message 3 with the server's description.
                    if (withInternetIssue &&
                            infoPai.length == 2 &&
                            infoPai[0].equalsIgnoreCase(username) &&
                            infoPai[1].equalsIgnoreCase(password) &&
                            object != null
                    ) {
                        //完成没有网络情况拦截

                        Message msg = new Message();
                        msg.what = 7;
                        messageListener.sendMessage(msg);

                    } else {
                        Message msg = new Message();
                        msg.what = 3;
                        msg.obj = result.Description;
                        messageListener.sendMessage(msg);
                    }
                } else {
                    if (isUserLoginClick) {
                        isUserLoginClick = false;
                        SystemSettings.SetValueByKeyWithNoUserID("KEEP_USER_PWD", "");
                    }
                    // A successful result whose description equals the localized
                    // login_need_two_factor text needs a second factor. The credentials go into
                    // the static fields of SmsSecureActivityByWebInterface, and the verification
                    // screen starts in a new, cleared task. When Login is later started with
                    // from=2fa, onResume finishes the logon through rehandleProcess.
                    if (result.Description != null && result.Description.equalsIgnoreCase(LocalResource.getInstance().GetString("login_need_two_factor"))) {
                        SmsSecureActivityByWebInterface.fromTo = "login";
                        SmsSecureActivityByWebInterface.userName = username;
                        SmsSecureActivityByWebInterface.passWord = password;
                        Intent intent = ActivityBase.GetDestActiIntent("SmsScureActivityByWeb");
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    } else {
                        rehandleProcess(username, password);
                    }
                }
            }
        });
        thread.start();
        threadContainer.add(thread);
    }

    /**
     * Runs on a worker thread, either the one from TryLogon or the 2fa thread in onResume, and
     * does blocking work in this order: save credentials, fetch server settings, apply them with
     * RunnableGetSettings.run() on this same thread, create the camera folder, then post message
     * 0. changeUser is true when no login is saved, when the saved one differs case-sensitively,
     * or when shouldSetFirst is set; saved 'alice' and new 'Alice' gives true.
     */
    private void rehandleProcess(String username, String password) {
        SharedPreferences sharedPreferences = mSettings.getMSharedPrefs();
        String loginName = sharedPreferences.getString("ftp_login", "");

        boolean changeUser = loginName.equals("") || !loginName.equals(username);

        Boolean keepOldSettingWhichFromFile = sharedPreferences.getBoolean("shouldSetFirst", false);
        changeUser = changeUser || keepOldSettingWhichFromFile;
        Utils.logToServer("Monitor signup", "In login page, via traditional button, successfully!!");

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("ftp_login", username);
        editor.putString("ftp_password", password);
        editor.putString("ftp_cusid", ApplicationBase.getInstance().Customer.CustomerID + "");
        // commit writes synchronously, so the new ftp_login and ftp_password are stored before the
        // server settings are fetched and applied.
        editor.commit();

        ApplicationBase.getInstance().apiUtil.getCftpSetingsFromServer();
        new RunnableGetSettings(changeUser, Login.this, false).run();
        // The folder is named after ftp_dir, or the device model when ftp_dir is empty, and is
        // only created when NetworkManager reports an internet connection.
        String cameraftpName = mPrefs.getString("ftp_dir", "");
        if (cameraftpName.isEmpty()) {
            cameraftpName = Build.MODEL;
        }
        if (NetworkManager.GetInternetState()) {
            ApplicationBase.getInstance().apiUtil.NewEditFolder(cameraftpName, cameraftpName);
        }

        Message msg = new Message();
        msg.what = 0;
        msg.arg1 = 1;
        // arg1 = 1 and the 'user|password' pair tell handler case 0 to store the credentials.
        msg.obj = username + "|" + password;
        messageListener.sendMessage(msg);
    }


    /**
     * Always called from worker threads, so the progress bar is posted to the UI thread, and the
     * API call gets a thread of its own. A result with status '3' is answered with the
     * confirm-signup dialog (message 5) and ends the attempt. isContinue is true only for the
     * retry started by doAction.
     */
    private void TryLogonThirdPart(final APISSOSignIn.SupplyType supply, String idtoken, APISSOSignIn.ClientName clientName, final boolean isContinue) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String logontip = getString(LocalResource.getInstance().GetStringID("login_logon_tip"));
                ShowProgressBar(LocalResource.getInstance().GetString("logon_text"), LocalResource.getInstance().GetDrawableID("icon"), logontip);
            }
        });

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                Utils.logToServer("Monitor signup", "In login page, via " + supply.name() + ", token got.");
                FuncResult result = ApplicationBase.getInstance().apiUtil.signInWithThirdPart(supply, idtoken, clientName, isContinue);
                if (!result.Result && result.status != null && result.status.equalsIgnoreCase("3")) {
                    Message msg = new Message();
                    msg.what = 5;
                    msg.obj = result.Description;
                    messageListener.sendMessage(msg);
                    XLog.logINFOToFile("Sign in Third", result.Description);
                    return;
                }


                // retry every five seconds while the network is unreachable
                int i = 0;
                // Retries while the call fails with no description, or with one starting with the
                // connection-failure text. i runs from 0 through 100, so there are at most 101
                // further calls, each after a 5-second wait, about 8.4 minutes in all. The toast
                // shows i+1 out of 100, using the first-logon text when lastlogontime is 0 or less
                // and otherwise the last online logon time.
                while (!result.Result && (result.Description == null || result.Description.startsWith("Failed to connect to the Internet,")) && i <= 100) {
                    try {
                        long lastOnlineLogOnTime = mSettings.getMSharedPrefs().getLong("lastlogontime", 0L);
                        String tip;
                        if (lastOnlineLogOnTime <= 0) {
                            tip = String.format(LocalResource.getInstance().GetString("network_error_relogon_first"), LocalResource.getInstance().GetString("five_seconds"), "(" + (i + 1) + "/100)");
                            Toast(tip, 0);
                        } else {
                            Date date = new Date(lastOnlineLogOnTime);
                            SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.getDefault());

                            String dateString = dateFormat.format(date);

                            tip = String.format(LocalResource.getInstance().GetString("network_error_relogon"), dateString, LocalResource.getInstance().GetString("five_seconds"), "(" + (i + 1) + "/100)");
                            Toast(tip, 0);
                        }
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Each retry also checks for status '3', so the confirm dialog can appear
                    // after the network recovers.
                    result = ApplicationBase.getInstance().apiUtil.signInWithThirdPart(supply, idtoken, clientName, isContinue);
                    if (!result.Result && result.status != null && result.status.equalsIgnoreCase("3")) {
                        Message msg = new Message();
                        msg.what = 5;
                        msg.obj = result.Description;
                        messageListener.sendMessage(msg);
                        XLog.logINFOToFile("Sign in Third", result.Description);
                        return;
                    }
                    i++;
                }


                // Still failing after the retries, or failing for a reason other than the network:
                // message 4 shows the description in a titled dialog.
                if (!result.Result) {
                    Message msg = new Message();
                    msg.what = 4;
                    msg.obj = result.Description;
                    messageListener.sendMessage(msg);
                    XLog.logINFOToFile("Sign in Third", result.Description);

                } else {


                    Utils.logToServer("Monitor signup", "In Login page, via " + supply.name() + ", all successfully!!");
                    XLog.logINFOToFile("Sign in Third", "---OK---");
                    SharedPreferences sharedPreferences = mSettings.getMSharedPrefs();
                    String loginName = sharedPreferences.getString("ftp_login", "");
                    // Follows the same saving steps as rehandleProcess, but the name and password
                    // come from ApplicationBase's Customer rather than the boxes, because a token
                    // sign-in has no typed credentials.
                    boolean changeUser = loginName.equals("") || !loginName.equals(ApplicationBase.getInstance().Customer.Username);
                    Boolean keepOldSettingWhichFromFile = sharedPreferences.getBoolean("shouldSetFirst", false);
                    changeUser = changeUser || keepOldSettingWhichFromFile;
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString("ftp_login", ApplicationBase.getInstance().Customer.Username);
                    editor.putString("ftp_password", ApplicationBase.getInstance().Customer.Password);
                    editor.putString("ftp_cusid", ApplicationBase.getInstance().Customer.CustomerID + "");
                    editor.commit();
                    ApplicationBase.getInstance().apiUtil.getCftpSetingsFromServer();
                    new RunnableGetSettings(changeUser, Login.this, false).run();
                    String cameraftpName = mPrefs.getString("ftp_dir", "");
                    if (cameraftpName.isEmpty()) {
                        cameraftpName = Build.MODEL;
                    }
                    if (NetworkManager.GetInternetState()) {
                        ApplicationBase.getInstance().apiUtil.NewEditFolder(cameraftpName, cameraftpName);
                    }
                    Message msg = new Message();
                    msg.what = 6;
                    msg.arg1 = 1;
                    // Set before message 6 opens Splash; it is true only for the confirmed retry.
                    Signup.shouldShowConfirmCreate = isContinue;
                    msg.obj = ApplicationBase.getInstance().Customer.Username + "|" + ApplicationBase.getInstance().Customer.Password;
                    messageListener.sendMessage(msg);


                }

            }
        });

        thread.start();
        threadContainer.add(thread);
    }

    @Override
    public void doAction(MenuActionTypes type, int index) {
        // Only confirmCreate is handled. It repeats the third-party sign-in with isContinue true,
        // reusing authSource and the token saved in idTokenStr; any other action type is ignored.
        if (MenuActionTypes.confirmCreate == type) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ShowProgressBar(LocalResource.getInstance().GetString("login_logon_tip2"));
                }
            });

            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    TryLogonThirdPart(authSource, idTokenStr, APISSOSignIn.ClientName.msc, true);
                }
            });
            thread.start();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Utils.log("Login", "---------In Login ----------r");
        LogUtil.log(" Login extends LoginBase---- onResume()");

        // KEEP_INFO, KEEP_USER and KEEP_USER_PWD are read under id 0L. KEEP_USER_PWD holds the
        // 'user|password' pair written by handler case 0.
        SystemSettings systemSettings = new SystemSettings(this);
        String storedinfo = systemSettings.GetValue("KEEP_INFO", 0L);
        String username = systemSettings.GetValue("KEEP_USER", 0L);

        editboxUsername.setText(username);
        userName = username;
        String password = systemSettings.GetValue("KEEP_USER_PWD", 0L);
        systemSettings.Close();
        String pwdTmp = "";

        // When the no-user-id KEEP_USER_PWD setting is non-empty, no branch below writes a
        // password into the box.
        boolean hasGeneratedPwd = !TextUtils.isEmpty(SystemSettings.GetValueByKeyWithNoUserID("KEEP_USER_PWD") );

        if (!username.equalsIgnoreCase("")) {

            // Auto-logon needs the pair's first part to equal KEEP_USER, ignoring case, and the
            // split to give exactly two parts. For example, KEEP_USER 'bob' with 'Bob|pw1' fills
            // the boxes and calls TryLogon('Bob','pw1'). A matching name with another part count
            // only ticks Remember.
            String[] infoPai = password.split("\\|");

            if (infoPai[0].equalsIgnoreCase(username)) {
                checkboxRemember.setChecked(true);

                if (infoPai.length == 2) {

                    if (!hasGeneratedPwd) {
                        editboxPassword.setText(wrappedPassword);
                    }
                    pwdTmp = infoPai[1];
                    encryptedPassword = pwdTmp;
                    editboxUsername.setText(infoPai[0]);

                    if (!hasGeneratedPwd) {
                        editboxPassword.setText(infoPai[1]);
                    }

                    TryLogon(infoPai[0], infoPai[1]);

                }
            }
        }

        // On the first resume with Remember ticked and no KEEP_INFO yet, KEEP_INFO is written as
        // '1'.
        if (storedinfo.equalsIgnoreCase("") && checkboxRemember.isChecked()) {
            systemSettings = new SystemSettings(this);
            systemSettings.UpdateKey("KEEP_INFO", "1");
            systemSettings.Close();
        }

        // With no extras, or with a from extra other than 'R', the static text refills the boxes:
        // the name when non-empty, and the password only when KEEP_INFO is '1', passWord is
        // non-empty and hasGeneratedPwd is false. With extras whose from is missing or 'R', the
        // name is always set, even to empty, and the password is set when KEEP_INFO is '1'.
        if(getIntent()!=null
                && (getIntent().getExtras()==null || (getIntent().getExtras()!=null && getIntent().getExtras().getString("from")!=null && !getIntent().getExtras().getString("from").equalsIgnoreCase("R")))){
            if (!userName.equalsIgnoreCase("")) {
                editboxUsername.setText(userName);
            }
            SystemSettings systemSettings2 = new SystemSettings(this);
            String storedinfo2 = systemSettings2.GetValue("KEEP_INFO", 0L);
            systemSettings2.Close();

            if (storedinfo2.equalsIgnoreCase("1")&& !passWord.equalsIgnoreCase("")  && !hasGeneratedPwd) {
                editboxPassword.setText(passWord);
            }
        }else{
            editboxUsername.setText(userName);


            SystemSettings systemSettings2 = new SystemSettings(this);
            String storedinfo2 = systemSettings2.GetValue("KEEP_INFO", 0L);
            systemSettings2.Close();

            if (storedinfo2.equalsIgnoreCase("1") && !hasGeneratedPwd) {
                editboxPassword.setText(passWord);
            }
        }

        // When no FTP login is saved (IsLogon false) but the core activity is flagged as running,
        // either in memory or in preferences, Splash is started with toRestart.
        boolean coreIsRunning = CoreParams.coreActivityIsRunning
                                || mSettings.getMSharedPrefs().getBoolean("coreActivityIsRunning", false);
        if (!IsLogon()
                && coreIsRunning
        ) {
            Intent splashIntent = new Intent(this, Splash.class);
            splashIntent.putExtra("toRestart", true);
            startActivity(splashIntent);
        }

        if (getIntent() != null) {
            String fromTo = getIntent().getStringExtra("from");
            // Login started with from=2fa finishes the pending two-factor logon on a worker
            // thread, using the credentials TryLogon left on SmsSecureActivityByWebInterface. The
            // extra is blanked before the thread starts, so a later resume with the same intent
            // does not run it again.
            if (fromTo!=null && fromTo.equalsIgnoreCase("2fa")) {

                String logontip = getString(LocalResource.getInstance().GetStringID("login_logon_tip"));
                ShowProgressBar("Logon", LocalResource.getInstance().GetDrawableID("icon"), logontip);

                Thread thread = new Thread(new Runnable(){
                    @Override
                    public void run() {
                        Login.this.rehandleProcess(SmsSecureActivityByWebInterface.userName,SmsSecureActivityByWebInterface.passWord );
                    }
                });
                getIntent().putExtra("from","");
                thread.start();
            }
        }

    }

    @Override
    protected boolean IsLogon() {
        // True only when both the saved FTP login and the saved FTP password are non-empty.
        return !mSettings.mFTPLogin.isEmpty() && !mSettings.mFTPPassword.isEmpty();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving here covers every way the screen can be covered or left, including paths that
        // skip the click handlers.
        userName = editboxUsername.getText().toString().trim();
        passWord = editboxPassword.getText().toString().trim();
    }

    public void playTutorial(View v) {
        startActivity(new Intent().setClass(this, WatchTutorialByWebView.class));
    }


    /**
     * Builds an error dialog from the signinthirderror layout, showing message between two fixed
     * texts. A message mentioning 'temporarily blocked' or 'many canceled' selects the alternate
     * second text. OK only closes the dialog; the sign-up button clears the static userName and
     * passWord before opening Signup with from=L.
     */
    private void showSignInViaThirdTips(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        boolean requestBlocked = false;
        if (!TextUtils.isEmpty(message)
                && (message.contains("temporarily blocked") || message.contains("many canceled"))) {
            builder.setNeutralButton(LocalResource.getInstance().GetString("Go_to_Settings"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(Uri.parse("package:com.google.android.gms"));
                    startActivity(intent);
                }
            });
            requestBlocked = true;
        }

        View view = LayoutInflater.from(Login.this).inflate(R.layout.signinthirderror,null);
        builder.setView(view);
        ((TextView)view.findViewById(R.id.content1)).setText(R.string.signIn_third_issue_content1);
        ((TextView)view.findViewById(R.id.contentMSG)).setText(message);
        if (requestBlocked) {
            ((TextView)view.findViewById(R.id.content2)).setText( R.string.signIn_third_issue_content2_1 );
        } else {
            ((TextView)view.findViewById(R.id.content2)).setText( R.string.signIn_third_issue_content2 );
        }



        builder.setPositiveButton(LocalResource.getInstance().GetString("button_ok"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setNeutralButton(LocalResource.getInstance().GetString("signIn_third_signup_confirm_btn"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                userName = "";
                passWord = "";

                Intent mIntent = Utils.GetDestActivityIntent("Signup");
                mIntent.putExtra("from","L");
                startActivity(mIntent);
            }
        });


        // 创建 AlertDialog
        AlertDialog alertDialog = builder.create();
        // keep the button texts in their own case
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setAllCaps(false);
                alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setAllCaps(false);
                try {
                    alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setAllCaps(false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        alertDialog.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Returning from the add-account flow: a non-expired account means one is now available,
        // so the Google row is clicked again to restart credential sign-in. An ApiException is
        // only printed, and nothing else in this method runs for this request code.
        if (requestCode == signInGoogle_continue) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);

            try {
                GoogleSignInAccount account = task.getResult(ApiException.class);
                if (account != null && !account.isExpired()) {
                    //click google again
                    LinearLayout googleLayout = (LinearLayout) findViewById(LocalResource.getInstance().GetIDID("login_google_outer"));
                    googleLayout.performClick();
                }
            } catch (ApiException e) {
                e.printStackTrace();
            }

            return;
        }
        // Only RESULT_OK with a non-null idToken extra starts the logon. The email extra becomes
        // the confirmation text used if the confirm-signup dialog appears.
        if (requestCode == signInApple_continue) {
            if (resultCode == RESULT_OK) {
                String idToken = data.getStringExtra("idToken");
                String confirmUserInfo = data.getStringExtra("email");
                if (idToken != null) {
                    trySignInWithResponseInfo(LocalResource.getInstance().GetString("login_logon_tip2"), idToken, confirmUserInfo);
                }
            } else {
                return;
            }
        }
    }

    /**
     * Saves the e-mail and the token in statics, so handler case 5 and doAction can use them after
     * this call returns. It then posts msg to the progress bar and runs TryLogonThirdPart with
     * isContinue false on a new thread, which in turn starts its own thread for the network call.
     */
    private void trySignInWithResponseInfo(String msg, String idToken, String confirmEmail) {
        Login.confirmEmail = confirmEmail;
        idTokenStr = idToken;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ShowProgressBar(msg);
            }
        });

        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                TryLogonThirdPart(authSource, idToken, APISSOSignIn.ClientName.msc, false);


            }
        });

        thread.start();
    }

    /**
     * Static, so these values outlive the activity instance; each new third-party attempt
     * overwrites them through trySignInWithResponseInfo.
     */
    private static String confirmEmail = "";
    private static String idTokenStr = "";
}
