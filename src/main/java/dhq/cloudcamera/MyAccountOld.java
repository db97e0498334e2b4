/*
 * Runs a subscription screen that sells image and video subscriptions through an in-app billing
 * helper, or opens a web subscribe page when billing cannot be set up. onCreate builds three
 * progress handlers, starts billing setup and registers two radio-group listeners: one switches
 * between image and video plans, the other starts a purchase. Setup queries the inventory. Owned
 * purchases and finished purchases are both consumed through mConsumeFinishedListener, which
 * reports them to the server on a worker thread and triggers btnRefresh. canBuyFlag is shared by
 * setup and the purchase listener. mHelper receives activity results in onActivityResult and is
 * disposed in onDestroy.
 */
package dhq.cloudcamera;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import dhq.common.data.FuncResult;
import dhq.common.util.ApplicationBase;
import dhq.common.util.CustomHander;
import dhq.common.util.LocalResource;
import dhq.data.CoreParams;
import dhq.ui.AppBase;
import dhq.util.PhotoSettings;

import dhq1.common.iab.IabHelper;
import dhq1.common.iab.IabResult;
import dhq1.common.iab.Inventory;
import dhq1.common.iab.Purchase;

import java.net.URLEncoder;

public class MyAccountOld extends MyAccountBase {

    static final String TAG = "Account";
    /**
     * Product ids for the four plans. buyProcess, consume and the inventory listener each compare
     * against these same constants, so a new plan must be added in all three places.
     */
    static final String SKU_MONTH = "5056";
    static final String SKU_YEAR = "5057";
    static final String SKU_MONTH_video = "5054";
    static final String SKU_YEAR_video = "5055";
    /**
     * Passed to launchPurchaseFlow so that the helper can recognise the result when it returns
     * through onActivityResult.
     */
    static final int RC_REQUEST = 10001;

    Context mContext;
    /**
     * notifyServerStart shows the progress dialog. notifyServerOk dismisses it and refreshes the
     * account. notifyServerFailed only dismisses it. notifyServer's worker thread signals through
     * these handlers and never changes views itself.
     */
    Handler notifyServerStart;
    Handler notifyServerOk;
    Handler notifyServerFailed;
    ProgressDialog progressDialog;
    ApplicationBase applicationBase;
    Activity activity = this;
    /**
     * Starts true and is set false when setup throws or reports failure. Setup finishes
     * asynchronously, so a purchase chosen before the setup callback arrives still sees true.
     */
    boolean canBuyFlag = true;

    // Public key used by the billing helper to verify purchase signatures
    final String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

    /**
     * Nothing in this class assigns it, so it stays false and iabStartSetup always enables debug
     * logging.
     */
    private static Boolean purchaseTest = false;

    // The helper object
    IabHelper mHelper;
    PhotoSettings mSettings;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Requested before super.onCreate because a window feature must be requested before any
        // content is added to the window.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        mContext = this;
        mSettings = new PhotoSettings(MyAccountOld.this);
        mSettings.EnableMobileWebCam(true);
        applicationBase = ApplicationBase.getInstance();

        notifyServerStart = new CustomHander() {
            @Override
            public void UIMessage(Message m) {
                progress();
            }
        };
        notifyServerOk = new CustomHander() {
            @Override
            public void UIMessage(Message m) {

                cancelProgress();
                btnRefresh.performClick();
            }
        };
        notifyServerFailed = new CustomHander() {
            @Override
            public void UIMessage(Message m) {
                cancelProgress();
            }
        };

