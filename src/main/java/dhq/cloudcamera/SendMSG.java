/*
 * Lets the user write a support message, packs the app's log and crash folders into one archive,
 * uploads it, and then sends a report that holds the message, app version, device details and the
 * folder the archive went to. onCreate wires the screen. Two buttons show or hide the message form
 * through expandCollapseAction, two open web pages, and the send button checks the text length and
 * starts a worker thread. That thread opens a progress dialog on the UI thread, calls
 * compressFiles, and passes the archive to sendProcess, which does the network calls and reports
 * back through runOnUiThread. The progress dialog is closed either in the missing-archive branch
 * or at the end of sendProcess.
 */
package dhq.cloudcamera;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import dhq.common.api.APISendLogInfo;
import dhq.common.api.APIUpload_Dropbox;
import dhq.common.data.FuncResult;
import dhq.common.util.ApplicationBase;
import dhq.common.util.FileUtil;
import dhq.common.util.LanguageUtils;
import dhq.common.util.LocalResource;
import dhq.common.util.PathUtil;
import dhq.common.util.StringUtil;
import dhq.common.util.xlog.XLog;

import java.io.File;
import java.util.Date;

public class SendMSG extends dhq.common.ui.ActivityBase {
    /**
     * Chooses the layout state for expandCollapseAction: Expand shows the message form, and
     * Collapse hides it and brings back the button that opens it.
     */
    public enum ShowAction {
        Expand,
        Collapse
    }

    /**
     * Closes the screen. It takes a View so that it fits the click-handler signature, and it
     * ignores that View.
     */
    public void cancelSent(View btn) {
        finish();
    }

