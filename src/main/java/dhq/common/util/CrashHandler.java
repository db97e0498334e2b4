/*
 * Installs itself as the process-wide handler for uncaught exceptions and turns each crash into a
 * text report. On a crash, handleException shows a toast from a helper thread, builds the report
 * with collectCrashInfo and writes it to a timestamped file in the crash temporary folder.
 * sendPreviousReportsToServer then picks the newest file there, offers it through an email chooser
 * with log files attached, and deletes it. The crashfile field carries the report path between
 * these steps, so the save, the pick and the delete must run in that order. Afterwards control
 * passes to the handler that was installed before init, or the process is killed.
 */
package dhq.common.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

    public static final String TAG = "CrashHandler";
    public static final boolean DEBUG = true;
    private static CrashHandler INSTANCE;
    private static final String VERSION_NAME = "versionName";
    private static final String VERSION_CODE = "versionCode";
    private static final String CRASH_REPORTER_EXTENSION = ".txt";
    /**
     * Path of the current report file: set by saveCrashInfoToFile, replaced by checkPreviousError
     * and sendPreviousReportsToServer, and read by deleteErrorFile.
     */
    private String crashfile = "";
    public Context mContext;
    /**
     * The handler that was the default before init, kept so that crashes can still be passed on to
     * it.
     */
    protected Thread.UncaughtExceptionHandler mDefaultHandler;

    /**
     * Creates the shared instance on the first call and returns that same instance on later calls.
     */
    public static CrashHandler getInstance() {
        if (INSTANCE == null)
            INSTANCE = new CrashHandler();

        return INSTANCE;
    }

    /**
     * Must run before any crash is to be caught. It stores the context used for toasts, resources
     * and intents, and keeps the earlier default handler before replacing it with this one.
     */
    public void init(Context ctx) {
        mContext = ctx;
        mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        boolean handled = true;

        // In this class handleException returns true on every path, so the branch below depends
        // only on whether an earlier default handler exists.
        handled = handleException(e);

        if (handled && mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(t, e); //let default handler handle
        } else {
            // With no earlier handler, the process is killed after a 3 second pause, during which
            // the toast thread started in handleException can still run.
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e1) {
                Log.e(TAG, "Error : ", e1);
            }

            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(0);
        }
    }

    protected boolean handleException(final Throwable ex) {
        // A null throwable skips the toast, the report and the email entirely.
        if (ex == null) {
            return true;
        }

        final String msg = ex.getLocalizedMessage();
        // Toast needs a Looper on the thread that shows it, so a new thread prepares one and then
        // loops to keep the toast alive while the crashing thread carries on.
        new Thread() {
            public void run() {
                Looper.prepare();
                int id = LocalResource.getInstance().GetStringID("sys_error_occur");
                // Uses a built-in prefix when the resource id is not positive, and fixed text when
                // the exception has no message; for example, id 0 with a null message gives the
                // built-in prefix followed by unknown error.
                String errorMsg = (id > 0 ? mContext.getString(id) : "System error occurred: ") + (msg != null ? msg : "unknown error");
                Toast.makeText(mContext, errorMsg, Toast.LENGTH_LONG).show();
                Looper.loop();
            }
        }.start();

        final String Report = collectCrashInfo(ex, mContext);

        // The report is saved before sending because sendPreviousReportsToServer reads the newest
        // file in the crash folder, which is normally the one just written.
        saveCrashInfoToFile(Report);

        sendPreviousReportsToServer();

        return true;
    }

    /**
     * Sends the report as the body of a single email through a chooser; NEW_TASK is added because
     * the chooser is started from a stored Context, which need not be an activity.
     */
    private void sendCrashInfoToDev_old(String report) {
        Intent sendReport = new Intent(Intent.ACTION_SEND);

        sendReport.putExtra(Intent.EXTRA_EMAIL, new String[]{mContext.getString(LocalResource.getInstance().GetStringID("sys_error_reportemail"))});
        sendReport.putExtra(Intent.EXTRA_TEXT, report);
        sendReport.putExtra(Intent.EXTRA_SUBJECT, mContext.getString(LocalResource.getInstance().GetStringID("sys_error_reportsubject")));

        sendReport.setType("message/rfc822");
        try {
            Intent intent = Intent.createChooser(sendReport, "Choose Email Client");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            mContext.startActivity(intent);

        } catch (Exception e) {
            android.util.Log.e("ERROR", e.getMessage());
        }
    }


    /**
     * Opens an email chooser with the report as its body and, on API 24 and above, attaches the
     * two log files under the app private path as content URIs.
     */
    private void sendCrashInfoToDev(String report) {
        try {
            int emailRes = LocalResource.getInstance().GetStringID("sys_error_reportemail");
            int subjectRes = LocalResource.getInstance().GetStringID("sys_error_reportsubject");

            String defaultEmail = "support@mail.example";
            String defaultSubject = "An error has occurred.";

            ArrayList<Uri> attachmentUris = createAttachmentUris(PathUtil.GetAppPrivatePath() + "logfile/WebRTC_log", PathUtil.GetAppPrivatePath() + "logfile/log");

            String email = defaultEmail;
            String subject = defaultSubject;

            // Resource values replace the built-in address and subject only when both ids are
            // positive; if either one is missing, both defaults are kept.
            if (emailRes > 0 && subjectRes > 0) {
                email = mContext.getString(emailRes);
                subject = mContext.getString(subjectRes);
            }

            Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            emailIntent.putExtra(Intent.EXTRA_TEXT, report);

            // Below Android N the attachment list is built but never added, so only the text body
            // goes out.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, attachmentUris);
                // Read permission lets the chosen email app open the FileProvider URIs.
                emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                emailIntent.setType("*/*");
            } else {
                emailIntent.setType("text/plain");
            }

            Intent chooser = Intent.createChooser(emailIntent, LocalResource.getInstance().GetString("choose_email_client"));
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            mContext.startActivity(chooser);
        } catch (Exception e) {
            Log.e("CrashReport", "Failed to launch email client", e);
        }
    }



    //save to locale
    private boolean saveCrashInfoToFile(String crashInfo) {
        // Besides the separate per-crash file, the report is also passed to LogUtil for the shared
        // crash log.
        LogUtil.saveInfoToFile(0, "crash", "catch", crashInfo, "cc_crashlog.txt");

        // Returns true once the file is written; any exception is logged and gives false.
        try {
            // Each report gets its own name from the current time in milliseconds, so later
            // crashes do not overwrite earlier ones.
            crashfile = PathUtil.GetTemporaryFolder("crash") + "crash_" + System.currentTimeMillis() + CRASH_REPORTER_EXTENSION;
            File report = new File(crashfile);
            Log.d(TAG, "an error occured while writing report file..." + crashfile);

            report.createNewFile();

            FileOutputStream trace = new FileOutputStream(report);
            trace.write(crashInfo.getBytes());
            trace.flush();
            trace.close();

            return true;
        } catch (Exception e) {
            Log.e(TAG, "an error occured while writing report file...", e);
        }
        return false;
    }

    /**
     * Returns the path of the most recently modified file in the crash folder and sets crashfile
     * to it, or returns an empty string when the folder is missing, empty or unreadable.
     */
    private String checkPreviousError() {
        String path = "";
        try {
            File crashDir = new File(PathUtil.GetTemporaryFolder("crash"));

            if (crashDir.exists()) {
                File[] directory = crashDir.listFiles();

                // newest file first
                Arrays.sort(directory, new java.util.Comparator<File>() {
                    @Override
                    public boolean equals(Object object) {
                        return true;
                    }

                    @Override
                    public int compare(File object1, File object2) {
                        // Orders newer files first. For example, lastModified 2000 against 1000
                        // gives a diff of 1000 and returns -1, so the 2000 file comes first. The
                        // long difference is judged by its sign rather than cast to int.
                        long diff = object1.lastModified() - object2.lastModified();
                        if (diff > 0)
                            return -1;

                        if (diff == 0)
                            return 0;

                        return 1;
                    }
                });

                // Any failure here, such as an empty folder leaving no index 0 or listFiles giving
                // null earlier, falls to the catch and leaves path empty.
                crashfile = directory[0].getAbsolutePath();
                File f = new File(crashfile);
                if (f.exists()) {
                    path = crashfile;
                }
            }
        } catch (Exception e) {
        }

        return path;
    }

    /** Deletes the crash report just handed on, so it is offered only once. */
    public void deleteErrorFile() {
        if (!TextUtils.isEmpty(crashfile))
            new File(crashfile).delete();
    }

    /**
     * Reads the newest crash report into a string, hands it to sendCrashInfoToDev, then deletes
     * the file. sendCrashInfoToDev catches its own failures, so the file is deleted even when no
     * email app could be started.
     */
    public void sendPreviousReportsToServer() {
        String path = checkPreviousError();
        if (TextUtils.isEmpty(path))
            return;

        // Setting crashfile here makes deleteErrorFile remove exactly the file that was read.
        crashfile = path;

        File f = new File(crashfile);

        try (java.io.FileInputStream fis = new java.io.FileInputStream(f);) {
            // Reads in 10 KB chunks, decoding each chunk with the platform default charset and
            // appending it, until read returns no more bytes.
            byte[] bs = new byte[1024 * 10];

            int size = 0;
            StringBuilder builder = new StringBuilder();
            while ((size = fis.read(bs, 0, bs.length)) > 0) {
                builder.append(new String(bs, 0, size));
            }
            sendCrashInfoToDev(builder.toString());
            deleteErrorFile();
        } catch (FileNotFoundException e) {
            Log.e("CrashHandler", "Crash file not found", e);
        } catch (IOException e) {
            Log.e("CrashHandler", "Read crash file error", e);
        } catch (Exception e) {
            Log.e("CrashHandler", "sendPreviousReportsToServer error", e);
        }
    }

    /**
     * Builds the report text: the date, package name, API level, version name and code, every
     * declared Build field, the stack trace between dashed lines, and the current customer id.
     */
    public String collectCrashInfo(Throwable ex, Context ctx) {
        StringWriter stackTrace = new StringWriter();
        PrintWriter errorReport = new PrintWriter(stackTrace);
        try {
            //** Add Current Date and Time **
            errorReport.append("Date  : " + new Date().toLocaleString() + "\n");

            // If the package lookup fails, the package lines are left out and the rest of the
            // report is still built.
            PackageInfo pinfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(),
                    PackageManager.GET_ACTIVITIES);

            if (pinfo != null) {
                errorReport.append("AppName : ");
                errorReport.append(pinfo.packageName + "\n");

                errorReport.append("ApiLevel : ");
                errorReport.append(Build.VERSION.SDK_INT + "\n");

                errorReport.append(VERSION_NAME + " : ");
                errorReport.append((pinfo.versionName == null ? "not set" : pinfo.versionName) + "\n");

                errorReport.append(VERSION_CODE + " : ");
                errorReport.append(pinfo.versionCode + "\n");
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Error while collect package info", e);
        }

        // Each field is read as a static with get(null); any field that cannot be read is logged
        // and skipped without stopping the loop.
        for (Field field : Build.class.getDeclaredFields()) {
            try {
                field.setAccessible(true);
                errorReport.append(field.getName() + " : " + field.get(null) + "\n");

                Log.d(TAG, field.getName() + " : " + field.get(null));
            } catch (Exception e) {
                Log.e(TAG, "Error while collect crash info", e);
            }
        }
        errorReport.append("\n" + "----------------------------------------\n" + "Error : ");

        ex.printStackTrace(errorReport);
        errorReport.append("\n"
                + "----------------------------------------" + "\n");
        // Writes 0 when no customer is set.
        errorReport.append("CustomerID : "
                + (ApplicationBase.getInstance().Customer != null ? ApplicationBase.getInstance().Customer.CustomerID : 0));

        // The text is taken from the StringWriter before the PrintWriter is closed; the second
        // printStackTrace also sends the trace to standard error.
        String crashInfo = stackTrace.toString();
        errorReport.close();
        ex.printStackTrace();

        return crashInfo;
    }

    /**
     * Starts the given activity in a new task with the toRestart extra set, logs the restart to
     * the crash log, then kills the current process.
     */
    public void restart(Class<?> cls) {
        Intent intent = new Intent(mContext, cls);
        intent.putExtra("toRestart", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
        LogUtil.saveInfoToFile(0, "logfile::", "background", "-----restart(Class<?> cls)", "cc_crashlog.txt");
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }

    /**
     * Turns file paths into FileProvider content URIs under the authority dhq.CloudCamera. Null
     * paths are skipped, and missing or non-regular paths and files the provider rejects are
     * logged and skipped, so the list can be shorter than the input or empty.
     */
    private ArrayList<Uri> createAttachmentUris(String... paths) {
        ArrayList<Uri> uris = new ArrayList<>();

        if (paths == null || paths.length == 0) {
            return uris;
        }

        for (String path : paths) {
            if (path == null) continue;

            File file = new File(path);

            if (file.exists() && file.isFile()) {
                try {
                    Uri uri = FileProvider.getUriForFile(
                            mContext,
                            "dhq.CloudCamera",
                            file
                    );

                    uris.add(uri);
                } catch (IllegalArgumentException e) {
                    Log.e("Attachment", "Failed to get URI for file: " + path, e);
                }
            } else {
                Log.w("Attachment", "File not found or not a regular file: " + path);
            }
        }

        return uris;
    }
}