        // If setup throws, clearing canBuyFlag makes buyProcess send the user to the web subscribe
        // page instead of the billing flow.
        try {
            iabStartSetup();
        } catch (Exception e) {
            canBuyFlag = false;
        }
        // Both calls only register listeners. Nothing is bought until the user checks a button in
        // radioGroupType.
        addBuyUI();
        buyProcess();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The running flag is read from two places, shared preferences and the static CoreParams
        // field. When either is set and the user is not logged on, Splash is started with
        // toRestart.
        boolean coreActivityIsRunning = mSettings.getMSharedPrefs().getBoolean(
                "coreActivityIsRunning", false);
        if (!IsLogon() && (coreActivityIsRunning || CoreParams.coreActivityIsRunning)) {
            Intent intent = new Intent(MyAccountOld.this, Splash.class);
            intent.putExtra("toRestart", true);
            MyAccountOld.this.startActivity(intent);
        }
    }

    public void progress() {
        // Returns early if the dialog is already up, so repeated start messages reuse one dialog
        // instead of stacking several.
        if (progressDialog != null
                && progressDialog.isShowing())
            return;

        progressDialog = new ProgressDialog(this);
        progressDialog.show();

        progressDialog.setIndeterminate(true);
        progressDialog.setMessage("Verifying...");
        // The back key can cancel the dialog, but a touch outside it cannot.
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
    }

    private void cancelProgress() {

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Runs setup on a new thread and sends message 2 to the MessageHandler after iabStartSetup
     * returns. The setup callback fires separately, so message 2 does not mean that setup or the
     * inventory query has finished.
     */
    private void checkIabEnv() {
        MessageHandler mmsgHandler = new MessageHandler(this);
        ShowProgressBar("", 0, "Checking your deviece...");
        new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    iabStartSetup();
                } catch (Exception e) {
                    canBuyFlag = false;
                }
                mmsgHandler.sendEmptyMessage(2);
            }
        }).start();
    }

    /**
     * Creates a new helper on every call and replaces mHelper. Setup success leads to an inventory
     * query; failure clears canBuyFlag.
     */
    private void iabStartSetup() {
        // Create the helper, passing it our context and the public key to verify signatures with
        Log.d(TAG, "Creating IAB helper.");
        mHelper = new IabHelper(mContext, base64EncodedPublicKey);

        // Debug logging is enabled unless purchaseTest is set
        if (purchaseTest) {
            mHelper.enableDebugLogging(false);
        } else {
            mHelper.enableDebugLogging(true);
        }

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        Log.d(TAG, "Starting setup.");
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                Log.d(TAG, "Setup finished.");
                if (!result.isSuccess()) {
                    canBuyFlag = false;
                    return;
                }
                Log.d(TAG, "Setup successful. Querying inventory.");
                // Querying right after setup lets purchases that were paid for but never consumed
                // be consumed and reported now.
                mHelper.queryInventoryAsync(mGotInventoryListener);
            }
        });
    }

    /**
     * Wires the image/video switch and the two account-web-page links.
     */
    private void addBuyUI() {
        final Button btge1 = (Button) findViewById(R.id.radioGroupType_ge1);
        final Button btge2 = (Button) findViewById(R.id.radioGroupType_ge2);
        final Button btge3 = (Button) findViewById(R.id.radioGroupType_ge3);
        final Button btge4 = (Button) findViewById(R.id.radioGroupType_ge4);
        final Button btge5 = (Button) findViewById(R.id.radioGroupType_ge5);

        final Button btbuy1 = (Button) findViewById(R.id.radioButtonMonth_video);
        final Button btbuy2 = (Button) findViewById(R.id.radioButtonYear_video);
        final Button btbuy3 = (Button) findViewById(R.id.radioButtonMonth);
        final Button btbuy4 = (Button) findViewById(R.id.radioButtonYear);

        final TextView buyTipTextView = (TextView) findViewById(R.id.select_service_tip);
        final TextView buyTipTextView2 = (TextView) findViewById(R.id.select_service_tip2);


        RadioGroup radioGroup = (RadioGroup) findViewById(R.id.radioGroupImageOrVideo);
        // The button is checked before the listener is attached, so the listener does not run for
        // this first selection. The layout's starting visibilities therefore have to match the
        // video case.
        radioGroup.check(R.id.radioButtonvideo);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int id) {

                // INVISIBLE keeps a button's space in the layout, while GONE removes it. Video
                // mode shows btbuy1 and btbuy2, image mode shows btbuy3 and btbuy4, and the btge
                // spacers switch between the two states.
                switch (id) {

                    case R.id.radioButtonvideo:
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
                        break;

                    case R.id.radioButtonimage:
                        btge5.setVisibility(View.INVISIBLE);
                        btge4.setVisibility(View.INVISIBLE);
                        btge3.setVisibility(View.INVISIBLE);
                        btge2.setVisibility(View.GONE);
                        btge1.setVisibility(View.GONE);

                        btbuy4.setVisibility(View.VISIBLE);
                        btbuy3.setVisibility(View.VISIBLE);
                        btbuy2.setVisibility(View.GONE);
                        btbuy1.setVisibility(View.GONE);

                        buyTipTextView.setVisibility(View.GONE);
                        buyTipTextView2.setVisibility(View.VISIBLE);
                        break;

                    default:
                        break;
                }
            }
        });

        // The link is an auto-logon URL whose gotoURL parameter names the target page, and both
        // carry the session id.
        String s1 = AppBase.getInstance().GetUrlBase() + LocalResource.getInstance().GetString("API_AutoLogon")
                + "?sesID=" + ApplicationBase.getInstance().sessionID;
        String s2 = AppBase.getInstance().GetUrlBase()
                + this.getString(LocalResource.getInstance().GetStringID("API_managesub"))
                + "?sesID=" + ApplicationBase.getInstance().sessionID;
        // The target URL is encoded so that its own query stays inside the gotoURL value. For
        // example, "?sesID=abc" becomes "%3FsesID%3Dabc" instead of adding a second sesID to the
        // outer URL.
        final Uri uri = Uri.parse(s1
                + "&gotoURL="
                + URLEncoder.encode(s2));

        TextView textView = (TextView) findViewById(R.id.myaccount_more);
        textView.setTextColor(Color.rgb(42, 115, 190));
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                // Opens the page in the browser as a separate task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });
        // Same auto-logon pattern as above, here pointing at API_managesub2 for the manage link.
        String s3 = AppBase.getInstance().GetUrlBase() + LocalResource.getInstance().GetString("API_AutoLogon")
                + "?sesID=" + ApplicationBase.getInstance().sessionID;
        String s4 = AppBase.getInstance().GetUrlBase()
                + this.getString(LocalResource.getInstance().GetStringID("API_managesub2"))
                + "?sesID=" + ApplicationBase.getInstance().sessionID;
        final Uri uri2 = Uri.parse(s3
                + "&gotoURL="
                + URLEncoder.encode(s4));
        textView = (TextView) findViewById(R.id.myaccount_manage);
        textView.setTextColor(Color.rgb(42, 115, 190));
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, uri2);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });
    }

    /**
     * Maps the checked button to a product id and either launches the billing flow or opens the
     * web subscribe page.
     */
    public void buyProcess() {
        RadioGroup radioGroup = (RadioGroup) findViewById(R.id.radioGroupType);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int id) {

                // Any id not listed, including radioButtonMonth, falls through to SKU_MONTH.
                String choose = SKU_MONTH;
                switch (id) {
                    case R.id.radioButtonMonth_video:
                        choose = SKU_MONTH_video;
                        break;
                    case R.id.radioButtonYear:
                        choose = SKU_YEAR;
                        break;
                    case R.id.radioButtonYear_video:
                        choose = SKU_YEAR_video;
                        break;
                    case R.id.radioButtonOther:
                        choose = "0";
                        break;
                    case R.id.radioButtonMonth:
                    default:
                        choose = SKU_MONTH;
                        break;
                }
                // After every attempt the code below checks radioButtonOther, which fires this
                // listener again with "0". Returning here stops that reset from starting another
                // purchase. The reset also lets the same plan be chosen again, because a
                // RadioGroup only reports changes.
                if ("0".equalsIgnoreCase(choose))
                    return;
                if (canBuyFlag) {
                    try {
                        // Passes an empty developer payload. The result arrives in
                        // mPurchaseFinishedListener through onActivityResult.
                        mHelper.launchPurchaseFlow(activity, choose, RC_REQUEST,
                                mPurchaseFinishedListener, "");
                    } catch (Exception e) {
                        // A launch error is shown to the user, and the group is reset to Other so
                        // that the next selection counts as a change.
                        complain("Error purchasing: " + e.getMessage());
                        final RadioButton btnOther = (RadioButton) findViewById(R.id.radioButtonOther);
                        btnOther.performClick();
                        e.printStackTrace();
                    }
                } else {
                    // Used when billing is unavailable. It opens the subscribe page through the
                    // same auto-logon and gotoURL pattern, then resets the selection.
                    String url = AppBase.getInstance().GetUrlBase() + LocalResource.getInstance().GetString("API_AutoLogon")
                            + "?sesID=" + ApplicationBase.getInstance().sessionID;
                    String urlWebsite = ApplicationBase.getInstance().GetUrlBase() + ApplicationBase.getInstance().getString(LocalResource.getInstance().GetStringID("API_Subscribe")) + "?sesID=" + ApplicationBase.getInstance().sessionID;
                    url = url + "&gotoURL=" + URLEncoder.encode(urlWebsite);
                    Intent i = new Intent();
                    i.setAction(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    startActivity(i);
                    final RadioButton btnOther = (RadioButton) findViewById(R.id.radioButtonOther);
                    btnOther.performClick();
                }
            }
        });
    }

    // We're being destroyed. It's important to dispose of the helper here!
    @Override
    public void onDestroy() {
        // mHelper is set to null even if dispose throws.
        super.onDestroy();
        if (mHelper != null)
            try {
                mHelper.dispose();
            } catch (Exception e) {
                e.printStackTrace();
            }
        mHelper = null;
    }

    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);
            final RadioButton btnOther = (RadioButton) findViewById(R.id.radioButtonOther);
            if (result.isFailure()) {
                complain("Error purchasing: " + result);
                btnOther.performClick();
                return;
            }
            if (!verifyDeveloperPayload(purchase)) {
                complain("Error purchasing. Authenticity verification failed.");
                btnOther.performClick();
                return;
            }

            notifyServerStart.sendEmptyMessage(0);

            Log.d(TAG, "Purchase successful.");
            consume(purchase);
            btnOther.performClick();
        }

        // Consumes only the four known product ids. The four branches differ only in their log
        // text. Any other id is neither consumed nor reported to the server.
        private void consume(Purchase purchase) {

            if (purchase.getSku().equals(SKU_MONTH)) {
                Log.d(TAG, "Purchase is 5056. Starting consumption.");
                mHelper.consumeAsync(purchase, mConsumeFinishedListener);
            } else if (purchase.getSku().equals(SKU_YEAR)) {
                Log.d(TAG, "Purchase is premium upgrade. Congratulating user.");
                mHelper.consumeAsync(purchase, mConsumeFinishedListener);
            } else if (purchase.getSku().equals(SKU_MONTH_video)) {
                Log.d(TAG, "Purchase is premium upgrade. Congratulating user.");
                mHelper.consumeAsync(purchase, mConsumeFinishedListener);
            } else if (purchase.getSku().equals(SKU_YEAR_video)) {
                Log.d(TAG, "Purchase is premium upgrade. Congratulating user.");
                mHelper.consumeAsync(purchase, mConsumeFinishedListener);
            }
        }
    };
    // Called when consumption is complete
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener =
            new IabHelper.OnConsumeFinishedListener() {
                // On success, the server is notified on a worker thread and the account is
                // refreshed at once, without waiting for the reply. notifyServerOk clicks
                // btnRefresh again after the server confirms, so one purchase can cause two
                // refreshes.
                @Override
                public void onConsumeFinished(Purchase purchase, IabResult result) {
                    Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

                    if (result.isSuccess()) {
                        logd("You had consumed " + purchase.getSku() + ". Then notify server.");
                        // update purchase state on server
                        notifyServer(purchase);

                        Log.d(TAG, "Consumption successful. Provisioning.");
                        refreshByBuyone = true;
                        btnRefresh.performClick();

                    } else {
                        complain("Error while consuming: " + result);
                    }
                    Log.d(TAG, "End consumption flow.");
                }
            };

    // Callback for when the inventory query is finished
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result,
                                             Inventory inventory) {
            long start = System.currentTimeMillis();
            Log.d(TAG, "Query inventory finished.");

            // Is it a failure?
            if (result.isFailure()) {
                complain("Failed to query inventory: " + result);
                return;
            }

            Log.d(TAG, "Query inventory was successful.");

            /*
             * Check for items we own and consume the first one whose
             * developer payload passes verifyDeveloperPayload().
             */
            Purchase gasPurchase = inventory.getPurchase(SKU_MONTH);
            if (gasPurchase != null && verifyDeveloperPayload(gasPurchase)) {
                Log.d(TAG, " Consuming it.");
                mHelper.consumeAsync(inventory.getPurchase(SKU_MONTH),
                        mConsumeFinishedListener);
                return;
            }

            gasPurchase = inventory.getPurchase(SKU_YEAR);
            if (gasPurchase != null && verifyDeveloperPayload(gasPurchase)) {
                Log.d(TAG, " Consuming it.");
                mHelper.consumeAsync(inventory.getPurchase(SKU_YEAR),
                        mConsumeFinishedListener);
                return;
            }

            gasPurchase = inventory.getPurchase(SKU_MONTH_video);
            if (gasPurchase != null && verifyDeveloperPayload(gasPurchase)) {
                Log.d(TAG, " Consuming it.");
                mHelper.consumeAsync(inventory.getPurchase(SKU_MONTH_video),
                        mConsumeFinishedListener);
                return;
            }

            gasPurchase = inventory.getPurchase(SKU_YEAR_video);
            if (gasPurchase != null && verifyDeveloperPayload(gasPurchase)) {
                Log.d(TAG, " Consuming it.");
                mHelper.consumeAsync(inventory.getPurchase(SKU_YEAR_video),
                        mConsumeFinishedListener);
                return;
            }

            // Reached only when none of the four products is owned. It logs the milliseconds spent
            // in this callback.
            Log.e("iabStartSetup2", (System.currentTimeMillis() - start) + "");
        }
    };


    /**
     * The purchase flow finishes through this forwarding. If a result is not handed to mHelper,
     * mPurchaseFinishedListener is never called.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);

        // Pass on the activity result to the helper for handling
        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            // IABUtil couldn't handle this result; let super handle it by default.
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            Log.d(TAG, "onActivityResult handled by IABUtil.");
        }
    }

    /**
     * Logs the developer payload of a purchase; every purchase is accepted.
     */
    boolean verifyDeveloperPayload(Purchase p) {
        String payload = p.getDeveloperPayload();

        Log.d(TAG, "payload: " + payload);

        return true;
    }

    /**
     * Starts a new thread for each call. The run method synchronizes on its own new Runnable, so
     * two notifications do not wait for each other. Status "0" counts as success. Any other
     * non-null result sends its Description in the message. A null result sends no message at all.
     */
    public void notifyServer(final Purchase p) {
        Runnable r = new Runnable() {
            @Override
            public synchronized void run() {
                FuncResult fr = applicationBase.apiUtil.PurchaseFinishedNotifyServer(p.getPackageName(), p.getSku(), p.getToken());
                if (fr != null && fr.status.equals("0")) {
                    notifyServerOk.sendEmptyMessage(0);
                } else {
                    if (fr != null) {
                        Message mmsg = new Message();
                        mmsg.obj = fr.Description;
                        notifyServerFailed.sendMessage(mmsg);
                    }

                }
            }
        };
        Thread t = new Thread(r);
        t.start();
    }

    /**
     * Logs the message, then shows it in a dialog.
     */
    void complain(String message) {
        Log.e(TAG, "**** TrivialDrive Error: " + message);
        alert("Error: " + message);
    }

    @Override
    public void alert(String message) {
        // A null listener on the OK button means a tap only closes the dialog.
        AlertDialog.Builder bld = new AlertDialog.Builder(this);
        bld.setMessage(message);
        bld.setNeutralButton("OK", null);
        Log.d(TAG, "Showing alert dialog: " + message);
        bld.create().show();
    }

    /**
     * Only writes to the log, despite the wording. No dialog is shown.
     */
    void logd(String message) {
        Log.d(TAG, "Showing alert dialog: " + message);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

}