    @Override
    public void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.send_logs);
        findViewById(R.id.cancelSendMSG).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The cancel button only folds the form away and leaves the activity open.
                // cancelSent is the method that finishes the activity.
                expandCollapseAction(ShowAction.Collapse);
            }
        });

        findViewById(R.id.support_sendlog).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                expandCollapseAction(ShowAction.Expand);
            }
        });

        findViewById(R.id.support_DTA).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The app's current locale tag is appended as the lang query parameter, so the
                // page opens in the language the app is using.
                String lang = LanguageUtils.getAppNowLocaleURLTag(SendMSG.this);
                String downUrl = "https://www.vendor.example/downloads/RemoteDesktop.aspx?lang=" + lang;

                // A generic VIEW intent lets the system choose the app that opens the link.
                Intent it = new Intent("android.intent.action.VIEW", Uri.parse(downUrl));
                startActivity(it);

            }
        });
        findViewById(R.id.support_page).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String lang = LanguageUtils.getAppNowLocaleURLTag(SendMSG.this);
                String url = "https://www.camera.example/Support/Support.aspx?lang=" + lang;

                Intent it = new Intent("android.intent.action.VIEW", Uri.parse(url));
                startActivity(it);

            }
        });
        // These views are final so the anonymous listeners below can capture them.
        final EditText editor = (EditText) findViewById(R.id.contentMSG);
        final TextView textminnumtip = (TextView) findViewById(R.id.contentLengthTip);
        final TextView textnum = (TextView) findViewById(R.id.contentFinishedNum);
        // "Content length should be no less than 40 characters."
        editor.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every edit resets the minimum-length tip to plain grey, which undoes the red
                // warning that the send button sets on short text.
                textminnumtip.setBackgroundColor(0);
                textminnumtip.setTextColor(Color.parseColor("#757575"));
                // The counter is rebuilt from the whole text on each change. For example, 57
                // characters show "(57 / 2000)". This listener only displays the 2000 figure and
                // does not enforce it.
                int allCount = editor.getText().length();
                String endstr = "(" + allCount + " / 2000)";
                textnum.setText(endstr);

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        final View sendmsg = findViewById(R.id.sendMsg);
        sendmsg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String contentStr = editor.getText().toString();
                // Text shorter than 40 characters is rejected before any work starts: the tip
                // turns red with white text and the method returns. A 39-character message is
                // refused and a 40-character one goes through.
                if (contentStr.length() < 40) {
                    textminnumtip.setBackgroundColor(0xffff0000);
                    textminnumtip.setTextColor(0xffffffff);
                    return;
                }
                // Compression and the network calls run on a separate thread so the UI thread is
                // not blocked.
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        try {

                            // Hiding the keyboard and opening the progress dialog must happen on
                            // the UI thread. They are posted there, so compression may already be
                            // running when they take effect.
                            runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    InputMethodManager imm = (InputMethodManager) getBaseContext().getSystemService(INPUT_METHOD_SERVICE);
                                    if (imm != null) {
                                        imm.hideSoftInputFromWindow(editor.getWindowToken(), 2);
                                    }
                                    ShowProgressBar(LocalResource.getInstance().GetString("Sending_text"));

                                }
                            });

                            // compressFiles reports nothing back. Whether log.zip exists
                            // afterwards is the only sign that it worked.
                            compressFiles();

                            String pathZip = PathUtil.GetAppPrivatePath() + "log.zip";

                            File zipFile = new File(pathZip);
                            if (zipFile.exists()) {
                                XLog.logINFOToFile("Send MSG", "zipFile length = " + zipFile.length());
                                sendProcess(contentStr, editor, zipFile);
                            } else {
                                // Without an archive, sendProcess is never called. The failure
                                // toast is shown and the progress dialog opened above is closed
                                // here.
                                runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        showToastInCenter(LocalResource.getInstance().GetString("Send_logs_failed"));
                                        DestroyProgressBar();
                                    }
                                });
                            }
                        } catch (Exception e) {
                            // Exceptions are only printed, and this path does not close the
                            // progress dialog.
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        });

        dhq.util.Utils.setStatusBarColor(this);
    }

    /**
     * Archives both the logfile/ and crash/ folders under the app's private path into a single
     * log.zip in that same path. The caller and sendProcess depend on this fixed name and
     * location.
     */
    private void compressFiles() {
        String appPath = PathUtil.GetAppPrivatePath();
        String path = appPath + "logfile/";
        String crashPath = appPath + "crash/";
        FileUtil.compressToZip(new String[]{path, crashPath}, appPath, "log.zip");
    }

    /**
     * Runs on the worker thread. It builds a name from the user name and the current time, uploads
     * the archive under that name, and sends the text report only if the upload succeeded. Every
     * branch ends by closing the progress dialog on the UI thread.
     */
    private void sendProcess(final String msg, final EditText etx, File zippedFile) {
        //email subject
        String subject = LocalResource.getInstance().GetString("EventLog_subject");
        final String to = "support@vendor.example";
        String deviceInfo = "";
        try {
            // Build.VERSION.BASE_OS exists from API 23, so the full device line is built only from
            // that level. Below it the device info stays empty. The catch branch builds the same
            // fields without BASE_OS.
            deviceInfo = Build.VERSION.SDK_INT >= 23
                    ? Build.VERSION.BASE_OS + " -- " + Build.DEVICE + " -- " + Build.BRAND + " -- " + Build.HARDWARE
                    + " -- " + Build.MODEL + " -- " + Build.VERSION.SDK_INT : "";
        } catch (Exception e) {
            e.printStackTrace();
            deviceInfo = " -- " + Build.DEVICE + " -- " + Build.BRAND + " -- " + Build.HARDWARE + " -- " + Build.MODEL
                    + " -- " + Build.VERSION.SDK_INT;
        }
        String userName = "";
        try {
            // If the customer or user name lookup throws, userName stays empty and the upload name
            // starts with the underscore.
            userName = ApplicationBase.getInstance().Customer.Username;

        } catch (Exception e) {
            e.printStackTrace();
        }
        Date date = new Date(System.currentTimeMillis());
        // For user "u1" the name becomes "u1_" followed by the timestamp in yyyy-MM-dd_HH_mm_ss
        // form and "_cc". It is unique to the second and serves both as the upload name and as the
        // folder quoted in the report.
        String dataStr = "_" + StringUtil.DateToStrWithFormat(date, "yyyy-MM-dd_HH_mm_ss") + "_cc";
        dataStr = userName + dataStr;
        String head = "The event logs from user " + userName + ".";
        // The report is built in sections: app version, the user's own text, device info, and the
        // storage path that embeds dataStr, so the report points to its matching upload.
        String append = "\n\n\n------------------ App info -----------------------------\n\n"
                + ApplicationBase.getInstance().GetAppVersion()
                + "\n\n\n------------------ User info -----------------------------\n\n"
                + msg
                + "\n\n\n------------------ Device info ---------------------------\n\n"
                + deviceInfo
                + "\n\n\n------------------ Info logs -----------------------------\n\n" + "DropBox path:\n\\\\VendorSupport\\Dev-Support-Software-Log"
                + "\\AndroidUser\\" + dataStr + "\\log.zip\n\n";
        final String body = head + append;

        FuncResult result = null;
        if (zippedFile != null) {
            XLog.logINFOToFile("Send MSG", "upload zipFile to dropbox!");
            // The upload is a blocking request on this worker thread, and its FuncResult decides
            // whether the report is sent.
            APIUpload_Dropbox apiupload = new APIUpload_Dropbox(dataStr, zippedFile, true);
            result = apiupload.StartRequest();

            // an empty archive counts as uploaded
            if (zippedFile.length() <= 0) {
                result.Result = true;
            }
        }
        // A null result, which happens when no archive was passed, counts as failure. In that case
        // no report is sent.
        if (result == null || result.Result == false) {
            XLog.logINFOToFile("Send MSG", "upload zipFile to dropbox = false.");
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    showToastInCenter(LocalResource.getInstance().GetString("Send_logs_failed"));
                }
            });
        } else {

            XLog.logINFOToFile("Send MSG", "upload zipFile to dropbox = true.");
            // The report goes out only after a successful upload. When it succeeds, the editor is
            // cleared so the same text is not submitted twice.
            APISendLogInfo api = new APISendLogInfo(to, subject, body);
            FuncResult funcResult = api.StartRequest();
            if (funcResult.Result) {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        showTips(LocalResource.getInstance().GetString("Send_logs_ok"));
                        etx.setText("");
                    }
                });

            } else {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        showToastInCenter(LocalResource.getInstance().GetString("Send_logs_failed"));
                    }
                });
            }
        }
        // Runs after every branch above, so the progress dialog opened in the send handler is
        // always closed once sendProcess returns normally.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                DestroyProgressBar();
            }
        });
    }

    /**
     * Opens WatchTutorialByWebView. The View parameter fits the click-handler signature and is not
     * used.
     */
    public void playTutorial(View btn) {
        Intent it = new Intent().setClass(this, WatchTutorialByWebView.class);
        startActivity(it);
    }

    /**
     * All four form views get the same visibility, and the entry button always gets the opposite
     * one. So the entry button and the form are never shown together.
     */
    public void expandCollapseAction(ShowAction showAction) {
        int vis = showAction == ShowAction.Expand ? View.VISIBLE : View.GONE;
        findViewById(R.id.sendDes).setVisibility(vis);
        findViewById(R.id.contentMSG).setVisibility(vis);
        findViewById(R.id.editorDes).setVisibility(vis);
        findViewById(R.id.sendBtns).setVisibility(vis);

        findViewById(R.id.support_sendlog).setVisibility(showAction == ShowAction.Expand ? View.GONE : View.VISIBLE);
    }
}
