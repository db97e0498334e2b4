/*
 * Runs the account sign-up screen, where a user registers with an email address and password or
 * signs in through Google or Apple. The register button checks the fields and starts a worker
 * thread that builds a device ID query, calls the sign-up API and stores the credentials. Every
 * worker thread posts a numbered Message to the MessageListener Handler, which shows the result
 * dialogs or moves on to the Splash screen. Static fields keep the typed values across instances
 * of the screen: onPause saves them and onResume puts them back. For third-party sign-in, the
 * token is stored and passed to TryLogonThirdPart; a status "3" reply leads to a confirmation
 * fragment whose confirmCreate action calls doAction, which retries with confirmUserOld set to
 * true.
 */
package dhq.cloudcamera;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

import dhq.Iface.DialogFragmentDataCallbackWithActions;
import dhq.common.api.APISSOSignIn;
import dhq.common.data.FuncResult;
import dhq.common.data.SystemSettings;
import dhq.common.ui.EyeEditText;
import dhq.common.util.ApplicationBase;
import dhq.common.util.LanguageUtils;
import dhq.common.util.LocalResource;
import dhq.common.util.NetworkManager;
import dhq.common.util.StringUtil;
import dhq.common.util.sso.CredentialManagerCenter;
import dhq.common.util.xlog.XLog;
import dhq.data.MenuActionTypes;
import dhq.dialogfragment.ConfirmThirdSignupDialogFragment;
import dhq.dialogfragment.SelectSetLocaleDialog;
import dhq.service.RunnableGetSettings;
import dhq.ui.MobileActivityBase;
import dhq.util.PhotoSettings;
import dhq.util.Utils;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Implements DialogFragmentDataCallbackWithActions so that doAction can take the confirmCreate
 * action and resume a pending third-party sign-up.
 */
public class Signup extends MobileActivityBase implements DialogFragmentDataCallbackWithActions {
    // UI references.
    private MessageListener messageListener = null;
    private TextView logTip = null;
    EditText etUsername = null;
    EditText etEmailAddress = null;
    EyeEditText etPassword = null;
    EditText etPassword_Confirm = null;
    /**
     * These are static, so they outlive any single instance of the screen. Each navigation handler
     * writes them before leaving, and onResume copies them back into the fields.
     */
    static String userName = "", eAddress = "", password = "", password_Confirm = "";
    /**
     * Spliced into the device ID before hashing in the register thread. The device then sends only
     * the hash.
     */
    static String SecretKey = "SECRET_KEY_PLACEHOLDER";
    PhotoSettings mSettings;
    /**
     * Set to true after a traditional sign-up succeeds, and set to confirmUserOld after a
     * third-party sign-in succeeds. It is public static so that other screens can read it.
     */
    public static boolean shouldShowConfirmCreate;
    protected SharedPreferences mPrefs;
    /**
     * True while the password is masked. Each tap on the eye icon flips it and swaps the icon and
     * the transformation method.
     */
    private boolean isHidden = true;//passwordEditText当前是否显示密码，点击之后变化
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.log("Signup", "---------In Signup ----------0");
        mSettings = new PhotoSettings(this);
        setContentView(LocalResource.getInstance().GetLayoutID("signup"));
        if(getSupportActionBar()!=null)
            getSupportActionBar().hide();
        Utils.setStatusBarColor(this);

        setTitle(getResources().getString(LocalResource.getInstance().GetStringID("signup_title")));

        final Button btnLogin = findViewById(LocalResource.getInstance().GetIDID("signup_register")); //btn_register
        Button btnGoBack = findViewById(LocalResource.getInstance().GetIDID("signup_btnGoBack"));

        final CheckBox mCheckBox = findViewById(LocalResource.getInstance().GetIDID("agreeBox"));

        etUsername = findViewById(LocalResource.getInstance().GetIDID("signup_username"));
        etEmailAddress = findViewById(LocalResource.getInstance().GetIDID("signup_emailaddress"));
        etPassword = findViewById( LocalResource.getInstance().GetIDID("signup_password"));
        etPassword_Confirm =  findViewById(LocalResource.getInstance().GetIDID("signup_password_confirm"));
        Button btnLoginLocal = findViewById(LocalResource.getInstance().GetIDID("login_localfiles"));
        logTip = findViewById(LocalResource.getInstance().GetIDID("login_tips"));

        // Created before any worker thread starts, because every background path reports back by
        // sending a Message to this Handler.
        messageListener = new MessageListener(this);

