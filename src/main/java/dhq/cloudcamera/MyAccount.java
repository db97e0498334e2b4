/*
 * Account screen that adds subscription buying, language choice and web account links on top of
 * MyAccountBase. onCreate builds the locale lists, the plan radio groups and browser links that
 * carry the session ID and language. onResume hides buying for users whose userTypeWithTrial is
 * "0"; for everyone else it attaches one BillingClientLifecycle observer, which calls back through
 * the RefreshUI methods (setUI, resetUI, showTips, notifyDHQServer). Picking a plan starts the
 * Play billing flow when canBuyFlag is set, or opens a subscribe web page otherwise. A finished
 * purchase is reported to the server on a worker thread, which then refreshes the account or shows
 * a failure dialog that offers an email.
 */
package dhq.cloudcamera;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.common.collect.ImmutableList;

import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import dhq.common.billclient.AppType;
import dhq.common.billclient.BillingClientLifecycle;
import dhq.common.data.FuncResult;
import dhq.common.util.ApplicationBase;
import dhq.common.util.LanguageUtils;
import dhq.common.util.LocalResource;
import dhq.common.util.xlog.XLog;
import dhq.data.CoreParams;
import dhq.data.MenuActionTypes;
import dhq.dialogfragment.SelectSetLocaleDialog;
import dhq.ui.AppBase;
import dhq.util.Utils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MyAccount extends MyAccountBase implements BillingClientLifecycle.RefreshUI {


    /**
     * Created on the first onResume that needs it and kept for the activity's life. It stays null
     * for users whose trial type is "0", so plan selection there cannot reach the billing flow.
     */
    private BillingClientLifecycle billingClientLifecycle=null;
    /**
     * Written only by buyProcess, which the billing lifecycle reaches through setUI. While false,
     * choosing a plan opens the subscribe web page instead of the in-app billing flow.
     */
    private boolean canBuyFlag=false;
    static final String TAG = "Billing client";
    /**
     * One shared dialog: progress() reuses it while it is showing, and cancelProgress() dismisses
     * it.
     */
    private ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addBuyUI();
        Utils.setStatusBarColor(MyAccount.this);

        // Views are found through resource IDs looked up by name in LocalResource, not through
        // generated R.id constants.
        LinearLayout localeSetOuter= (LinearLayout) findViewById(LocalResource.getInstance().GetIDID("localeSetOuter"));
        localeTag= (TextView) findViewById(LocalResource.getInstance().GetIDID("localeTag"));

        localeNames = getResources().getStringArray(R.array.locale_keys);
        localeValues = getResources().getStringArray(R.array.locale_values);

        // Below API 33, prepend a "system language" entry with an empty locale value
        if(Build.VERSION.SDK_INT < 33){
            // Both arrays get the same extra first element, so names and values stay aligned by
            // index. Example: three locale_keys become four names, and index 0 pairs the
            // system-language label with the empty value "".
            List key_list1 = new ArrayList<String>();
            key_list1.add(getResources().getString(R.string.sys_language_text));
            key_list1.addAll(Arrays.asList(localeNames));
            localeNames=(String[]) key_list1.toArray(new String[0]);

            List key_list2 = new ArrayList<String>();
            key_list2.add("");
            key_list2.addAll(Arrays.asList(localeValues));
            localeValues=(String[]) key_list2.toArray(new String[0]);
        }

        if(LanguageUtils.supportLanguageUI()) {

            localeSetOuter.setVisibility(View.VISIBLE);
            localeSetOuter.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View view) {
                    // The dialog is passed the raw resource array IDs, not the padded
                    // localeNames/localeValues arrays built above.
                    SelectSetLocaleDialog.showDialog(MyAccount.this,R.array.locale_keys,R.array.locale_values);
                }
            });
        }else{
            localeSetOuter.setVisibility(View.GONE);
        }

        // When LanguageUtils.inLanguageSet is true, the locale dialog opens at once, and this
        // package's generated resource classes are handed to LocalResource.SetupII.
        if (LanguageUtils.inLanguageSet) {
            SelectSetLocaleDialog.showDialog(this,R.array.locale_keys,R.array.locale_values);
            LocalResource.getInstance().  SetupII(new Class[] {
                    R.color.class,
                    R.drawable.class,
                    R.id.class,
                    R.layout.class,
                    R.string.class,
                    R.style.class,
                    R.styleable.class,
                    R.attr.class,
                    R.mipmap.class,
                    R.anim.class
            });
        }




    }
    @Override
    protected void onResume(){
        // A logged-on user whose trial user type is "0" sees no purchase controls: the type
        // selector and buy buttons are hidden, and the account is refreshed instead. The
        // acctBalance null check keeps this test from failing before the balance is loaded.
        if(AppBase.getInstance().Customer.IsLogon()&&AppBase.getInstance().Customer.acctBalance!=null&&AppBase.getInstance().Customer.acctBalance.userTypeWithTrial.equalsIgnoreCase("0")){
            findViewById(R.id.radioGroupImageOrVideo).setVisibility(View.GONE);
            findViewById(R.id.buyBtnS).setVisibility(View.GONE);
            refreshAccount();
            checkToShowRatingUI();
        }else {
            // onResume runs on every return to the screen, so the null check means the observer is
            // added, and the callback registered, only once.
            if (billingClientLifecycle == null) {
                billingClientLifecycle = BillingClientLifecycle.getInstance(ApplicationBase.getInstance(), AppType.cloudcamera);
                getLifecycle().addObserver(billingClientLifecycle);
                billingClientLifecycle.setRefreshUI(this);
            }
        }


        // After the base resume: if the user is not logged on but the core activity is flagged as
        // running, in memory or in shared preferences, the app restarts through Splash with
        // toRestart and this screen finishes.
        super.onResume();
        if(mSettings!=null) {
            boolean receiverServiceIsRun = mSettings.getMSharedPrefs().getBoolean("coreActivityIsRunning", false);
            if (!IsLogon() && (CoreParams.coreActivityIsRunning || receiverServiceIsRun)) {
                Intent intent = new Intent(this, Splash.class);
                intent.putExtra("toRestart", true);
                startActivity(intent);
                this.finish();
            }
        }


    }

    @Override
    public void onPause()
    {
        super.onPause();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * group.check runs before the listener is attached, so the initial video selection does not
     * fire onCheckedChanged, and the first visibility of these buttons comes from the layout.
     */
    private void addBuyUI(){
        final Button btge1=(Button)findViewById(R.id.radioGroupType_ge1);
        final Button btge2=(Button)findViewById(R.id.radioGroupType_ge2);
        final Button btge3=(Button)findViewById(R.id.radioGroupType_ge3);
        final Button btge4=(Button)findViewById(R.id.radioGroupType_ge4);
        final Button btge5=(Button)findViewById(R.id.radioGroupType_ge5);

        final Button btbuy1=(Button)findViewById(R.id.radioButtonMonth_video);
        final Button btbuy2=(Button)findViewById(R.id.radioButtonYear_video);
        final Button btbuy3=(Button)findViewById(R.id.radioButtonMonth);
        final Button btbuy4=(Button)findViewById(R.id.radioButtonYear);
        final TextView buyTipTextView=(TextView)findViewById(R.id.select_service_tip);
        final TextView buyTipTextView2=(TextView)findViewById(R.id.select_service_tip2);
        final RadioGroup group=(RadioGroup) findViewById(R.id.radioGroupImageOrVideo);
        group.check(R.id.radioButtonvideo);


        group.setOnCheckedChangeListener(
                new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        // Video shows only the two video plan buttons and the first tip; image
                        // shows only the two image plan buttons and the second tip. INVISIBLE
                        // keeps a view's space in the layout while GONE removes it, so the btge
                        // views leave different spacing in the two modes.
                        if(checkedId == R.id.radioButtonvideo) {
                            btge1.setVisibility(View.INVISIBLE);
                            btge2.setVisibility(View.INVISIBLE);
                            btge3.setVisibility(View.INVISIBLE);
                            btge4.setVisibility(View.GONE);
                            btge5.setVisibility(View.GONE);
                            btbuy1.setVisibility(View.VISIBLE);
                            btbuy2.setVisibility(View.VISIBLE);
                            btbuy3.setVisibility(View.GONE);
                            btbuy4.setVisibility(View.GONE);
                            buyTipTextView.setVisibility(View.VISIBLE);
                            buyTipTextView2.setVisibility(View.GONE);
                        }
                        if(checkedId == R.id.radioButtonimage) {
                            btge1.setVisibility(View.GONE);
                            btge2.setVisibility(View.GONE);
                            btge3.setVisibility(View.INVISIBLE);
                            btge4.setVisibility(View.INVISIBLE);
                            btge5.setVisibility(View.INVISIBLE);
                            btbuy1.setVisibility(View.GONE);
                            btbuy2.setVisibility(View.GONE);
                            btbuy3.setVisibility(View.VISIBLE);
                            btbuy4.setVisibility(View.VISIBLE);
                            buyTipTextView.setVisibility(View.GONE);
                            buyTipTextView2.setVisibility(View.VISIBLE);
                        }
                    }
                });

        // The link is the auto-logon endpoint with ?sesID=…&lang=…, plus a gotoURL parameter that
        // holds the encoded manage-subscription page, which carries the same session and language.
        // These URLs are built once here, so they hold the session ID and language in effect when
        // the screen was created.
        String urlTo = AppBase.getInstance().GetUrlBase();
        urlTo += LocalResource.getInstance().GetString("API_AutoLogon");
        StringBuilder stringBuilder=new StringBuilder();
        stringBuilder.append("?sesID=");
        stringBuilder.append(ApplicationBase.getInstance().sessionID);
        stringBuilder.append("&lang=");
        stringBuilder.append(LanguageUtils.getAppNowLocaleURLTag(MyAccount.this));
        urlTo += stringBuilder.toString();

        String gotoURL = AppBase.getInstance().GetUrlBase() + getString(LocalResource.getInstance().GetStringID("API_managesub"));


        gotoURL += "?sesID=" + ApplicationBase.getInstance().sessionID+"&lang="+LanguageUtils.getAppNowLocaleURLTag(MyAccount.this);
        urlTo+="&gotoURL=";
        // Encoding the target keeps its own "?" and "&" from being read as parameters of the outer
        // URL. The one-argument encode uses the platform's default charset.
        urlTo = urlTo + URLEncoder.encode(gotoURL);
        final Uri uri = Uri.parse(urlTo);
        getMore=(TextView)findViewById(R.id.myaccount_more);
        getMore.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uri);
                // NEW_TASK opens the browser in its own task rather than on this activity's stack.
                launchBrowser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(launchBrowser);
            }
        });

        // Same construction as the first link, differing only in the API_managesub2 target page.
        String urlTo2 = AppBase.getInstance().GetUrlBase();
        urlTo2 += LocalResource.getInstance().GetString("API_AutoLogon");
        StringBuilder stringBuilder2=new StringBuilder();
        stringBuilder2.append("?sesID=");
        stringBuilder2.append(ApplicationBase.getInstance().sessionID);
        stringBuilder2.append("&lang=");
        stringBuilder2.append(LanguageUtils.getAppNowLocaleURLTag(MyAccount.this));
        urlTo2 += stringBuilder2.toString();

        String gotoURL2 = AppBase.getInstance().GetUrlBase() + getString(LocalResource.getInstance().GetStringID("API_managesub2"));
        gotoURL2 += "?sesID=" + ApplicationBase.getInstance().sessionID+"&lang="+LanguageUtils.getAppNowLocaleURLTag(MyAccount.this);
        urlTo2+="&gotoURL=";
        urlTo2 = urlTo2 + URLEncoder.encode(gotoURL2);
        final Uri uri2 = Uri.parse(urlTo2);
        getManage=(TextView)findViewById(R.id.myaccount_manage);
        getManage.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uri2);
                launchBrowser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(launchBrowser);
            }
        });

        getMiddle=(TextView)findViewById(R.id.myaccount_middle);

        addBuyGroupUI();

        planAndPrice=(TextView)findViewById(R.id.planAndPrice);
        planAndPrice.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                Intent intent = Utils.GetDestActivityIntent("PlanAndPrice");
                startActivity(intent);
            }
        });
    }

    /**
     * radioButtonOther acts as the neutral selection. Every purchase branch ends by clicking it
     * again, so the same plan can be picked a second time and still fire the listener. Clicking it
     * maps to sku "0", which makes the listener do nothing.
     */
    public void addBuyGroupUI(){
        RadioGroup group=(RadioGroup) findViewById(R.id.radioGroupType);
        group.check(R.id.radioButtonOther);

        RadioGroup.OnCheckedChangeListener listener = new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // Map the checked button to a product ID; "0" means no purchase
                String sku="5056";
                if(i==R.id.radioButtonMonth){
                    sku="5056";
                }else if(i==R.id.radioButtonYear){
                    sku="5057";
                }else if(i==R.id.radioButtonMonth_video){
                    sku="5054";
                }else if(i==R.id.radioButtonYear_video){
                    sku="5055";
                }else if(i==R.id.radioButtonOther){
                    sku="0";
                }
                if(!("0".equalsIgnoreCase(sku))){
                    if (canBuyFlag) {
                        if(billingClientLifecycle!=null){
                            try {
                                // useProductDetails picks the ProductDetails API or the older
                                // SkuDetails one. Each map is keyed by the product ID string and
                                // read from the current LiveData value. Any exception from the
                                // lookup or the launch is caught below.
                                if(billingClientLifecycle.useProductDetails){
                                    ProductDetails productDetails= billingClientLifecycle.skusWithProductDetails.getValue().get(sku);
                                    ImmutableList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
                                            ImmutableList.of(
                                                    BillingFlowParams.ProductDetailsParams.newBuilder()
                                                            .setProductDetails(productDetails)
                                                            .build()
                                            );
                                    BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                            .setProductDetailsParamsList(productDetailsParamsList)
                                            .build();

                                    billingClientLifecycle.launchBillingFlow(MyAccount.this, billingFlowParams);
                                }else{
                                    SkuDetails skuDetails = billingClientLifecycle.skusWithSkuDetails.getValue().get(sku);
                                    BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                                            .setSkuDetails(skuDetails)
                                            .build();

                                    billingClientLifecycle.launchBillingFlow(MyAccount.this, flowParams);
                                }

                            }catch (Exception e) {
                                // On failure, the error shows in an alert and the selection
                                // returns to the neutral button.
                                complain(LocalResource.getInstance().GetString("Error_purchasing") + " "+e.getMessage());
                                RadioButton myRadio = (RadioButton)findViewById(R.id.radioButtonOther);
                                myRadio.performClick();
                                e.printStackTrace();
                            }
                            // This reset runs whether or not the launch threw, so the plan radio
                            // never stays checked after a purchase attempt.
                            final RadioButton myRadio = (RadioButton)findViewById(R.id.radioButtonOther);
                            myRadio.performClick();
                        }
                    }else{
                        // Without billing enabled, the subscribe page opens through auto-logon.
                        // gotoURL reuses the same "?sesID=…&lang=…" query before it is encoded
                        // into the outer URL.
                        String urlTo = AppBase.getInstance().GetUrlBase();
                        urlTo = urlTo + LocalResource.getInstance().GetString("API_AutoLogon");

                        StringBuilder stringBuilder=new StringBuilder();
                        stringBuilder.append("?sesID=");
                        stringBuilder.append(ApplicationBase.getInstance().sessionID);
                        stringBuilder.append("&lang=");
                        stringBuilder.append(LanguageUtils.getAppNowLocaleURLTag(MyAccount.this));
                        urlTo+=stringBuilder.toString();

                        String gotoURL = ApplicationBase.getInstance().GetUrlBase() + ApplicationBase.getInstance().getString(LocalResource.getInstance().GetStringID("API_Subscribe"));
                        gotoURL += stringBuilder.toString();

                        urlTo=urlTo+"&gotoURL="+URLEncoder.encode(gotoURL);

                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        Uri content_url=Uri.parse(urlTo);
                        intent.setData(content_url);
                        startActivity(intent);
                        // Reset after leaving for the browser as well, so the plan can be chosen
                        // again on return.
                        RadioButton myRadio = (RadioButton) findViewById(R.id.radioButtonOther);
                        myRadio.performClick();
                    }
                }
            }
        };
        group.setOnCheckedChangeListener(listener);
    }


    /**
     * Only stores the flag; setUI calls it on the UI thread, the same thread on which the radio
     * listener reads it.
     */
    public void buyProcess(boolean b) {
        canBuyFlag=b;
    }

    /**
     * Logs the message as an error, then shows it in a plain alert.
     */
    private void complain(String s0) {
        Log.e(TAG, "**** TrivialDrive Error: " + s0);
        alert(s0);
    }

    /**
     * An OK-only dialog; it must be shown on the UI thread, which is why showTips posts to it.
     */
    @Override
    public void alert(String s0) {

        AlertDialog.Builder dialog = new AlertDialog.Builder(MyAccount.this);
        dialog.setMessage(s0);
        dialog.setNeutralButton(LocalResource.getInstance().GetString("button_ok"), null);
        Log.d(TAG, "Showing alert dialog: " + s0);
        dialog.create().show();
    }
    /**
     * s0 goes only to the file log and logcat; the dialog shows a fixed "notify server failed"
     * text. The neutral button opens an email draft whose body is the fixed failure content plus
     * `content`. getButton returns buttons only once the dialog is shown, so all-caps is turned
     * off in onShow.
     */
    public void alertWithSend(String s0,String content) {
        XLog.logINFOToFile(MyAccount.class.getName(),s0);

        AlertDialog.Builder dialog = new AlertDialog.Builder(MyAccount.this);
        dialog.setMessage(getString(R.string.bill_notifyserver_failed));
        String emails="support@mail.example";
        dialog.setNeutralButton(LocalResource.getInstance().GetString("Send_email_to"),  new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dhq.common.util.Utils.mailContact(MyAccount.this, emails, "", getString(R.string.bill_notifyserver_failed), getString(R.string.bill_notifyserver_failed_content)+content);
            }
        });
        dialog.setPositiveButton(LocalResource.getInstance().GetString("button_ok"),null);
        Log.d(TAG, "Showing alert dialog: " + s0);
        final AlertDialog dialog2 =dialog.create();
        dialog2.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button neutralButton = dialog2.getButton(AlertDialog.BUTTON_NEUTRAL);
                neutralButton.setAllCaps(false);
                Button positiveButton = dialog2.getButton(AlertDialog.BUTTON_POSITIVE);
                positiveButton.setAllCaps(false);
            }
        });
        dialog2.show();
    }
    /**
     * The early return stops repeated calls from stacking dialogs. The user can close it with
     * back, but not by touching outside it.
     */
    public void progress(){
        if(progressDialog!=null&&progressDialog.isShowing()){
            return;
        }
        progressDialog= new ProgressDialog(MyAccount.this);
        progressDialog.show();
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(LocalResource.getInstance().GetString("Verifying_text"));
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
    }

    /**
     * Dismisses only if showing. It reads progressDialog directly, so it relies on progress()
     * having run before it.
     */
    private void cancelProgress(){
        if(progressDialog.isShowing()){
            progressDialog.dismiss();
        }
    }
    /**
     * Reports a completed purchase to the server on a new thread, so the network call stays off
     * the UI thread. Every dialog change is posted back with runOnUiThread.
     */
    public void notifyServer(final  Purchase purchase){
        Runnable runnable = new Runnable() {
            @Override
            public synchronized void run() {

                runOnUiThread(new Runnable() {
                    public void run() {
                        progress();
                    }
                });
                try {
                    // Only the purchase's first product ID is sent. areSubscriptionsSupported
                    // decides whether it comes from getProducts() or getSkus().
                    String productID = BillingClientLifecycle.areSubscriptionsSupported ? purchase.getProducts().get(0) : purchase.getSkus().get(0);
                    FuncResult funcResult = ApplicationBase.getInstance().apiUtil.PurchaseFinishedNotifyServer(purchase.getPackageName(), productID, purchase.getPurchaseToken());
                    // Status "0" counts as success: the spinner closes and a click on the refresh
                    // button reloads the account. Otherwise the server's Description, or "" when
                    // there is no result, becomes the logged message.
                    if (funcResult!=null && funcResult.status.equals("0")) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                cancelProgress();
                                btnRefresh.performClick();
                            }
                        });
                    }else{
                        String msg="";
                        if(funcResult!=null)
                            msg=funcResult.Description;
                        final String finalSendMsg = msg;
                        runOnUiThread(new Runnable() {
                            public void run() {
                                cancelProgress();
                                // The email body gets the package name, product ID, purchase token
                                // and customer ID, so the purchase can be matched by hand.
                                alertWithSend(finalSendMsg,"\n\n From: "+purchase.getPackageName()+"\n Sku: "+productID+"\n Purchase_Token: "+purchase.getPurchaseToken()+"\n CustomId:"+ ApplicationBase.getInstance().Customer.CustomerID);
                            }
                        });

                    }
                } catch (Exception e) {
                    // Any exception from the call also ends in the failure dialog, with the
                    // exception message as the logged text.
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        public void run() {
                            cancelProgress();
                            alertWithSend(e.getMessage(),"\n\n From: "+purchase.getPackageName()+"\n Sku: "+purchase.getSkus().get(0)+"\n Purchase_Token: "+purchase.getPurchaseToken()+"\n CustomId:"+ ApplicationBase.getInstance().Customer.CustomerID);
                        }

                    });
                }
            }
        };
        // Each call makes a new Runnable, so its synchronized run() locks only that instance and
        // does not order separate purchases against each other.
        Thread t = new Thread(runnable);
        t.start();
    }

    /**
     * Callable from any thread: the alert is posted to the UI thread, while the file log is
     * written right away on the calling thread.
     */
    @Override
    public void showTips(String tips) {
        runOnUiThread(new Runnable() {
            public void run() {
                alert(tips);
            }
        });
        XLog.logINFOToFile("Account",tips);
    }

    /**
     * Billing callbacks may arrive off the UI thread, so the flag is written on the UI thread,
     * where the radio listener reads it.
     */
    @Override
    public void setUI(boolean buyEnabled) {
        runOnUiThread(new Runnable() {
            public void run() {
                buyProcess(buyEnabled);
            }
        });
    }

    /**
     * Clicking the neutral button clears any checked plan. Because it maps to sku "0", this click
     * starts no purchase.
     */
    @Override
    public void resetUI() {
        runOnUiThread(new Runnable() {
            public void run() {
                RadioButton myRadio = (RadioButton)findViewById(R.id.radioButtonOther);
                myRadio.performClick();
            }
        });
    }

    @Override
    public void notifyDHQServer(Purchase purchase) {
        notifyServer(purchase);
    }

    @Override
    public void logToFile(String msg) {
        XLog.logINFOToFile("Account", msg);
    }

    /**
     * No menu actions are handled on this screen.
     */
    @Override
    public void doAction(MenuActionTypes actionType, int itemID) {

    }

    /**
     * Does not call super, so the back key does nothing on this screen.
     */
    @Override
    public void onBackPressed(){
    }


}
