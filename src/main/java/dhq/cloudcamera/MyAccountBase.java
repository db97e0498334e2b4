/*
 * Account screen base activity: it shows who is signed in, what the balance and camera-license use
 * are, and what trial or plan tip applies, and it offers logoff, quit, account deletion, logs,
 * rating and about actions. onCreate wires the buttons and fills placeholder rows through
 * initAccount. It then either fetches the customer from the server through refreshAccount or, when
 * an email address is already cached, renders straight away by sending message 0 to
 * MessageHandler. refreshAccount runs GetCustomerInfo and RunnableGetSettings on a worker thread
 * and reports back with message 0 (render) or 1 (error text). The handler, running on the main
 * thread, fills the list, tip and footer and syncs the motion-record preference once per mode. The
 * flags isClickRefresh, resumeRefresh and setFromOnCreate carry intent between the click handlers,
 * onResume and the handler.
 */
package dhq.cloudcamera;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.bumptech.glide.Glide;

import dhq.Iface.DialogFragmentDataCallbackWithActions;
import dhq.common.data.AcctBalance_CFTP;
import dhq.common.data.FuncResult;
import dhq.common.ui.ActivityBase;
import dhq.common.ui.CustomDialog;
import dhq.common.util.ApplicationBase;
import dhq.common.util.LanguageUtils;
import dhq.common.util.LocalResource;
import dhq.common.util.PathUtil;
import dhq.common.util.StorageUtil;
import dhq.common.util.StringUtil;
import dhq.common.util.UIUtil;
import dhq.common.util.xlog.XLog;
import dhq.controls.Adapter_GroupViewItem;
import dhq.controls.MyListView;
import dhq.data.CoreParams;
import dhq.service.RunnableGetSettings;
import dhq.service.UploadFTPPhotoTask;
import dhq.service.UploadFTPVideoTask;
import dhq.ui.AppBase;
import dhq.ui.MobileActivityBase;
import dhq.util.PhotoSettings;
import dhq.util.Utils;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Concrete subclasses supply the screen; this base also acts as the listener for the capture-mode
 * switch and receives the dialog-fragment callbacks that re-fetch settings or the account.
 */