        etPassword.setDrawableClick(new EyeEditText.IMyRightDrawableClick() {
            @Override
            public void rightDrawableClick() {
                if(isHidden){
                    //设置EditText文本为可见的
                    etPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    etPassword.setRightDrawable(getResources().getDrawable(R.drawable.biyan));
                }else{
                    //设置EditText文本为隐藏的
                    etPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    etPassword.setRightDrawable(getResources().getDrawable(R.drawable.zhengyan));
                }
                isHidden = !isHidden;

                //刷新
                etPassword.postInvalidate();
                // Changing the transformation method can move the cursor, so the selection is put
                // back at the end of the text.
                CharSequence text = etPassword.getText();
                if(text instanceof Spannable){
                    Spannable spanText = (Spannable)text;
                    Selection.setSelection(spanText, text.length());
                }
            }
        });

        // Set up the buttons click listener
        btnLoginLocal.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Every handler that leaves the screen first saves the typed values into the
                // static fields, so onResume can restore them later. The username is taken from
                // the email field here, as it is elsewhere.
                userName = etEmailAddress.getText().toString().trim();
                eAddress = etEmailAddress.getText().toString().trim();
                password = etPassword.getText().toString().trim();
                password_Confirm = etPassword_Confirm.getText().toString().trim();

                Intent intent = Utils.GetDestActivityIntent("Intro");
                startActivity(intent);
            }
        });

        btnLogin.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("ApplySharedPref")
            public void onClick(View v) {
                // Register flow: it reads the fields, validates them in a fixed order and stops at
                // the first failure with a message in logTip. Only then does it start the network
                // thread.
                userName = etEmailAddress.getText().toString().trim();
                eAddress = etEmailAddress.getText().toString().trim();
                password = etPassword.getText().toString().trim();
                password_Confirm = etPassword_Confirm.getText().toString().trim();
                Utils.logToServer("Monitor signup", "In signup page, begin via traditional register button! :: name = " + userName);
                logTip.setText("");
                // Final copies of the fields, captured by the worker thread below. The static
                // fields can be overwritten at any time.
                final String username = etEmailAddress.getText().toString().trim();
                final String emailaddress = etEmailAddress.getText().toString().trim();
                final String password = etPassword.getText().toString().trim();
                String confirmpassword = etPassword_Confirm.getText().toString().trim();

                // Cleared after the log call. The static is then empty, so onResume leaves
                // etUsername blank unless another handler sets it again first.
                userName = "";
                // Check for a valid email address and password.
                if (emailaddress.equalsIgnoreCase("")) {
                    logTip.setText(getString(LocalResource.getInstance().GetStringID("signup_req_email")));
                    return;
                }
                // checkEmail writes its own error text into logTip, so this branch only returns.
                if(!checkEmail(emailaddress))
                    return;

                if (password.equalsIgnoreCase("") || confirmpassword.equalsIgnoreCase("")) {
                    logTip.setText(getString(LocalResource.getInstance().GetStringID("signup_req_password")));
                    return;
                }

                if(!password.equalsIgnoreCase(confirmpassword)){
                    logTip.setText(getString(LocalResource.getInstance().GetStringID("signup_req_confirmpass")));
                    return;
                }
                if(!mCheckBox.isChecked()){
                    logTip.setText(getString(LocalResource.getInstance().GetStringID("needAgree")));
                    return;
                }
                // The progress bar stays up until the worker thread calls DestroyProgressBar,
                // whether the sign-up succeeds or fails.
                ShowProgressBar(LocalResource.getInstance().GetString("login_SignupFree"), 0, LocalResource.getInstance().GetString("signing_up_for") + " " + username);
                new Thread(new Runnable() {
                    public void run() {

                        // The device ID is read on the worker thread. If it is empty, no device
                        // query is sent and parter stays "".
                        String android_id = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);

                        String parter = "";
                        if (!android_id.isEmpty()) {
                            Date now = Calendar.getInstance().getTime();
                            // Date.getMonth is zero-based, so month runs from 1 to 12 and sets
                            // where the key is inserted.
                            int month = now.getMonth() + 1;

                            String src = android_id;

                            // For example, in March month is 3, so "abcdef" becomes "abc" +
                            // SecretKey + "def". An ID no longer than month is hashed unchanged.
                            if (src.length() > month) {
                                src = src.substring(0, month) + SecretKey + src.substring(month);
                            }

                            String securityKey = StringUtil.EncrptyBySHA(src);

                            try {
                                // Both values are URL-encoded into a query string. If encoding
                                // fails, parter stays empty and sign-up goes ahead without it.
                                parter = "DeviceID=" + URLEncoder.encode(android_id, "utf-8") + "&SecurityKey=" + URLEncoder.encode(securityKey, "utf-8");
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        }
                        // The username argument is always empty, so the account is identified by
                        // the email address.
                        FuncResult funcResult = apiUtil.Signup("", emailaddress, password, parter);

                        Message msg = new Message();
                        Bundle data = new Bundle();
                        data.putString("username", username);
                        data.putString("password", password);

                        data.putString("descr", funcResult.Description);
                        // On success the credentials are saved under the KEEP_* keys and in the
                        // photo prefs before the Handler moves to Splash, so the next screens can
                        // log in with them.
                        if (funcResult.Result) {
                            Utils.logToServer("Monitor signup", "In signup page, via register button, successfully!!");

                            data.putInt("needconfirm", 0);
                            SystemSettings.SetValueByKeyWithNoUserID("KEEP_USER", username);
                            SystemSettings.SetValueByKeyWithNoUserID("KEEP_USER_PWD", username + "|" + password);
                            SystemSettings.SetValueByKeyWithNoUserID("KEEP_INFO", "1");

                            // new Editor object
                            SharedPreferences.Editor editor = mSettings.getMSharedPrefs().edit();
                            editor.putString("ftp_login", username);
                            editor.putString("ftp_password", password);
                            // commit writes synchronously, so the prefs are on disk before message
                            // 0 is sent.
                            editor.commit();

                            msg.what = 0;
                        } else {
                            // Failure: message 2 makes the Handler show the server's Description,
                            // which it reads from the "descr" bundle entry.
                            msg.what = 2;
                            msg.obj = funcResult.Description;
                        }

                        msg.setData(data);

                        // The message goes out before the progress bar is removed. The Handler
                        // then switches screens or shows the error dialog.
                        messageListener.sendMessage(msg);
                        DestroyProgressBar();
                    }

                }).start();

            }
        });

        btnGoBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // remember the entered fields
                userName = etEmailAddress.getText().toString().trim();
                eAddress = etEmailAddress.getText().toString().trim();
                password = etPassword.getText().toString().trim();
                password_Confirm = etPassword_Confirm.getText().toString().trim();

                // Opens Login tagged with from=R and finishes this screen. The
                // already-have-account link opens the same screen but keeps this one on the stack.
                Intent intent = Utils.GetDestActivityIntent("Login");
                intent.putExtra("from", "R"); //from register
                startActivity(intent);
                finish();
            }
        });
        // The email is checked each time the field loses focus, so an invalid address shows its
        // message before the user presses register.
        etEmailAddress.setOnFocusChangeListener(new View.OnFocusChangeListener(){
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // validate when focus is lost
                if(!hasFocus){
                    String email = etEmailAddress.getText().toString().trim();
                    checkEmail(email);
                }
            }
        });
        // About us
        Button btnAbout = findViewById(LocalResource.getInstance().GetIDID("login_aboutus"));
        btnAbout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = Utils.GetDestActivityIntent("About");
                startActivity(intent);
            }
        });

        TextView aboutTxv = findViewById(LocalResource.getInstance().GetIDID("btnaboutTxv"));
        aboutTxv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = Utils.GetDestActivityIntent("About");
                startActivity(intent);
            }
        });

        // go to tutorial page
        View v = findViewById(LocalResource.getInstance().GetIDID("login_watchTutorial"));
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent().setClass(Signup.this, WatchTutorialByWebView.class));

            }
        });

        //login_aboutCftp
        View v2 = findViewById(LocalResource.getInstance().GetIDID("login_aboutCftp"));
        v2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = MobileActivityBase.GetDestActiIntent("About");
                startActivity(intent);
            }
        });
        // go to public cams page
        v2 = findViewById(LocalResource.getInstance().GetIDID("login_publiccams"));
        v2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v1) {
                Intent intent = MobileActivityBase.GetDestActiIntent("Intro");
                startActivity(intent);
            }
        });
        // go to home page
        v2 = findViewById(LocalResource.getInstance().GetIDID("aboutus_copyright"));
        v2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v1) {
                // Opens the home page in a browser, with the app's current locale tag as the lang
                // parameter.
                String tempUrl="https://www.vendor-site.example?lang="+ LanguageUtils.getAppNowLocaleURLTag(Signup.this);
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(tempUrl));
                startActivity(intent);
            }
        });

        v2 = findViewById(LocalResource.getInstance().GetIDID("goAgreement"));
        v2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v1) {
                // The terms URL is the application's base URL plus the API_terms string, with the
                // locale tag added.
                String url = ApplicationBase.getInstance().GetUrlBase() + getString(LocalResource.getInstance().GetStringID("API_terms"));

                final String tempUrl=url+"?lang="+ LanguageUtils.getAppNowLocaleURLTag(Signup.this);
                Uri uri = Uri.parse(tempUrl);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                // FLAG_ACTIVITY_NEW_TASK opens the browser in its own task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });



        // new signin
        LinearLayout lineLoginGoogle = (LinearLayout)findViewById(LocalResource.getInstance().GetIDID("login_google_outer"));
        lineLoginGoogle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utils.logToServer("Monitor signup", "In signup page, begin via Google!");

                // authSource is set before the flow starts, because TryLogonThirdPart and Handler
                // case 4 read it later to name the provider.
                authSource = APISSOSignIn.SupplyType.Google;

                CredentialManagerCenter mCenter = new CredentialManagerCenter(Signup.this);

                // A spinner at the bottom that cannot be cancelled. It goes away only when
                // hideProgressMessage runs.
                final ProgressDialog progressDialog = new ProgressDialog(Signup.this,
                        R.style.TransparentProgressDialog);
                progressDialog.setMessage("");
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);
                Window window = progressDialog.getWindow();
                if (window != null) {
                    // location at bottom
                    WindowManager.LayoutParams layoutParams = window.getAttributes();
                    layoutParams.gravity = Gravity.BOTTOM;
                    window.setAttributes(layoutParams);
                }
                progressDialog.show();

                mCenter.setSignInCallBack(new CredentialManagerCenter.SignInCallBack() {
                    @Override
                    public void trySignIn(final String message, final String tokenId, final String userInfo) {
                        trySignInWithResponseInfo(message, tokenId, userInfo);
                    }
                    @Override
                    public void hideProgressMessage() {
                        // Dismissing dialogs must happen on the UI thread, so the work is posted
                        // there. The try block keeps a failed dismiss from crashing.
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
                    public void showAlert(String msg, boolean accountToBeSetup, boolean cancelExit, boolean accountDisabled) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Utils.logToServer("Monitor signup", "In signup page, via Google! Meet error :: " + msg);
                                // The user is sent into Google sign-up only when there is an
                                // account to set up, Play services are available and no Google
                                // account is signed in.
                                if(accountToBeSetup
                                        && dhq.common.util.Utils.isGooglePlayServicesAvailable(Signup.this)
                                        && !dhq.common.util.Utils.isGoogleAccountLoggedIn(accountToBeSetup,Signup.this)
                                ){
                                    // The result returns to onActivityResult under
                                    // signInGoogle_continue. If an account comes back, the Google
                                    // row is clicked again to restart this flow.
                                    CredentialManagerCenter.startGoogleSignUp(Signup.this, Login.signInGoogle_continue);
                                    return;
                                }
                                // A cancelled attempt closes without any dialog.
                                if(cancelExit) {
                                    return;
                                }
                                // A disabled account gets a fixed message in place of the text
                                // returned by the flow.
                                showSignInViaThirdTips(LocalResource.getInstance().GetString("signIn_third_signup_confirm_title"), accountDisabled ? getString(R.string.userDisabledCredentialFeature):msg);

                            }
                        });
                    }
                });
                mCenter.signInViaGoogle(CredentialManagerCenter.ApiSet.CameraFTP, true);

            }
        });

        LinearLayout lineLoginApple = (LinearLayout)findViewById(LocalResource.getInstance().GetIDID("login_apple_outer"));
        // Counts the third-party rows shown: Google always, and Apple only on Android 7.0 and
        // above. The value is 2 or 1, so the container below is always visible.
        int visibleCount = 2;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { // Android 7.0 and above
            lineLoginApple.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Utils.logToServer("Monitor signup", "In signup page, begin via Apple!");

                    authSource = APISSOSignIn.SupplyType.Apple;
                    // AuthViaThirdOrg returns idToken and email extras. onActivityResult handles
                    // them under signInApple_continue.
                    Intent thirdLogin = ApplicationBase.GetDestActiIntent("AuthViaThirdOrg");
                    startActivityForResult(thirdLogin, Login.signInApple_continue);
                }
            });
        } else {
            visibleCount--;
            lineLoginApple.setVisibility(View.GONE);
        }

        View otherSignInView = findViewById(LocalResource.getInstance().GetIDID("login_other_signin"));
        otherSignInView.setVisibility(visibleCount > 0 ? View.VISIBLE : View.GONE);

        // Unlike the go-back button, this opens Login without finishing, so back returns here.
        findViewById(LocalResource.getInstance().GetIDID("login_alreadyAccount")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // remember the entered fields
                userName = etEmailAddress.getText().toString().trim();
                eAddress = etEmailAddress.getText().toString().trim();
                password = etPassword.getText().toString().trim();
                password_Confirm = etPassword_Confirm.getText().toString().trim();

                Intent intent = Utils.GetDestActivityIntent("Login");
                intent.putExtra("from", "R"); //from register
                startActivity(intent);
            }
        });

        // The same prefs object that mSettings gives. TryLogonThirdPart reads ftp_dir from it.
        mPrefs = mSettings.getMSharedPrefs();

        Utils.logToServer("Monitor signup", "Enter signup page!");


        LinearLayout llLocale_Outer = (LinearLayout)findViewById(LocalResource.getInstance().GetIDID("localeSetOuter"));
        localeTag = (TextView) findViewById(LocalResource.getInstance().GetIDID("localeTag"));

        localeNames = getResources().getStringArray(R.array.locale_keys);
        localeValues = getResources().getStringArray(R.array.locale_values);

        // Below Android 13, a system-language entry is put first in both arrays with an empty
        // value, so names and values stay matched by index. For example, keys [A,B] become
        // [sys,A,B] and values [a,b] become ["",a,b].
        if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.TIRAMISU){
            List<String> list = new ArrayList<>();
            list.add(getResources().getString(R.string.sys_language_text));
            list.addAll(Arrays.asList(localeNames));
            localeNames = list.toArray(new String[0]);

            List<String> list1 = new ArrayList<>();
            list1.add("");
            list1.addAll(Arrays.asList(localeValues));
            localeValues = list1.toArray(new String[0]);
        }

        // The row is shown and clickable only when LanguageUtils reports that language switching
        // is supported.
        if(LanguageUtils.supportLanguageUI() ) {
            llLocale_Outer.setVisibility(View.VISIBLE);
            llLocale_Outer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SelectSetLocaleDialog.showDialog(Signup.this, R.array.locale_keys, R.array.locale_values);
                }
            });
        }
        else{
            llLocale_Outer.setVisibility(View.GONE);
        }
    }

    /**
     * Does not call super and does not finish. It saves the fields and opens Login on top of this
     * screen.
     */
    public void onBackPressed(){
        userName = etEmailAddress.getText().toString().trim();
        eAddress = etEmailAddress.getText().toString().trim();
        password = etPassword.getText().toString().trim();
        password_Confirm = etPassword_Confirm.getText().toString().trim();

        Intent intent = Utils.GetDestActivityIntent("Login");
        startActivity(intent);
    }
    /**
     * Same as the already-have-account link: save the fields, then open Login with from=R, leaving
     * this screen on the stack.
     */
    public void toLogin(View v) {
        userName = etEmailAddress.getText().toString().trim();
        eAddress = etEmailAddress.getText().toString().trim();
        password = etPassword.getText().toString().trim();
        password_Confirm = etPassword_Confirm.getText().toString().trim();

        Intent intent = Utils.GetDestActivityIntent("Login");
        intent.putExtra("from", "R"); //from register
        startActivity(intent);
    }
    @Override
    //do not issue a login request to the server from onResume
    protected void onResume() {
        super.onResume();

        // Puts the values saved in the static fields back into the fields when the screen returns
        // or a new instance opens.
        etUsername.setText(userName);
        etEmailAddress.setText(eAddress);
        etPassword.setText(password);
        etPassword_Confirm.setText(password_Confirm);
    }

    @Override
    protected void onPause(){
        super.onPause();

        // userName is not saved here. Only the navigation handlers set it.
        eAddress = etEmailAddress.getText().toString().trim();
        password = etPassword.getText().toString().trim();
        password_Confirm = etPassword_Confirm.getText().toString().trim();
    }

    /**
     * Handler class for receiving messages from our registration thread
     *
     */
    private static class MessageListener extends Handler {
        /**
         * The Handler is static and keeps only a weak reference to the activity, so a pending
         * message does not hold the activity in memory.
         */
        WeakReference<Signup> outerClass;

        public MessageListener(Signup target) {
            outerClass = new WeakReference<>(target) ;
        }

        @Override
        public void handleMessage(Message msg) {
            final String title = LocalResource.getInstance().GetString("signup_result_button");

            final Bundle data = msg.getData();
            final Signup activity = outerClass.get();

            switch(msg.what) {
                // Traditional sign-up succeeded: record that the first-time setup is done, then
                // restart at Splash, which takes over from here.
                case 0:
                    // set status
                    shouldShowConfirmCreate = true;

                    // new Editor object
                    SharedPreferences settings = ApplicationBase.getInstance().getSharedPreferences("webcamsettings", Context.MODE_PRIVATE);

                    SharedPreferences.Editor editor = settings.edit();
                    editor.putBoolean("shouldSetFirst", false);
                    editor.commit();

                    // Finishing removes the sign-up screen, so back from the next screen does not
                    // return to it.
                    activity.startActivity(Utils.GetDestActivityIntent("Splash"));
                    activity.finish();
                    break;
                case 1:
                    new android.app.AlertDialog.Builder(activity)
                            .setMessage(LocalResource.getInstance().GetString("signup_result_needconfirm"))
                            .setPositiveButton(title,
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Intent intent = Utils.GetDestActivityIntent("Login");
                                            intent.putExtras(data); //Optional parameters
                                            activity.startActivity(intent);
                                            activity.finish();
                                        }
                                    }).show();
                    break;
                // Sign-up failed: the server description comes from the bundle, and the button
                // only closes the dialog so the user can edit the fields.
                case 2:
                    new android.app.AlertDialog.Builder(activity)
                            .setMessage(data.getString("descr"))
                            .setPositiveButton(title,
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                        }
                                    }).show();
                    break;
                // Third-party sign-in failed after the retries. The title names the provider from
                // authSource.
                case 4:
                    activity.DestroyProgressBar();
                    String msg1 = String.valueOf(msg.obj);
                    activity.showTips(LocalResource.getInstance().GetString("Login_with") + " " + authSource.name(), msg1);
                    break;
                // The server asked to confirm creating a new account. The fragment shows
                // confirmEmail, and its confirm action comes back through doAction.
                case 5:
                    activity.DestroyProgressBar();

                    ConfirmThirdSignupDialogFragment confirmThirdFrag = new ConfirmThirdSignupDialogFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("userInfo", confirmEmail);
                    confirmThirdFrag.setArguments(bundle);
                    try {
                        confirmThirdFrag.show(activity.getSupportFragmentManager(), "ConfirmThirdSignupDialogFragment");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                // Third-party sign-in succeeded. TryLogonThirdPart has already stored credentials
                // and settings, so only the first-setup flag is written before going to Splash.
                case 6:
                    SharedPreferences settings2 = ApplicationBase.getInstance().getSharedPreferences("webcamsettings", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editorSetting = settings2.edit();
                    editorSetting.putBoolean("shouldSetFirst", false);
                    editorSetting.commit();

                    activity.startActivity(Utils.GetDestActivityIntent("Splash"));
                    activity.finish();
                    break;
                default:
                    break;
            }
        }
    }
    /**
     * Written only by the login button of the third-party error dialog.
     */
    static String passWord = "";
    /**
     * Set by trySignInWithResponseInfo and kept so that Handler case 5 and doAction can use them
     * after the confirmation dialog.
     */
    private static String confirmEmail="";

    private static String idTokenStr = "";

    /**
     * Returns false and shows the invalid-email message when StringUtil.CheckEmail rejects the
     * address. Callers only need to stop.
     */
    private boolean checkEmail(String emailaddress){
        if (!StringUtil.CheckEmail(emailaddress)) {
            logTip.setText(getString(LocalResource.getInstance().GetStringID("signup_emailinvalid")));
            return false;
        }
        return true;
    }
    public void playTutorial(View view) {

        startActivity(new Intent().setClass(this, WatchTutorialByWebView.class));
    }

    /**
     * Builds the error dialog for a failed Google flow. A blocked or repeatedly cancelled sign-in
     * adds a button to the Play services settings and uses different help text.
     */
    private void showSignInViaThirdTips(String title, String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);

        boolean tooManyError = false;
        // Detected only by these two substrings in the message. Any other text gets the standard
        // dialog.
        if(!TextUtils.isEmpty(msg)&& (msg.contains("temporarily blocked") || msg.contains("many canceled") )){
            tooManyError = true;
        }
        if(tooManyError) {
            builder.setNeutralButton(LocalResource.getInstance().GetString("Go_to_Settings"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    // Opens the app details page of Google Play services, where the user can clear
                    // its state.
                    intent.setData(Uri.parse("package:com.google.android.gms"));
                    startActivity(intent);
                }
            });
        }
        View view = LayoutInflater.from(this).inflate(R.layout.signinthirderror, null);
        builder.setView(view);

        ((TextView)view.findViewById(R.id.content1)).setText(R.string.signIn_third_issue_content1);
        ((TextView)view.findViewById(R.id.contentMSG)).setText(msg);

        if(tooManyError) {
            ((TextView)view.findViewById(R.id.content2)).setText(R.string.signIn_third_issue_content2_1);
        } else {
            ((TextView)view.findViewById(R.id.content2)).setText(R.string.signIn_third_issue_content2);
        }

        builder.setPositiveButton(LocalResource.getInstance().GetString("button_ok"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        // Clears the static login fields and opens Login.
        builder.setNegativeButton(LocalResource.getInstance().GetString("login_logon"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //clear out the username and password fields
                userName = "";
                passWord = "";

                Intent intent = Utils.GetDestActivityIntent("Login");
                startActivity(intent);
            }
        });


        final AlertDialog alertDialog =  builder.create();

        // Buttons exist only once the dialog is shown, so their caps styling is set in onShow.
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setAllCaps(false);
                alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setAllCaps(false);
                // The neutral button is added only for the blocked case. Otherwise getButton gives
                // no button and the exception is caught.
                try{
                    alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setAllCaps(false);
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        });

        alertDialog.show();
    }
    /**
     * Runs the server sign-in for a provider token off the UI thread. It retries network failures,
     * reports the outcome to the Handler, and on success stores credentials, loads settings and
     * makes the upload folder. confirmUserOld is true only when called from doAction.
     */
    private void TryLogonThirdPart(final APISSOSignIn.SupplyType provider, final String idToken, final APISSOSignIn.ClientName clientName, final boolean confirmUserOld){

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String message = getString(LocalResource.getInstance().GetStringID("login_logon_tip"));
                ShowProgressBar(LocalResource.getInstance().GetString("logon_text"), LocalResource.getInstance().GetDrawableID("icon"), message);
            }
        });

        final Thread thread = new Thread(new Runnable() {
            public void run() {

                Utils.logToServer("Monitor signup", "In signup page, via " +  provider.name() + ", token got.");
                // Status "3" on a failed result means the server wants confirmation before
                // creating an account. It becomes message 5 and ends the thread without retrying.
                FuncResult result = ApplicationBase.getInstance().apiUtil.signInWithThirdPart(provider, idToken, clientName, confirmUserOld);

                if(!result.Result && result.status != null && result.status.equalsIgnoreCase("3") ){
                    Message msg = new Message();
                    msg.what = 5;
                    msg.obj = result.Description;
                    messageListener.sendMessage(msg);
                    XLog.logINFOToFile("Sign in Third", result.Description);

                    return;
                }
                int tryTime = 0;
                // Retries only when the failure has no description or is a connection failure,
                // waiting five seconds between attempts. It stops when sign-in succeeds, the
                // failure changes kind, or the counter passes 100.
                while(!result.Result && (result.Description == null || result.Description.startsWith("Failed to connect to the Internet,")) && tryTime <= 100){

                    // try again
                    try {
                        // The toast shows the last successful logon time if one is stored (greater
                        // than 0), otherwise the first-logon text. Both show the attempt counter.
                        long lastLogonTime = mSettings.getMSharedPrefs().getLong("lastlogontime", 0);
                        if(lastLogonTime <= 0){
                            String toastExp = String.format(LocalResource.getInstance().GetString("network_error_relogon_first"),
                                    LocalResource.getInstance().GetString("five_seconds"),
                                    "(" + (tryTime + 1) + "/100)");
                            Toast(toastExp, Toast.LENGTH_SHORT);
                        } else {
                            Date lastlogondate = new Date(lastLogonTime);
                            SimpleDateFormat dfReg= new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.getDefault());
                            String lastlogon = dfReg.format(lastlogondate);

                            String toastExp = String.format(LocalResource.getInstance().GetString("network_error_relogon"), lastlogon,
                                    LocalResource.getInstance().GetString("five_seconds"),
                                    "(" + (tryTime + 1) + "/100)");
                            Toast(toastExp, Toast.LENGTH_SHORT);
                        }

                        Thread.sleep(5 * 1000);

                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                    result = ApplicationBase.getInstance().apiUtil.signInWithThirdPart(provider, idToken, clientName, confirmUserOld);
                    // The status "3" check is repeated after each retry, because a later reply can
                    // also ask for confirmation.
                    if(!result.Result && result.status != null && result.status.equalsIgnoreCase("3") ){
                        Message msg = new Message();
                        msg.what = 5;
                        msg.obj = result.Description;
                        messageListener.sendMessage(msg);
                        XLog.logINFOToFile("Sign in Third", result.Description);

                        return;
                    }
                    tryTime++;
                }
                // Any failure still present after the loop becomes message 4, which shows the
                // description.
                if(!result.Result) {
                    Message msg = new Message();
                    msg.what = 4;
                    msg.obj = result.Description;
                    messageListener.sendMessage(msg);
                    XLog.logINFOToFile("Sign in Third", result.Description);
                    return;
                }

                Utils.logToServer("Monitor signup", "In signup page, via " + provider.name() + ", All successfully!!");
                XLog.logINFOToFile("Sign in Third", "---OK---");
                SharedPreferences sharedPrefs = mSettings.getMSharedPrefs();
                String ftp_login = sharedPrefs.getString("ftp_login", "");
                // Full setup runs when no account is stored, the stored account differs from the
                // one just signed in, or shouldSetFirst is set. The same account signing in again
                // skips it.
                boolean shouldSetFirst = sharedPrefs.getBoolean("shouldSetFirst", false);
                boolean isIntallFirst = false;
                if(ftp_login.isEmpty() || !ftp_login.equals(ApplicationBase.getInstance().Customer.Username)){
                    isIntallFirst = true;
                    //first installed the same account then not need detail settings
                }
                if(shouldSetFirst){
                    isIntallFirst = true;
                }

                // The new account's credentials are committed before settings are fetched, so
                // later steps read the current account.
                SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.putString("ftp_login", ApplicationBase.getInstance().Customer.Username);
                editor.putString("ftp_password", ApplicationBase.getInstance().Customer.Password);
                editor.putString("ftp_cusid", ApplicationBase.getInstance().Customer.CustomerID + "");
                editor.commit();

                ApplicationBase.getInstance().apiUtil.getCftpSetingsFromServer();
                // run is called directly, so settings load on this worker thread before the folder
                // is made and before message 6 is sent.
                new RunnableGetSettings(isIntallFirst, Signup.this, false).run();

                // The upload folder is named from ftp_dir, or from the device model when ftp_dir
                // is empty. It is created only when the Internet is reachable.
                String ftpdir = mPrefs.getString("ftp_dir", "");
                if(ftpdir.isEmpty()){
                    ftpdir = android.os.Build.MODEL;
                }

                if(NetworkManager.GetInternetState()) {
                    ApplicationBase.getInstance().apiUtil.NewEditFolder(ftpdir, ftpdir);
                }

                Message msg = new Message();
                msg.what = 6;
                msg.arg1 = 1;
                // A confirmed new account sets the flag true, and a normal sign-in sets it false,
                // before the Handler moves on.
                shouldShowConfirmCreate = confirmUserOld;
                msg.obj = ApplicationBase.getInstance().Customer.Username + "|"
                        + ApplicationBase.getInstance().Customer.Password;

                messageListener.sendMessage(msg);
            }});

        thread.start();
        // Added to threadContainer along with the progress bar, so this thread stays known to the
        // rest of the screen.
        threadContainer.add(thread);
    }
    /**
     * Only confirmCreate is handled. It repeats the sign-in with the saved provider and token,
     * this time with confirmUserOld true so the server creates the account.
     */
    @Override
    public void doAction(MenuActionTypes type, int openId) {
        if(MenuActionTypes.confirmCreate == type) {
            // continue
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ShowProgressBar(LocalResource.getInstance().GetString("login_logon_tip2"));
                }
            });

            Thread thread = new Thread(new Runnable() {
                public void run() {
                    TryLogonThirdPart(authSource, idTokenStr, APISSOSignIn.ClientName.msc, true);
                }});

            thread.start();
        }
    }


    /**
     * Handles the two third-party return paths. Google restarts the sign-in flow once an account
     * is available, and Apple passes its token straight to trySignInWithResponseInfo.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(requestCode == Login.signInGoogle_continue){
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                GoogleSignInAccount account = task
                        .getResult(ApiException.class);
                // Clicking the Google row again runs the whole credential flow, now with an
                // account signed in.
                if(account != null && !account.isExpired()){
                    LinearLayout lineLoginGoogle = (LinearLayout)findViewById(LocalResource.getInstance().GetIDID("login_google_outer"));
                    lineLoginGoogle.performClick();
                }

            } catch (ApiException e) {
                // The ApiException status code indicates the detailed failure reason.

                // Please refer to the GoogleSignInStatusCodes class reference for more information.
                e.printStackTrace();
            }
        }
        if(requestCode == Login.signInApple_continue){
            // Only a RESULT_OK return with a non-null idToken goes on. A cancelled or empty return
            // does nothing.
            if (resultCode == RESULT_OK){
                String idToken = data.getStringExtra("idToken");
                String userInfo = data.getStringExtra("email");

                if(idToken!=null){
                    trySignInWithResponseInfo(LocalResource.getInstance().GetString("login_logon_tip2"), idToken, userInfo);
                }
            }
        }
    }

    /**
     * Saves the user info and token in static fields first, so a later confirmation can reuse
     * them. Then it shows progress and calls TryLogonThirdPart with confirmUserOld false.
     */
    private void trySignInWithResponseInfo(final String message, final String tokenId, final String userInfo) {

        confirmEmail = userInfo;
        idTokenStr = tokenId;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ShowProgressBar(message);
            }
        });

        Thread thread = new Thread(new Runnable() {
            public void run() {
                TryLogonThirdPart(authSource, tokenId, APISSOSignIn.ClientName.msc, false);
            }});

        thread.start();
    }

}