public abstract class MyAccountBase extends MobileActivityBase
        implements CompoundButton.OnCheckedChangeListener, DialogFragmentDataCallbackWithActions {
    /**
     * Holds the trial, limited or overdue tip; the handler checks it for null before touching the
     * tip text inside it.
     */
    LinearLayout freeTipLayout = null;
    /**
     * Set by the refresh button and the mode switch; message 0 reads it to force the detail panel
     * open and to hide the mode radio group and buy buttons for user type "0", then resets it.
     */
    boolean isClickRefresh = false;
    public static boolean is = true;
    /**
     * Set when rendering in message 0 throws; onResume then replays one refresh click and clears
     * it.
     */
    boolean resumeRefresh = false;
    private AlertDialog showVideoLibrarySupportDialog = null;
    /**
     * When true, the next onCheckedChanged saves the mode without calling refreshAccount;
     * onCheckedChanged clears it after every call.
     */
    private boolean setFromOnCreate = false;
    /**
     * Comes from the launching intent's "toBuyFromOtherTab" extra and may be null when the extra
     * is absent; message 0 resets it to "false".
     */
    private String otherToBuy = "false";
    public TextView btnForget;
    public TextView btnQuit;
    /**
     * getMiddle, getManage and getMore are handled only when getMiddle is non-null, so a subclass
     * that sets getMiddle must also set the other two.
     */
    protected TextView getMiddle;
    protected ImageView btnRefresh;
    protected TextView getManage;
    protected TextView planAndPrice;
    protected TextView getMore;
    /**
     * Reads and writes the app's stored preferences: model_select, the FTP login and password,
     * librarySupport and the motion-record keys.
     */
    protected PhotoSettings mSettings;
    private Context mContext;
    /**
     * The inflater and the inflated alert view are cached by popAlertTip, so every tip dialog
     * reuses one view instance.
     */
    LayoutInflater inflater = null;
    View view = null;
    private RelativeLayout profile_detail_no;
    private LinearLayout profile_detail;
    /**
     * Filled from getHeight in onCreate and not read anywhere else in this class.
     */
    private int detail_no_height = 0;
    private int detail_height = 0;


    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is added, which is why this comes ahead
        // of super.onCreate and setContentView.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);
        // Layouts, ids and strings are looked up by name through LocalResource rather than through
        // R constants.
        setContentView(LocalResource.getInstance().GetLayoutID("myaccount"));
        mContext = this;
        mSettings = new PhotoSettings(mContext);
        btnRefresh = findViewById(LocalResource.getInstance().GetIDID("neweditfile_refresh"));
        btnForget = findViewById(LocalResource.getInstance().GetIDID("neweditfile_forget"));
        btnQuit = findViewById(LocalResource.getInstance().GetIDID("neweditfile_quit"));
        freeTipLayout = findViewById(LocalResource.getInstance().GetIDID("account_freeTip_out"));
        // Marking the refresh as user-initiated makes message 0 expand the detail panel when the
        // fetched data arrives.
        btnRefresh.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                isClickRefresh = true;
                refreshAccount();
            }
        });

        btnForget.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                LogoffAppWithConformation();
            }
        });
        btnQuit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                QuitApp2();
            }
        });

        // A Handler built with no Looper argument binds to the current thread's Looper, so here it
        // delivers its messages on the main thread.
        MessageHandler mmsgHandler = new MessageHandler(this);
        // Shows "loading" rows straight away; it returns without changes when no customer or
        // balance is cached.
        initAccount();

        // With no session, login runs on a background thread, and the URL built below uses
        // whatever sessionID holds at that moment.
        if (TextUtils.isEmpty(ApplicationBase.getInstance().sessionID)) {
            new Thread(new Runnable() {
                public void run() {
                    ApplicationBase.getInstance().apiUtil.Login(AppBase.getInstance().Customer.Username, AppBase.getInstance().Customer.Password);
                }
            }).start();
        }
        // An auto-logon address is built from the base URL, the API_AutoLogon path, sesID and
        // lang, and the target page URL is URL-encoded into its gotoURL parameter.
        String accountImage = AppBase.getInstance().GetUrlBase() + LocalResource.getInstance().GetString("API_AutoLogon");
        accountImage += "?sesID=" + ApplicationBase.getInstance().sessionID;
        accountImage += "&lang=" + LanguageUtils.getAppNowLocaleURLTag(this);

        String managePlanURL = AppBase.getInstance().GetUrlBase() + getString(LocalResource.getInstance().GetStringID("API_managesub")) + "?sesID=" + ApplicationBase.getInstance().sessionID + "&lang=" + LanguageUtils.getAppNowLocaleURLTag(this);
        String forGoTo_managerPlan = accountImage + "&gotoURL=" + URLEncoder.encode(managePlanURL);
        Uri forURI_managerPlan = Uri.parse(forGoTo_managerPlan);

        // The forgot-me entry opens the Intro activity.
        TextView btnForgotMe = findViewById(LocalResource.getInstance().GetIDID("myaccount_forgotme"));
        btnForgotMe.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent2 = new Intent(mContext, Intro.class);
                startActivity(intent2);
            }
        });

        TextView about = findViewById(LocalResource.getInstance().GetIDID("login_aboutus"));
        about.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // The About activity class is resolved by name through Utils.
                Intent intent3 = Utils.GetDestActivityIntent("About");

                startActivity(intent3);
            }
        });

        TextView rate = findViewById(LocalResource.getInstance().GetIDID("rate"));
        rate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRatingUI(false);
            }
        });

        // The send-logs entry opens SendMSG with the application context.
        TextView btnSendLogs = findViewById(LocalResource.getInstance().GetIDID("myaccount_sendlogs"));
        btnSendLogs.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent().setClass(getApplicationContext(), SendMSG.class));
            }
        });

        // Account deletion opens the deletion page in an external viewer through the same
        // auto-logon wrapper.
        TextView myaccount_delete_account = findViewById(LocalResource.getInstance().GetIDID("myaccount_delete_account"));
        myaccount_delete_account.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The URL is rebuilt at click time, so it carries the sessionID current when the
                // user taps rather than the one from onCreate.
                String accountImage = AppBase.getInstance().GetUrlBase() + LocalResource.getInstance().GetString("API_AutoLogon");
                accountImage += "?sesID=" + ApplicationBase.getInstance().sessionID;
                accountImage += "&lang=" + LanguageUtils.getAppNowLocaleURLTag(MyAccountBase.this);

                String deleteAccountUrl = AppBase.getInstance().GetUrlBase() + getString(LocalResource.getInstance().GetStringID("API_account_delete")) + "?sesID=" + ApplicationBase.getInstance().sessionID + "&lang=" + LanguageUtils.getAppNowLocaleURLTag(MyAccountBase.this);
                String forGoTo_managerPlan = accountImage + "&gotoURL=" + URLEncoder.encode(deleteAccountUrl);
                Uri forURI_managerPlan = Uri.parse(forGoTo_managerPlan);

                Intent viewIntent = new Intent("android.intent.action.VIEW", forURI_managerPlan);
                // FLAG_ACTIVITY_NEW_TASK lets the external viewer open in its own task.
                viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(viewIntent);
            }
        });

        // A null EmailAddress means customer details are not loaded yet, so they are fetched.
        // Otherwise message 0 renders the cached data once onCreate has returned and the main
        // queue runs.
        if (AppBase.getInstance().Customer.EmailAddress == null) {
            refreshAccount();
        } else {
            mmsgHandler.sendEmptyMessage(0);
        }

        // The footer state depends on IsLogon, which only checks the stored FTP credentials.
        RefreshFooterButton(IsLogon(),"MyAccount");
        profile_detail_no = findViewById(R.id.profile_detail_no);
        detail_no_height = profile_detail_no.getHeight();
        profile_detail = findViewById(R.id.profile_detail);
        detail_height = profile_detail.getHeight();

        Intent toBuy = getIntent();
        // The extra may be missing, in which case otherToBuy becomes null; message 0 null-checks
        // it.
        otherToBuy = toBuy.getStringExtra("toBuyFromOtherTab");

        // Built once here and shown by onCheckedChanged when the video mode is chosen and
        // mSettings.librarySupport is false; tapping OK simply closes it.
        showVideoLibrarySupportDialog = new AlertDialog.Builder(this).setTitle(LocalResource.getInstance().GetString("RecordingTip"))
                .setMessage(R.string.library_not_support)
                .setPositiveButton(LocalResource.getInstance().GetString("button_ok"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .create();

        // Taps on the username and service-level rows are handled by
        // MyListViewOnItemClickListener.
        MyListView lv = findViewById(LocalResource.getInstance().GetIDID("myaccount_baseinfo"));
        lv.setOnItemClickListener(new MyListViewOnItemClickListener());
        // The expanded detail panel is shown first and the collapsed one hidden.
        profile_detail.setVisibility(View.VISIBLE);
        profile_detail_no.setVisibility(View.GONE);
    }

    protected void onResume() {
        super.onResume();
        // Replays a refresh after message 0 failed; going through performClick also sets
        // isClickRefresh.
        if (resumeRefresh) {
            btnRefresh.performClick();
            resumeRefresh = false;
        }
    }


    /**
     * Must be called on a thread that has a Looper, since the Handler is built here. A progress
     * bar is shown and the fetch runs on a worker thread. A failed GetCustomerInfo posts message 1
     * carrying res.Description. On success RunnableGetSettings runs to completion on the same
     * worker before message 0, so settings are loaded when rendering starts.
     */
    public void refreshAccount() {
        final MessageHandler mmsgHandler = new MessageHandler(this);
        String tempStr = LocalResource.getInstance().GetString("get_your_info");
        ShowProgressBar("", 0, tempStr);

        new Thread(new Runnable() {
            public void run() {
                FuncResult res = MyAccountBase.this.apiUtil.GetCustomerInfo();
                if (!res.Result) {
                    Message msg = new Message();
                    msg.what = 1;
                    msg.obj = res.Description;
                    mmsgHandler.sendMessage(msg);
                } else {
                    RunnableGetSettings rgs = new RunnableGetSettings(MyAccountBase.this);
                    rgs.run();
                    mmsgHandler.sendEmptyMessage(0);
                }
            }
        },LocalResource.getInstance().GetString("refresh_settings_account")).start();
    }


    /**
     * Checked stores model_select "0" and may warn that the library is unsupported. Unchecked
     * stores "1" and resets the photo upload and global uploading counters. Either way the account
     * is refreshed unless setFromOnCreate suppresses it.
     */
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        isClickRefresh = true;
        if (b) {
            mSettings.SavePreferSettings("model_select", "0");
            if (showVideoLibrarySupportDialog != null && mSettings.librarySupport == false) {
                showVideoLibrarySupportDialog.show();
            }
        } else {
            mSettings.SavePreferSettings("model_select", "1");
            // Switching to mode "1" starts the upload counts over from zero.
            UploadFTPPhotoTask.uploadedCount = 0;
            CoreParams.gUploadingCount = 0;
        }
        // A suppressed change also undoes the isClickRefresh set at the top, so the later render
        // does not act as if the user had tapped refresh.
        if (setFromOnCreate) {
            isClickRefresh = false;
        } else {
            refreshAccount();
        }
        setFromOnCreate = false;
    }

    /**
     * Shows four rows (username, balance, camera licenses, service level), each with the
     * "myaccount_loading" text, until message 0 replaces them with real values.
     */
    public void initAccount() {
        if (AppBase.getInstance().Customer == null || AppBase.getInstance().Customer.acctBalance == null) {
            return;
        }

        Resources res = getResources();

        List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
        String tempStr = res.getString(LocalResource.getInstance().GetStringID("myaccount_loading"));

        Map<String, Object> item = new HashMap<>();
        item.put("key", res.getString(LocalResource.getInstance().GetStringID("myaccount_text_username")));
        item.put("value", tempStr);
        items.add(item);
        item = new HashMap<>();

        item.put("key", res.getString(LocalResource.getInstance().GetStringID("myaccount_text_accountbalance")));
        item.put("value", tempStr);
        items.add(item);
        item = new HashMap<>();

        item.put("key", res.getString(LocalResource.getInstance().GetStringID("myaccount_text_usedcameralicenses")));
        item.put("value", tempStr);
        items.add(item);
        item = new HashMap<>();

        item.put("key", res.getString(LocalResource.getInstance().GetStringID("myaccount_text_servicelevel")));
        item.put("value", tempStr);
        items.add(item);
        // The balance must be an AcctBalance_CFTP; the cast throws for any other subtype.
        String userType = ((AcctBalance_CFTP) AppBase.getInstance().Customer.acctBalance).userTypeWithTrial;

        Adapter_GroupViewItem ga = new Adapter_GroupViewItem(this, LocalResource.getInstance().GetLayoutID("groupitem"), items, 230, userType);

        MyListView lv = findViewById(LocalResource.getInstance().GetIDID("myaccount_baseinfo"));
        lv.setAdapter(ga);

        // Fixes the list height from its rows so that every row is laid out at once.
        UIUtil.setListViewHeightBasedOnChildren(lv);
        DestroyProgressBar();

    }

    /**
     * Ignores a null view or URL. The Glide load is routed through runOnUiThread, which runs it at
     * once when already on the UI thread.
     */
    public void setImageViewOnUI(ImageView IV, String url) {
        if (IV == null || url == null) {
            return;
        }
        this.runOnUiThread(() -> Glide.with(this).load(url).into(IV));
    }

    /**
     * Shows an error tip in a custom dialog, but only while ApplicationBase.CanReLogon is true and
     * the activity is not finishing.
     */
    protected void popAlertTip(String tipString) {
        if (ApplicationBase.CanReLogon == false) {
            return;
        }

        if (inflater == null) {
            inflater = LayoutInflater.from(this);
        }

        if (view == null) {
            view = inflater.inflate(LocalResource.getInstance().GetLayoutID("alerttips"), null);
        }


        // The cached view is handed to each new CustomDialog instance.
        final CustomDialog customAd = new CustomDialog(this, view);

        if (!this.isFinishing()) {
            // If show() throws, the method returns before the window is sized or the text set.
            try {
                customAd.show();
            } catch (Exception e) {
                return;
            }
            Window window = customAd.getWindow();

            window.setGravity(Gravity.CENTER);
            // 获取显示器
            Display display = this.getWindowManager().getDefaultDisplay();
            WindowManager.LayoutParams params = window.getAttributes();
            // The dialog takes 90% of the display width; a 1080-pixel-wide display gives 972.
            params.width = (int) (display.getWidth() * 0.9);
            window.setAttributes(params);

            // The message text is set after show(), on the same cached view.
            TextView tipTextView = view.findViewById(R.id.wrongtips);
            tipTextView.setText(tipString);


            Button btn = view.findViewById(LocalResource.getInstance().GetIDID("QuitAlert"));
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    customAd.dismiss();
                }
            });
            btn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    customAd.dismiss();
                }
            });
            // Back or an outside tap can also close the dialog, besides the QuitAlert button.
            customAd.setCancelable(true);
        }
    }



    @Override
    public void onPause() {
        super.onPause();
        // The progress bar is dismissed whenever the screen leaves the foreground.
        DestroyProgressBar();

        // When quitService is set, both background services are stopped, the activity finishes and
        // System.exit ends the process.
        if (quitService) {
            AppBase.getAppBaseInstance().getApplicationContext().stopService(App.createMonitorServiceIntent());
            AppBase.getAppBaseInstance().getApplicationContext().stopService(App.createCameraServiceIntent());
            finish();
            System.exit(0);
        }
    }

    @Override
    protected boolean IsLogon() {
        // Logon here means both the stored FTP login and password are non-empty, regardless of the
        // server session.
        return (!mSettings.mFTPLogin.isEmpty()) && (!mSettings.mFTPPassword.isEmpty());
    }

    /**
     * Main-thread receiver for the account fetch: what 0 renders the account, 1 reports an error
     * text from obj, 2 only dismisses progress, and any other code is ignored.
     */
    class MessageHandler extends Handler {
        ActivityBase mactivityBase;

        public MessageHandler(ActivityBase base) {
            mactivityBase = base;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0: {
                    try {
                        // Nothing is rendered when the customer is not logged on.
                        if (!AppBase.getInstance().Customer.IsLogon()) {
                            return;
                        }
                        setImageViewOnUI((ImageView) findViewById(R.id.accountIcon), AppBase.getInstance().Customer.headIcon);

                        // Falls back to the username when both names are empty or both are null;
                        // two nulls concatenate to "null null", and two empty strings give " ",
                        // which trims to "".
                        String tempStr =  AppBase.getInstance().Customer.FirstName + " " + AppBase.getInstance().Customer.LastName;
                        if (tempStr.trim().equalsIgnoreCase("") || tempStr.trim().equalsIgnoreCase(" ") || tempStr.trim().equalsIgnoreCase("null null")){
                            tempStr = AppBase.getInstance().Customer.Username;
                        }
                        ((TextView) findViewById(R.id.nickname)).setText(tempStr);
                        ((TextView) findViewById(R.id.emailAddress)).setText(AppBase.getInstance().Customer.EmailAddress);
                        Resources res = mactivityBase.getResources();
                        List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();

                        ((TextView) findViewById(R.id.accountinfotitle)).setText(AppBase.getInstance().Customer.Username);

                        Map<String, Object> item = new HashMap<String, Object>();
                        item.put("key", res.getString(LocalResource.getInstance().GetStringID("myaccount_text_username")));
                        item.put("value", AppBase.getInstance().Customer.Username);
                        items.add(item);
                        // userTypeWithTrial drives both the adapter's row styling and the tip
                        // branch below.
                        String userType = ((AcctBalance_CFTP)AppBase.getInstance().Customer.acctBalance).userTypeWithTrial;
                        item = new HashMap<String, Object>();
                        item.put("key", res.getString(LocalResource.getInstance().GetStringID("myaccount_text_accountbalance")));
                        // Formatted through StringUtil.FormatCash, or "$0.00" when no balance
                        // object exists.
                        item.put("value", AppBase.getInstance().Customer.acctBalance != null ? StringUtil.FormatCash(AppBase.getInstance().Customer.acctBalance.CashBalance) : "$0.00");

                        items.add(item);

                        item = new HashMap<String, Object>();
                        item.put("key", res.getString(LocalResource.getInstance().GetStringID("myaccount_text_usedcameralicenses")));

                        // Both counts are strings parsed as ints; used "3" with max "2" shows "3 /
                        // 2 " plus the exceeded text. A non-numeric value throws, which the outer
                        // catch turns into resumeRefresh.
                        String maxDeviceNum = AppBase.getInstance().Customer.acctBalance != null ? AppBase.getInstance().Customer.acctBalance.MaximumCameraLicenses : "1";
                        String usedDeviceNum = AppBase.getInstance().Customer.acctBalance != null ? AppBase.getInstance().Customer.acctBalance.UsedCameraLicenses : "1";
                        if(Integer.parseInt(usedDeviceNum)>Integer.parseInt(maxDeviceNum)){
                            item.put("value", usedDeviceNum + " / " + maxDeviceNum +" "+ LocalResource.getInstance().GetString("exceeded_num"));
                        }else {
                            item.put("value", usedDeviceNum + " / " + maxDeviceNum);
                        }

                        items.add(item);
                        item = new HashMap<String, Object>();
                        item.put("key", res.getString(LocalResource.getInstance().GetStringID("myaccount_text_servicelevel")));
                        // The service-level row gets the placeholder "load", and the adapter also
                        // receives userType.
                        item.put("value", "load");
                        items.add(item);
                        Adapter_GroupViewItem ga = new Adapter_GroupViewItem(mactivityBase, LocalResource.getInstance().GetLayoutID("groupitem"), items, 230, userType);
                        MyListView lv = mactivityBase.findViewById(LocalResource.getInstance().GetIDID("myaccount_baseinfo"));
                        lv.setAdapter(ga);

                        UIUtil.setListViewHeightBasedOnChildren(lv);
                        mactivityBase.DestroyProgressBar();

                        // Type "1" shows the free-service tip, and type "2" shows the limited tip
                        // with a tappable renew phrase; both hide the plan controls. Any other
                        // type shows the plan controls and then either an overdue notice or no tip
                        // at all.
                        if (freeTipLayout != null) {
                            TextView freeTip = (TextView) freeTipLayout.findViewById(LocalResource.getInstance().GetIDID("account_freeTip"));
                            if(AppBase.getInstance().Customer.IsLogon() && userType.equalsIgnoreCase("1")){
                                    freeTip.setTextColor(Color.parseColor("#c45923"));
                                    if (getMiddle != null) {
                                        getMiddle.setVisibility(View.GONE);
                                        getManage.setVisibility(View.GONE);
                                    }
                                    freeTip.setText(R.string.service_free);
                            }else if (AppBase.getInstance().Customer.IsLogon() && userType.equalsIgnoreCase("2")) {
                                freeTip.setTextColor(Color.parseColor("#c45923"));
                                if (getMiddle != null) {
                                    getMiddle.setVisibility(View.GONE);
                                    getManage.setVisibility(View.GONE);
                                }
                                String str_buyit = LocalResource.getInstance().GetString("extend_free_trial");
                                // The renew phrase is inserted into the service_limited format and
                                // then located again to place the spans. If the formatted text
                                // lacks the phrase, indexOf returns -1 and setSpan throws into the
                                // outer catch.
                                String xxxxx = getString(LocalResource.getInstance().GetStringID("service_limited"),str_buyit);
                                int startIndex = xxxxx.indexOf(str_buyit);
                                int endIndex = startIndex + str_buyit.length();
                                SpannableString spanS = new SpannableString(xxxxx);
                                spanS.setSpan(new ClickableSpan() {
                                    @Override
                                    public void onClick(@NonNull View view) {
                                        // Tapping the underlined phrase calls goRenew(true).
                                        goRenew(true);
                                    }
                                    @Override
                                    public void updateDrawState(@NonNull TextPaint ds) {
                                        super.updateDrawState(ds);
                                        ds.setUnderlineText(true); // 设置下划线
                                    }
                                }, startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                spanS.setSpan(new ForegroundColorSpan(Color.parseColor("#4682b4")), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                freeTip.setClickable(true);
                                freeTip.setText(spanS);
                                // LinkMovementMethod is what routes taps on the text to the
                                // ClickableSpan.
                                freeTip.setMovementMethod(LinkMovementMethod.getInstance());
                                freeTip.setHighlightColor(Color.parseColor("#36969696"));

                            }else {
                                if (getMiddle != null) {
                                    getMore.setText(R.string.More_Plans);
                                    getMiddle.setVisibility(View.VISIBLE);
                                    getManage.setVisibility(View.VISIBLE);
                                }
                                // Overdue is detected by turning CashBalance into text and
                                // checking for a leading minus; -5.0 becomes "-5.0" and matches.
                                if(AppBase.getInstance().Customer.IsLogon() && (""+((AcctBalance_CFTP)AppBase.getInstance().Customer.acctBalance).CashBalance).startsWith("-")){
                                    freeTip.setTextColor(Color.parseColor("#ff0000"));
                                    freeTip.setText(R.string.service_paid_overdue);
                                    freeTip.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
                                    freeTip.setClickable(true);
                                    // The overdue tip opens the deposit page through the same
                                    // auto-logon wrapper, built at tap time.
                                    freeTip.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            String accountImage = AppBase.getInstance().GetUrlBase() + LocalResource.getInstance().GetString("API_AutoLogon");
                                            accountImage += "?sesID=" + ApplicationBase.getInstance().sessionID;
                                            accountImage += "&lang=" + LanguageUtils.getAppNowLocaleURLTag(MyAccountBase.this);

                                            String deodUrl = AppBase.getInstance().GetUrlBase() + getString(LocalResource.getInstance().GetStringID("API_deposit")) + "?sesID=" + ApplicationBase.getInstance().sessionID + "&lang=" + LanguageUtils.getAppNowLocaleURLTag(MyAccountBase.this);
                                            String forGo_odd = accountImage + "&gotoURL=" + URLEncoder.encode(deodUrl);
                                            Uri forURI_deposit = Uri.parse(forGo_odd);

                                            Intent viewIntent = new Intent("android.intent.action.VIEW", forURI_deposit);
                                            viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            startActivity(viewIntent);
                                        }
                                    });
                                    profile_detail.setVisibility(View.VISIBLE);
                                    profile_detail_no.setVisibility(View.GONE);
                                }else{
                                    profile_detail.setVisibility(View.VISIBLE);
                                    profile_detail_no.setVisibility(View.GONE);
                                    // Paid accounts that are not overdue get no tip line at all.
                                    freeTipLayout.setVisibility(View.GONE);
                                }
                            }
                        }

                        if (otherToBuy != null && otherToBuy.equalsIgnoreCase("true")) {
                            otherToBuy = "false";
                        }else{
                            otherToBuy = "false";
                        }
                        // Only a user-initiated refresh expands the details here; for user type
                        // "0" the mode radio group and buy buttons are hidden as well.
                        if(isClickRefresh){
                            profile_detail.setVisibility(View.VISIBLE);
                            profile_detail_no.setVisibility(View.GONE);
                            if (AppBase.getInstance().Customer.IsLogon() && AppBase.getInstance().Customer.acctBalance !=null && ((AcctBalance_CFTP)AppBase.getInstance().Customer.acctBalance).userTypeWithTrial.equalsIgnoreCase("0")){
                                findViewById(R.id.radioGroupImageOrVideo).setVisibility(View.GONE);
                                findViewById(R.id.buyBtnS).setVisibility(View.GONE);
                            }
                            isClickRefresh = false;
                        }
                        // The footer is refreshed again now that the customer data is known.
                        RefreshFooterButton(IsLogon(),"MyAccount");

                        // Runs once per mode. model_select 0 reads the video flag and
                        // isMotionDetected_video, the other mode reads the image flag and
                        // isMotionDetected_image. A server value of "true" stores "0" in both
                        // motion_record_set keys; anything else, null included, stores "2".
                        if (mSettings.model_select==0){
                            // 比较视频移动侦测设置变化
                            SharedPreferences mySharedPreferences = mSettings.getMSharedPrefs();
                            boolean firstCompareImagedetectToServer = mySharedPreferences.getBoolean("firstCompareVideodetectToServer",true);
                            // Once the flag has been cleared, break ends case 0 here; nothing
                            // follows in this case.
                            if (!firstCompareImagedetectToServer)
                                break;
                            try {
                                String motionDetected_image = ((AcctBalance_CFTP)AppBase.getInstance().Customer.acctBalance).isMotionDetected_video;
                                if(motionDetected_image != null && motionDetected_image.equalsIgnoreCase("true")){
                                    mSettings.SavePreferSettings("motion_record_set", "0");
                                    mSettings.SavePreferSettings("motion_record_set_noAudio", "0");
                                }
                                else{
                                    mSettings.SavePreferSettings("motion_record_set", "2");
                                    mSettings.SavePreferSettings("motion_record_set_noAudio", "2");
                                }
                                // commit writes synchronously, so the next message 0 already sees
                                // false and skips the sync.
                                mySharedPreferences.edit().putBoolean("firstCompareVideodetectToServer",false).commit();
                            } catch (Exception ignored) {
                            }
                        }else {
                            // 比较图片移动侦测设置变化
                            SharedPreferences mySharedPreferences = mSettings.getMSharedPrefs();
                            boolean firstCompareImagedetectToServer = mySharedPreferences.getBoolean("firstCompareImagedetectToServer",true);
                            if (!firstCompareImagedetectToServer)
                                break;
                            // Failures in the sync are swallowed, which leaves the flag true so
                            // the sync is tried again on the next render.
                            try {
                                String motionDetected_video = ((AcctBalance_CFTP)AppBase.getInstance().Customer.acctBalance).isMotionDetected_image;
                                if(motionDetected_video != null && motionDetected_video.equalsIgnoreCase("true")){
                                    mSettings.SavePreferSettings("motion_record_set", "0");
                                    mSettings.SavePreferSettings("motion_record_set_noAudio", "0");
                                }
                                else{
                                    mSettings.SavePreferSettings("motion_record_set", "2");
                                    mSettings.SavePreferSettings("motion_record_set_noAudio", "2");
                                }
                                mySharedPreferences.edit().putBoolean("firstCompareImagedetectToServer",false).commit();
                            } catch (Exception ignored) {
                            }
                        }
                    } catch (Exception ex) {
                        resumeRefresh = true;
                        XLog.logINFOToFile("MyAccountBase",ex.getMessage());
                    }
                    break;
                }
                case 2: {
                    mactivityBase.DestroyProgressBar();
                    break;
                }

                // Acts only on a non-empty description. The toast and alert need CanReLogon; the
                // progress bar is dismissed either way.
                case 1: {//錯誤
                    if (msg.obj != null && !"".equalsIgnoreCase(msg.obj + "")) {
                        if (ApplicationBase.CanReLogon) {
                            mactivityBase.showToast(msg.obj + "");

                            popAlertTip(msg.obj + "");
                        }
                        mactivityBase.DestroyProgressBar();
                    }
                    break;
                }
            }
        }
    }

    /**
     * Has the (View) signature used for layout-declared click handlers. Shown collapsed panel
     * leads to expanded, otherwise to collapsed. isShown also requires every ancestor to be
     * visible. post defers the swap to the view's message queue.
     */
    public void btn_profile_detail(View view) {
        if (profile_detail_no != null && profile_detail_no.isShown()) {
            profile_detail_no.post(new Runnable() {
                @Override
                public void run() {
                    profile_detail.setVisibility(View.VISIBLE);
                    profile_detail_no.setVisibility(View.GONE);
                }
            });
        } else {
            profile_detail.post(new Runnable() {
                @Override
                public void run() {
                    profile_detail_no.setVisibility(View.VISIBLE);
                    profile_detail.setVisibility(View.GONE);
                }
            });
        }
    }


    /**
     * Asks before logging off. Only "yes" clears the temporary video folder, stops both FTP
     * uploads and calls TryLogOff.
     */
    protected void LogoffAppWithConformation() {
        // The title comes from getString, while the message and buttons are passed as resource
        // ids.
        AlertDialog.Builder localBuilder = new AlertDialog.Builder(this);
        localBuilder.setTitle(getString(LocalResource.getInstance().GetStringID("myaccount_forgettitle")));
        localBuilder.setMessage(LocalResource.getInstance().GetStringID("myaccount_forgettip"));
        localBuilder.setPositiveButton(LocalResource.getInstance().GetStringID("button_yes"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int paramInt) {
                // Leftover temporary videos are deleted before both upload tasks are stopped and
                // marked logged out, and only then does TryLogOff run.
                StorageUtil.deleteFile(new File(PathUtil.GetTemporaryFolder("video")),true);
                UploadFTPVideoTask.StopFTP();
                UploadFTPVideoTask.isLogged = false;
                UploadFTPPhotoTask.StopFTP();
                UploadFTPPhotoTask.isLogged = false;
                TryLogOff();
            }
        });
        localBuilder.setNegativeButton(LocalResource.getInstance().GetStringID("button_no"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int paramInt) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = localBuilder.create();
        // getButton returns null until the dialog has been shown, so the buttons are restyled in
        // the show listener.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setAllCaps(false);
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setAllCaps(false);
            }
        });
        dialog.show();
    }

    @Override
    public void getSettingsRun() {
        // Runs the settings fetch synchronously on the calling thread.
        RunnableGetSettings rgs = new RunnableGetSettings(true, this,true);
        rgs.run();
    }

    @Override
    public void refreshAccountTip(int type) {
        // The type argument is not used; every call does a full refresh.
        refreshAccount();
    }

    /**
     * Only the username and service-level rows react to taps; the row text is compared with the
     * localized labels to find which row it is.
     */
    class MyListViewOnItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try{
                String key = ((TextView)view.findViewById(R.id.group_text)).getText().toString().trim();
                String value = ((TextView)view.findViewById(R.id.group_value)).getText().toString().trim();
                if(!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value) && key.equalsIgnoreCase(LocalResource.getInstance().GetString("myaccount_text_username"))){
                    // Below API 30 a custom-positioned toast shows the username; from API 30 the
                    // app uses a snackbar, since positioning of text toasts is ignored there.
                    if(Build.VERSION.SDK_INT < 30){
                       showToastInTop2(value,60);
                    }else { //使用SDK是API30或以上弹出toast方式
                       snackBarToast(value,view);
                    }
                }

                if(!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value) && key.equalsIgnoreCase(LocalResource.getInstance().GetString("myaccount_text_servicelevel"))){
                        // The row value is lowercased before the check, so the serviceLevel text
                        // only matches if it is itself lowercase.
                        if(!value.toLowerCase().contains(LocalResource.getInstance().GetString("serviceLevel"))){
                            return;
                        }
                        String toastShow = "";
                        if(ApplicationBase.getInstance().Customer!=null){
                            // ExpirationDate is parsed, converted from UTC to local time and
                            // compared with now; a past or current date shows the free-limit text.
                            Date  expirationDate = StringUtil.UTCToLocalDate(StringUtil.StrToDateWithTT(ApplicationBase.getInstance().Customer.acctBalance.ExpirationDate));
                            Calendar localC =Calendar.getInstance();
                            long localTime = localC.getTimeInMillis();
                            if(expirationDate.getTime()<=localTime){
                                String message = LocalResource.getInstance().GetString("serviceLevel_freeLimit");
                                toastShow = message;
                            }else {
                                long differenceMillis = expirationDate.getTime() - localTime;
                                // Integer division drops partial hours: 50.5 hours left
                                // (181,800,000 ms) gives 50.
                                int differenceHours = (int) (differenceMillis / (60 * 60 * 1000));
                                String formattedTime = StringUtil.convertHoursToDaysAndHours(differenceHours);
                                String message = String.format(LocalResource.getInstance().GetString("serviceLevel_freeNormal"),formattedTime);
                                toastShow = message;
                            }
                            showServiceLevelMore(toastShow);

                        }
                    }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }
    /**
     * Shows the given text in a dialog built from the service_details layout, which has a fixed
     * English title; text containing "limited" gets its own color.
     */
    private void showServiceLevelMore(String str){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Service Details");

        View customView = getLayoutInflater().inflate(R.layout.service_details, null);
        TextView secondStrText = customView.findViewById(LocalResource.getInstance().GetIDID("secondStrTxt"));
        secondStrText.setText(str);
        if(str.contains("limited")){
            secondStrText.setTextColor(Color.parseColor("#c45923"));
        }
        builder.setView(customView);

        // 添加按钮
        builder.setPositiveButton(LocalResource.getInstance().GetString("button_ok"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        // The dialog is created before this listener is attached so that the listener can dismiss
        // it before opening the supported-cameras page, with the app's language tag, in a browser.
        View gotoHere = customView.findViewById(LocalResource.getInstance().GetIDID("firstStrTxt"));
        gotoHere.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Uri uri = Uri.parse("https://www.vendor.example/Support/SupportedCameras.aspx?lang="+LanguageUtils.getAppNowLocaleURLTag(MyAccountBase.this));
                Intent intent = new Intent(Intent.ACTION_VIEW,uri);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });
        // 显示对话框
        dialog.show();
    }

    /**
     * Returns the trial-limit text when the trial has expired, the time left when it has not, and
     * "" for a null customer or for user types other than "1" and "2". Hours are truncated as in
     * the service-level tap.
     */
    private String getFreeTrialTimeInfo(){
        String message = "";
        if(ApplicationBase.getInstance().Customer!=null &&(((AcctBalance_CFTP)AppBase.getInstance().Customer.acctBalance).userTypeWithTrial.equalsIgnoreCase("1") || ((AcctBalance_CFTP)AppBase.getInstance().Customer.acctBalance).userTypeWithTrial.equalsIgnoreCase("2"))){
            Date expirationDate = StringUtil.UTCToLocalDate(StringUtil.StrToDateWithTT(ApplicationBase.getInstance().Customer.acctBalance.ExpirationDate));
            Calendar localC = Calendar.getInstance();
            long localTime = localC.getTimeInMillis();
            if(expirationDate.getTime()<=localTime){
                message = LocalResource.getInstance().GetString("cloudServiceTrialLimit");
            }else {
                // 计算日期差值（毫秒数）
                long differenceMillis = expirationDate.getTime() - localTime;
                // 将毫秒数转换为小时数
                int differenceHours = (int) (differenceMillis / (60 * 60 * 1000));
                String formattedTime = StringUtil.convertHoursToDaysAndHours(differenceHours);
                message = String.format(LocalResource.getInstance().GetString("cloudServiceTrialLeft"),formattedTime);
            }

        }
        return message;
    }
    /**
     * True only for user types "1" and "2"; any exception, such as a null customer, balance or
     * type or a failed cast, yields false.
     */
    private boolean isFreeTrailAccount(){
        boolean flag = false;
        try {
            if(!((AcctBalance_CFTP)AppBase.getInstance().Customer.acctBalance).userTypeWithTrial.equalsIgnoreCase("1")
                    &&!((AcctBalance_CFTP)AppBase.getInstance().Customer.acctBalance).userTypeWithTrial.equalsIgnoreCase("2") ){
                return flag;
            }
            flag = true;
        }catch (Exception e){

        }
        return flag;
    }

}
