/*
 * Uploads the video clip at the head of a shared upload queue to an FTP server as an AsyncTask,
 * resuming partial transfers and retrying after connection errors. doInBackground picks the
 * credentials (a bound license overrides the settings) and derives a remote folder from the clip
 * name. It then connects or reuses a client from FTPClientManager, logs in, creates the folder if
 * the server lacks it, stores or appends the file and stamps its remote modification time. Login
 * state, the current remote folder, the last credentials and the chosen port live in static
 * fields, so each new task starts from what the previous one left. A successful upload removes the
 * clip from the queue and renames a local ".no.mp4" file to ".mp4"; progress and failures are
 * reported through an optional IMSGUpdater.
 */
package dhq.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import dhq.Iface.IMSGUpdater;
import dhq.cloudcamera.CameraService;
import dhq.cloudcamera.R;
import dhq.common.util.ApplicationBase;
import dhq.common.util.LicenseBindManager;
import dhq.common.util.LimitQueue;
import dhq.common.util.LocalResource;
import dhq.common.util.LogUtil;
import dhq.common.util.StringUtil;
import dhq.common.util.xlog.XLog;
import dhq.data.CommonParams;
import dhq.data.CoreParams;
import dhq.ui.AppBase;
import dhq.util.NotificationUtil;
import dhq.util.PhotoSettings;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;

/**
 * Each instance makes one pass over the queue head with up to four connect-and-upload attempts;
 * toUpExecute starts it.
 */
public class UploadFTPVideoTask extends
        AsyncTask<String, String, String> {
    /**
     * Paths of local clips waiting for upload, shared by all tasks. Only the head is read. It is
     * polled after a successful upload or when the local file is gone, and the whole queue is
     * cleared once a run's third attempt fails with a retryable error.
     */
    public static LimitQueue<String> uploadDirs = new LimitQueue<String>(4);
    /**
     * Timestamp shared by ShowUploadInfo and showInfo, so messages from either appear at most once
     * per 100 ms.
     */
    private static long lastUploadedTime = 0;
    private final IMSGUpdater mTextUpdater;
    /**
     * Counts successful uploads across all tasks; it is only incremented, after the modification
     * time is sent.
     */
    public static long uploadedCount = 0;
    /**
     * Whether the pooled session is logged in. It is cleared by StopFTP, after every fresh
     * connect, and when the license credentials change, which forces a new login on the next
     * attempt.
     */
    public static boolean isLogged = false;
    /**
     * Checked at the start of each attempt and after a failed one; set by StopFTP, cleared by
     * StartFTP.
     */
    public static boolean StopUploading = false;
    /**
     * Remote folder the session last changed into. When it matches the folder computed for the
     * next clip, a logged-in session skips login and folder creation. It is reset to "/" whenever
     * the session must be rebuilt.
     */
    private static String uploadDir = "/";
    /**
     * Concatenated login and password of the license used last, compared case-insensitively to
     * detect a credential change.
     */
    private static String last_ftp_pwd = "";
    /**
     * Port choice passed to FTPClientManager. It is flipped between the explicit and implicit
     * value after three failed connects within one task and saved to the preferences.
     */
    public static int portUse = FTPClientManager.PORT_EXPLICIT;

    /**
     * Write half of a lock created per instance. doInBackground takes it first and releases it on
     * each early return and at the end.
     */
    private final Lock mLocker = new ReentrantReadWriteLock().writeLock();
    /**
     * Creation time in milliseconds, written into log lines to tell task instances apart.
     */
    private final String ThreadTag;
    private final SharedPreferences mPrefs;
    private final PhotoSettings mSettings;

    /**
     * Incremented just before connect and decremented right after it returns, so it only grows
     * when connect throws; reaching 3 triggers the port switch after the attempt.
     */
    private int connectTime = 0;

    /**
     * Stops uploading and clears the cached folder and login flag, so the next run after StartFTP
     * logs in again and rechecks the remote folder.
     */
    public static   void  StopFTP()
    {
        StopUploading= true;
        uploadDir = "/";
        isLogged = false;
    }

    /**
     * Re-enables uploading; the session state is left as StopFTP set it.
     */
    public   static  void  StartFTP()
    {
        StopUploading= false;
        LogUtil.editCameraNameInfo("===StartFTP()===");
    }

    /**
     * Package-private. It takes the preferences from the settings and refreshes the UI text right
     * away when an updater is given. The updater may be null, and every use of it in this class is
     * guarded.
     */
    UploadFTPVideoTask(IMSGUpdater aphoWork, PhotoSettings aSettings) {
        mTextUpdater = aphoWork;
        mSettings = aSettings;
        mPrefs = mSettings.getMSharedPrefs();
        if (mTextUpdater != null) {
            mTextUpdater.UpdateText();
        }
        ThreadTag = String.valueOf(System.currentTimeMillis());
        UploadFTPBase.logUtil("296 ==========================LogUtil.editCameraNameInfo=============================");
        LogUtil.editCameraNameInfo("===LogUtil.editCameraNameInfo===");
    }

    /**
     * The folder exists when the server lets the session change into it. An IOException counts
     * as missing.
     */
    public static boolean isPathExists(CustomFTPSClient client,String ftpPath) {
        try {
            return client.changeWorkingDirectory(ftpPath);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Params are ignored; the clip always comes from the queue head. Returns null on every path,
     * so callers learn the outcome only through the updater and the queue.
     */
    @Override
    protected String doInBackground(String... params) {
        mLocker.lock();
        int triedCount = 1;
        // peek leaves the clip queued until its upload is confirmed or its local file is found
        // missing.
        String sourceFile = uploadDirs.peek();
        // An empty queue or an empty path ends the task without touching the server and without
        // calling JobFinished.
        if(sourceFile==null||"".equalsIgnoreCase(sourceFile))
        {
            mLocker.unlock();
            return null;
        }

        // False means the settings' own FTP folder becomes the top remote folder. A bound license
        // that is not a temporary plan uploads into folders at the server root instead.
        boolean isTrueLicenseMode = false;
        String ftpLogin = mSettings.mFTPLogin;
        String ftpPassword = mSettings.mFTPPassword;
        // License credentials win only when both name and password are non-empty; otherwise the
        // settings' credentials stay in use.
        if (LicenseBindManager.selectedLicense != null&& !TextUtils.isEmpty(LicenseBindManager.selectedLicense.mFTPName)&& !TextUtils.isEmpty(LicenseBindManager.selectedLicense.mFTPPwd))
        {
            ftpLogin = LicenseBindManager.selectedLicense.mFTPName;
            ftpPassword = LicenseBindManager.selectedLicense.mFTPPwd;
            isTrueLicenseMode = !LicenseBindManager.selectedLicense.isTempPlan_all;
            String tempLogin = ftpLogin+ftpPassword;
            // A credential pair that differs from last time invalidates the shared login, so the
            // next attempt logs in with the new account instead of keeping the old session.
            if(!tempLogin.equalsIgnoreCase(last_ftp_pwd)&&isLogged)
            {
                isLogged = false;
            }
            last_ftp_pwd = ftpLogin+ftpPassword;
        }


        // The remote file name is the part after the last slash, and a ".no.mp4" suffix is
        // uploaded as ".mp4"; "clip.no.mp4" becomes "clip.mp4".
        String filepath = sourceFile.substring(sourceFile.lastIndexOf("/") + 1);
        if(filepath.endsWith(".no.mp4"))
        {
            filepath =filepath.replace("no.mp4","mp4");
        }
        // fileName is only used to build the folder. At most one of the four alarm-type prefixes
        // is stripped, then "Periodical_" or a bare "Alarm_". For "Alarm_motion_X" the first chain
        // leaves "X"; for "Alarm_X" only the second chain strips "Alarm_".
        String fileName = filepath;
        if (fileName.startsWith("Alarm_motion_"))
            fileName = fileName.substring("Alarm_motion_".length());
        else  if (fileName.startsWith("Alarm_audio_"))
            fileName = fileName.substring("Alarm_audio_".length());
        else  if (fileName.startsWith("Alarm_viewer_"))
            fileName = fileName.substring("Alarm_viewer_".length());
        else  if (fileName.startsWith("Alarm_call_"))
            fileName = fileName.substring("Alarm_call_".length());

        if (fileName.startsWith("Periodical_"))
            fileName = fileName.substring("Periodical_".length());
        else if (fileName.startsWith("Alarm_"))
            fileName = fileName.substring("Alarm_".length());

        // Logs the heap limit against the heap currently allocated before each clip.
        XLog.logINFOToFile("UploadFTPVideoTask", filepath+", video uploaded try. memory all -- hasRequested "+Runtime.getRuntime().maxMemory() + "/"+ Runtime.getRuntime().totalMemory());


        String tempDir ="";

        // The folder comes from fixed positions of the stripped name: the first ten characters and
        // the two at indexes 11 and 12, so that name must be at least 13 characters long.
        // "abcdefghij_kl_rest.mp4" gives "/<FTP dir>/abcdefghij/kl/", or "/abcdefghij/kl/" in
        // license mode.
        if (!isTrueLicenseMode)
            tempDir ="/" + mSettings.mFTPDir + "/" + fileName.substring(0, 10) + "/" + fileName.substring(11, 13) + "/";
        else
            tempDir ="/" + fileName.substring(0, 10) + "/" + fileName.substring(11, 13) + "/";

        UploadFTPBase.logUtil("c==" + filepath);
        // Each pass is one attempt. The loop ends on success or on a failure that is not retried.
        // Otherwise it waits and tries again, up to four attempts in all, stopping early when
        // uploading is stopped or the account has issues.
        while (true) {
            // Only connection-type errors and a 530 reply set this; every other outcome leaves the
            // loop after this attempt.
            boolean isTryAgainNeeded = false;
            // When non-empty after the attempt, this is shown to the user as an error.
            String errorMessage = "";
            LogUtil.editCameraNameInfo("===Start as TrueLicenseMode=== is"+ isTrueLicenseMode+", tempDir = "+tempDir+", uploadDir="+uploadDir);
            UploadFTPBase.logUtil("----------port in use :: " + portUse);
            // The client depends on the current port choice and may still be connected from an
            // earlier task or attempt.
            CustomFTPSClient client =FTPClientManager.getInstance(portUse);
            // A stop requested between attempts ends the loop before any network work.
            if (StopUploading) {
                break;
            }
            // Breaking to this label leaves the attempt with the flags set so far and skips the
            // success bookkeeping.
            reUploadOneFile:
            try {
                // the selected license may have changed since the last attempt
                if (LicenseBindManager.selectedLicense != null
                        && !TextUtils.isEmpty(LicenseBindManager.selectedLicense.mFTPName)
                        && !TextUtils.isEmpty(LicenseBindManager.selectedLicense.mFTPPwd)) {
                    ftpLogin = LicenseBindManager.selectedLicense.mFTPName;
                    ftpPassword = LicenseBindManager.selectedLicense.mFTPPwd;
                    isTrueLicenseMode = !LicenseBindManager.selectedLicense.isTempPlan_all;
                }
                // Missing or empty credentials end the task at once, with no retry.
                if ((ftpLogin != null) && (ftpPassword != null)
                        && (!ftpLogin.equals(""))
                        && (!ftpPassword.equals(""))) {

                    // A reused connection only gets passive mode and socket buffer sizes, which
                    // UploadFTPBase scales by the attempt number.
                    if (client.isConnected()) {
                        client.enterLocalPassiveMode();
                        int socketBufferSize = UploadFTPBase.getSocketSendBufferSize(triedCount);
                        client.setSendDataSocketBufferSize(socketBufferSize);
                        client.setSendBufferSize(socketBufferSize);
                    } else {
                        UploadFTPBase.logUtil("367 !client.isConnected() and try to connect");
                        // The host from resources is resolved here and its address saved as
                        // "ipFTP"; a resolution failure surfaces as UnknownHostException and is
                        // retried.
                        String ftpURL = LocalResource.getInstance().GetString("API_FTPHost");
                        InetAddress inteAddress = InetAddress.getByName(FTPClientManager.getHost(ftpURL));
                        mSettings.SavePreferSettings("ipFTP", inteAddress.getHostAddress());
                        client.setConnectTimeout(10000);
                        client.setDataTimeout(10000);
                        this.connectTime++;
                        client.connect(inteAddress, FTPClientManager.getPort(portUse));
                        this.connectTime--;
                        // The read timeout grows with the attempt: 30 s on the first, 120 s on the
                        // fourth.
                        client.setSoTimeout(30000 * triedCount);
                        UploadFTPBase.logUtil("368 soTimeout * triedCount = 30000 * " +triedCount);
                        client.enterLocalPassiveMode();
                        int socketBufferSize = UploadFTPBase.getSocketSendBufferSize(triedCount);
                        client.setSendDataSocketBufferSize(socketBufferSize);
                        client.setSendBufferSize(socketBufferSize);
                        client.setBufferSize(128 * 1024);
                        // A new connection has no login yet, so the shared flag must drop even if
                        // an earlier session had set it.
                        isLogged = false;
                    }

                    String respondCode;

                    // Fast path for the same session and the same folder. The reply is taken to be
                    // 250 without reading the server's answer to the directory change.
                    if(isLogged&&tempDir.equals(uploadDir))
                    {
                        client.changeWorkingDirectory(uploadDir);
                        respondCode ="250";
                    }
                    else
                    {
                        if (!isLogged) {
                            // Login starts the session at the root, so the cached folder is reset
                            // first to force the folder check below.
                            uploadDir = "/";
                            isLogged = client.login(ftpLogin, ftpPassword);
                        }
                        // A refused login ends the task without retry and without JobFinished; the
                        // clip stays at the head.
                        if (!isLogged) {
                            UploadFTPBase.logUtil("396 !client.isConnected() and try to connect failed");
                            if (mTextUpdater != null)
                                mTextUpdater
                                        .Toast(
                                                LocalResource.getInstance().GetString(
                                                        "PhotoService_logFTPFailed"), 0);

                            mLocker.unlock();
                            return null;
                        }
                        UploadFTPBase.logUtil("403 !client.isConnected() and try to connect ok");
                        if (!tempDir.equals(uploadDir)) {

                            // The target folder is cached for later clips before it is checked or
                            // created.
                            uploadDir = tempDir;
                            LogUtil.editCameraNameInfo("Set  uploadDir to " + uploadDir);

                            boolean isTempDirExists = isPathExists(client, uploadDir);
                            if(!isTempDirExists)
                            {
                                LogUtil.editCameraNameInfo("uploadDir not Exists ");
                                UploadFTPBase.logUtil("404 !tempDir.equals(uploadDir) and !isPathExists, tempDir=" + tempDir);
                                LogUtil.editCameraNameInfo("changeWorkingDirectory (\"/\") firstly!");
                                client.changeWorkingDirectory("/");
                                if (!isTrueLicenseMode) {
                                    // Outside license mode the top folder is replaced by the
                                    // "ftp_dir" preference (default "camera name"; empty falls
                                    // back to the settings value). With uploadDir "/A/p/q/" and
                                    // preference "B", indexOf("/", 1) is 2 and the result is
                                    // "/B/p/q/".
                                    String tempftp_mFTPDir = mPrefs.getString("ftp_dir", "camera name");
                                    if(tempftp_mFTPDir.equals("")) {
                                        tempftp_mFTPDir = mSettings.mFTPDir;
                                    }

                                    int startPos2 = uploadDir.indexOf("/", 1);
                                    uploadDir ="/" + tempftp_mFTPDir + uploadDir.substring(startPos2);
                                }
                                // A single makeDirectory only succeeds when the parent folders
                                // exist; on failure each level is created in turn.
                                boolean makeDirResult = client.makeDirectory(uploadDir);
                                UploadFTPBase.logUtil("412  remote folder doesn't exist. new one and result::: "+makeDirResult);

                                LogUtil.editCameraNameInfo("client.makeDirectory -> uploadDir = "+uploadDir+", result = "+makeDirResult);

                                if(!makeDirResult)
                                {
                                    String tempDir2= "/";
                                    // split drops the trailing empty piece but keeps the leading
                                    // one, so "/B/p/q/" yields "", "B", "p", "q" and the paths
                                    // tried are "//", "//B/", "//B/p/" and "//B/p/q/". Only the
                                    // result for the deepest path is kept.
                                    String[] subFolderNames=uploadDir.split("/");
                                    for(String subFolderName:subFolderNames)
                                    {
                                        tempDir2 += subFolderName+"/";
                                        makeDirResult = client.makeDirectory(tempDir2);
                                        LogUtil.editCameraNameInfo("client.makeDirectory receptively-> tempDir = "+tempDir2 +", result = "+ makeDirResult);
                                    }

                                }

                                // A failed folder creation ends the task without retry; the clip
                                // stays queued.
                                if (!makeDirResult) {
                                    mLocker.unlock();
                                    if (mTextUpdater != null)
                                        mTextUpdater.UpdateText();
                                    return null;
                                }
                                LogUtil.editCameraNameInfo("client.changeWorkingDirectory(uploadDir) = "+uploadDir);
                                client.changeWorkingDirectory(uploadDir);
                            }
                            else {
                                client.changeWorkingDirectory(uploadDir);
                            }
                        }
                        // The reply to the last command, normally the directory change, decides
                        // below whether to upload.
                        respondCode = client.getReplyString();
                        // Binary mode keeps the video bytes unchanged. The fast path above skips
                        // this call and keeps the type set earlier on the same session.
                        client.setFileType(FTP.BINARY_FILE_TYPE);
                    }
                    UploadFTPBase.logUtil("417  remote folder ::: "+uploadDir);
                    // Replies containing 250 or 230 proceed; anything else ends the loop without
                    // retry.
                    if (respondCode.contains("250") || respondCode.contains("230")) // code for okey
                    {
                        UploadFTPBase.logUtil("449  respondCode.contains(250):::  begin to upload");
                        File uploadFile = new File(sourceFile);
                        boolean isSourceFileExist = uploadFile.exists();
                        // A clip deleted locally is dropped from the queue, and the task ends
                        // without JobFinished.
                        if(!isSourceFileExist) {
                            uploadDirs.poll();
                            mLocker.unlock();
                            if (mTextUpdater != null) {
                                mTextUpdater.UpdateText();
                            }
                            UploadFTPBase.logUtil("449 - 1  ::: uploadFile is not exist");
                            return null;
                        }

                        // Local modification time, converted to UTC for the MFMT command sent
                        // after the upload.
                        Date sourceFileCreationTime = StringUtil.LocalDateToUTC(new Date(uploadFile.lastModified()));
                        long sizeOfLoadedFile = 0;
                        // The remote size is probed first with SIZE, then with a listing, to
                        // choose between skipping, appending and a full store.
                        String remoteFileName = uploadDir+filepath;

                        int sizeResult = client.sendCommand("SIZE "+remoteFileName);
                        // 如果返回的响应码是213，表示文件存在
                        if (sizeResult==213)
                        {
                            // A 213 reply carries the size. Every non-digit is removed before
                            // parsing, so "213 4096" followed by a line break yields 4096. A reply
                            // with no digits left fails the parse and is handled by the generic
                            // catch below.
                            String fileSizeStr = client.getReplyString();
                            // 解析出文件大小
                            if(fileSizeStr.contains("213 "))
                                fileSizeStr = fileSizeStr.replaceAll("213 ","");
                            sizeOfLoadedFile = Long.parseLong(
                                    fileSizeStr.replaceAll("[^0-9]", "")
                                            .replaceAll("\r ","").replaceAll("\n ","").replaceAll(" ","") );

                            UploadFTPBase.logUtil("File size by SIZE command: 213 ::" + sizeOfLoadedFile + " bytes");
                        }
                        else
                        {
                            UploadFTPBase.logUtil("SIZE command failed with reply code: " + sizeResult);
                            // A "File not found" reply means nothing was uploaded yet. Other
                            // failures fall back to listFiles on the same path, and an empty
                            // listing also counts as zero.
                            if(client.getReplyString().contains("File not found"))
                            {
                                sizeOfLoadedFile =0;
                                UploadFTPBase.logUtil("470 Remote File not found.");
                            }
                            else {
                                FTPFile[] files = client.listFiles(remoteFileName);
                                if (files.length > 0) {
                                    sizeOfLoadedFile = files[0].getSize();
                                    UploadFTPBase.logUtil("471 File size: remote" + ": " + sizeOfLoadedFile + " bytes");
                                }else{
                                    UploadFTPBase.logUtil("472 Remote File not found.");
                                    sizeOfLoadedFile =0;
                                }
                            }
                        }
                        // Clamped so a negative listed size counts as nothing uploaded.
                        sizeOfLoadedFile = (sizeOfLoadedFile < 0L) ?0 : sizeOfLoadedFile;
                        boolean uploadResult = false;

                        long totalSize = uploadFile.length();
                        UploadFTPBase.logUtil("473 File size:  local:" + totalSize + " bytes");
                        long startTime = System.currentTimeMillis();

                        // Equal sizes count as done without a transfer, and a smaller remote size
                        // resumes by appending the rest. Zero, or a remote file larger than the
                        // local one, is stored again from the start. With a local size of 1000 and
                        // a remote size of 400 bytes, 400 are skipped locally and 600 appended.
                        if(sizeOfLoadedFile == totalSize)  {
                            // already fully uploaded
                            totalSize = 0;
                            uploadResult = true;
                        }else if (sizeOfLoadedFile > 0 && sizeOfLoadedFile < totalSize) {
                            // resume a partial upload
                            long remainFileLen = totalSize - sizeOfLoadedFile;
                            InputStream inStream = new FileInputStream(uploadFile);
                            // A short skip would append from the wrong offset, so it is raised as
                            // an IOException, which the catch below retries.
                            if (inStream.skip(sizeOfLoadedFile) != sizeOfLoadedFile) {
                                throw new IOException("InStream skip failed!! ");
                            }
                            UploadFTPBase.logUtil("474 - skip local size ::: " + sizeOfLoadedFile);
                            // The speed figure is computed over the appended bytes only.
                            totalSize = remainFileLen;
                            UploadFTPBase.logUtil("474 - Store2   ::: appendFile -- " + filepath);
                            // appendFile and storeFile use the bare name relative to the working
                            // directory set above, while the SIZE probe used the full path.
                            uploadResult = client.appendFile(filepath, inStream);
                            inStream.close();
                        } else {
                            UploadFTPBase.logUtil("474 - Store 1   ::: storeFile -- " + filepath+" ---"+ThreadTag);
                            InputStream inStream = new BufferedInputStream(new FileInputStream(uploadFile));
                            uploadResult = client.storeFile(filepath, inStream);
                            inStream.close();
                        }
                        String client_getReplyString = client.getReplyString();
                        UploadFTPBase.logUtil("474  Upload result ::: " + uploadResult + " -- client.getReplyString() = " + client_getReplyString);

                        // A false result is still accepted when the reply holds 226, the
                        // transfer-complete code.
                        if (!uploadResult && !client_getReplyString.contains("226")) {

                            // 530 means not logged in. This reply is retried, and the retry path
                            // resets the folder and drops the connection.
                            if(client_getReplyString.contains("530"))
                            {
                                isTryAgainNeeded = true;
                                break reUploadOneFile;
                            }

                            //Provide a message to the user to alert them of setup problems
                            String tempftp_mFTPDir = mPrefs.getString("ftp_dir", "camera name");
                            if(tempftp_mFTPDir.equals("")) {
                                tempftp_mFTPDir = mSettings.mFTPDir;
                            }

                            // Rebuilds the folder path the same way as on creation and tries to
                            // create it before reporting the error.
                            int startPos2 = uploadDir.indexOf("/", 1);
                            if(!isTrueLicenseMode)
                                uploadDir ="/" + tempftp_mFTPDir + uploadDir.substring(startPos2);

                            boolean makeDirResult = client.makeDirectory(uploadDir);
                            Log.i("video", "upload failed");
                            showInfo("Ftp error: "+client_getReplyString);
                            //550-“/” : Access denied
                            //550 Requested action not taken.
                            if(client_getReplyString.contains("550") &&client_getReplyString.contains("denied"))
                            {
                                // Only a 550 reply mentioning "denied" gets the per-level creation
                                // and the directory change; a failed creation then ends the task.
                                if(!makeDirResult)
                                {
                                    String tempDir2= "/";
                                    String[] subFolderNames=uploadDir.split("/");
                                    for(String subFolderName:subFolderNames)
                                    {
                                        tempDir2 += subFolderName+"/";
                                        makeDirResult = client.makeDirectory(tempDir2);
                                    }
                                }
                                if(!makeDirResult) {
                                    mLocker.unlock();
                                    if (mTextUpdater != null)
                                        mTextUpdater.UpdateText();
                                    return null;
                                }
                                client.changeWorkingDirectory(uploadDir);
                            }

                            if(client_getReplyString.contains("550") &&client_getReplyString.contains("reached maximum storage"))
                            {
                                // A full-storage reply raises a notification only while
                                // "show_maxinum_reached" is true. The flag is cleared after
                                // posting, so the notification appears once until the flag is set
                                // to true again.
                                boolean show_maxinum_reached = mPrefs.getBoolean("show_maxinum_reached",false);
                                showInfo(client_getReplyString);
                                if(show_maxinum_reached) {

                                    NotificationManager nm = (NotificationManager) AppBase.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
                                    NotificationUtil.createNotificationChannel(ApplicationBase.getInstance());
                                    NotificationCompat.Builder builder = new NotificationCompat.Builder(AppBase.getInstance(), "CloudCamera");
                                    builder.setContentTitle(LocalResource.getInstance().GetString("display_name_locale_cftp_mobile"))
                                            .setChannelId("CloudCamera")
                                            .setContentText(LocalResource.getInstance().GetString("reached_maximum_storage"))
                                            .setWhen(System.currentTimeMillis())
                                            .setSound(Uri.parse("android.resource://" + AppBase.getInstance().getPackageName() + "/" + R.raw.onehos));

                                    // setPriority(4) applies only on Android N and newer; the
                                    // built notification's priority field is set to PRIORITY_MAX
                                    // in any case.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                        builder.setPriority(4);
                                    }
                                    builder.setSmallIcon(LocalResource.getInstance().GetDrawableID("icon_notification2"));
                                    Notification nf = builder.build();
                                    nf.priority = Notification.PRIORITY_MAX;

                                    // The assignment replaces any flags set by the builder with
                                    // auto-cancel alone.
                                    nf.flags = Notification.FLAG_AUTO_CANCEL;
                                    // The id from CommonParams is fixed, so a repeated
                                    // notification replaces the earlier one.
                                    nm.notify(CommonParams.notificationNOSPACE, nf);

                                    mPrefs.edit().putBoolean("show_maxinum_reached",false).commit();

                                }

                            }
                            UploadFTPBase.logUtil("523 Ftp error: "+client_getReplyString);
                            Log.e("UploadFTPVideoTask", "Ftp error: "+client_getReplyString);
                            // not uploaded: the clip stays at the head for the next task
                            break reUploadOneFile;
                        }

                        // Skipped when nothing was sent, since totalSize is then 0.
                        if(totalSize != 0)
                        {
                            int currentSpeed = (int) UploadFTPBase.calculateSpeedInKBps(totalSize, System.currentTimeMillis() - startTime);
                            UploadFTPBase.logUtil("Set current speed = " + currentSpeed);
                            UploadFTPBase.setCurrentSpeed(currentSpeed);
                        }

                        Log.i("video", "upload a video");
                        // MFMT sets the remote file's modification time to the local one as
                        // yyyyMMddHHmmss in UTC; its reply is not checked.
                        ChangeModifyTime(client,filepath, new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(sourceFileCreationTime));

                        uploadedCount++;
                        // The global in-progress count is lowered and kept from going below zero.
                        CoreParams.gUploadingCount--;
                        if(CoreParams.gUploadingCount < 0) {
                            CoreParams.gUploadingCount =0;
                        }
                        // The queue head is removed, and the local ".no.mp4" name changed to
                        // ".mp4", only while the file exists. The rename result is not checked, so
                        // the head is removed either way.
                        if (uploadFile.exists())
                        {
                            if(uploadFile.exists())
                            {
                                // change .no.mp4 to .mp4
                                String absolutePath = uploadFile.getAbsolutePath();
                                if(absolutePath.endsWith(".no.mp4")) {
                                    absolutePath = absolutePath.replace("no.mp4", "mp4");
                                }
                                uploadFile.renameTo(new File(absolutePath));
                            }
                            uploadDirs.poll();
                        }
                        // ShowUploadInfo limits the success message to one per 100 ms.
                        if(mTextUpdater != null) {
                            ShowUploadInfo();
                        }

                    } else {

                        // A wrong reply is shown to the user but not retried.
                        errorMessage = "549 Wrong ftp response: "
                                + respondCode;
                        UploadFTPBase.logUtil("549  respondCode.contains(250):::  begin to upload failed");
                        Log.e("UploadFTPVideoTask",
                                "Wrong ftp response: " + respondCode);
                        break reUploadOneFile;
                    }
                } else {
                    mLocker.unlock();
                    Log.e("UploadFTPVideoTask", "FTP username or password is empty.");
                    if (mTextUpdater != null)
                        mTextUpdater.UpdateText();
                    UploadFTPBase.logUtil("360 FTP username or password is empty.");
                    return null;
                }

            } catch (java.net.SocketException e) {
                // Socket errors, unknown hosts and other IOExceptions all mark the attempt for
                // retry and show the localized connect-failure text; only an IOException without a
                // message gets a different text.
                UploadFTPBase.logUtil("533 Ftp error: Ftp socket exception! retried times: "+triedCount);
                UploadFTPBase.logUtil("533 Ftp error: Ftp socket exception! : "+e.getMessage());
                e.printStackTrace();
                errorMessage = LocalResource.getInstance().GetString("failed_connect");

                Log.e("UploadFTPVideoTask", "Ftp socket exception!");
                isTryAgainNeeded = true;
            } catch (java.net.UnknownHostException e) {
                // UnknownHostException is an IOException, so this clause must stay before the
                // IOException clause to be reached.
                e.printStackTrace();
                errorMessage = LocalResource.getInstance().GetString("failed_connect");

                UploadFTPBase.logUtil("543 Ftp error: Unknown ftp host! retried times: "+triedCount);
                Log.e("UploadFTPVideoTask", "Unknown ftp host!");
                isTryAgainNeeded = true;

            } catch (IOException e) {
                UploadFTPBase.logUtil("548 Ftp error: IOException! retried times: " + triedCount);
                UploadFTPBase.logUtil("549 Ftp error: IOException!  " + e.toString());
                e.printStackTrace();
                if (e.getMessage() != null) {

                    errorMessage = LocalResource.getInstance().GetString("failed_connect");
                    Log.e("UploadFTPVideoTask",
                            "IOException: Ftp\n" + e.getMessage());
                } else {
                    Log.e("UploadFTPVideoTask", "Ftp IOException");
                    errorMessage = "Ftp IOException! Will retry in 5 seconds.";

                }
                isTryAgainNeeded = true;

            } catch (Exception e) {
                // Any other exception, including a NumberFormatException from parsing the SIZE
                // reply, is retried with its toString as the message.
                errorMessage = e.toString();
                UploadFTPBase.logUtil("563 Ftp error: last Exception!  " + e.toString());
                e.printStackTrace();
                isTryAgainNeeded = true;
            }

            // Errors are shown only while the account is not flagged with issues.
            if (!TextUtils.isEmpty(errorMessage)) {
                if (mTextUpdater != null && !mSettings.accountInIssues) {
                    XLog.logINFOToFile("UploadFTPVideoTask", errorMessage);
                    mTextUpdater.ToastError(errorMessage);
                }
            }
            // switch between the plain and the implicit TLS port after repeated connect failures
            if(isTryAgainNeeded&&connectTime>=3)
            {
                // connectTime only counts connect calls that threw. After three, the other port is
                // used and the choice persists as "FTPPortUse".
                connectTime = 0;
                if(portUse== FTPClientManager.PORT_EXPLICIT)
                    portUse = FTPClientManager.PORT_IMPLICIT;
                else if(portUse== FTPClientManager.PORT_IMPLICIT)
                    portUse = FTPClientManager.PORT_EXPLICIT;
                mSettings.SavePreferSettings("FTPPortUse", portUse);
            }
            // A retry drops the session: the folder cache is reset, and logout and disconnect each
            // wait at most 10 s. The next attempt starts 6 s later.
            if(isTryAgainNeeded) {
                uploadDir = "/";
                executeCommand(client, "logout", 10*1000);
                executeCommand(client, "close", 10*1000);
            }




            if(isTryAgainNeeded) {
                try {
                    Thread.sleep(6000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }


            if (!isTryAgainNeeded) {
                break;
            }

            // triedCount also scales the socket buffer and read timeout of the next attempt; there
            // are at most four attempts.
            triedCount++;
            if(triedCount>4) {
                break;
            }
            if (StopUploading) {
                break;
            }
            if(mSettings.accountInIssues) break;

        }

        // triedCount exceeds 3 whenever the third attempt failed with a retryable error, whatever
        // followed. The whole queue is then emptied, not just the head.
        if (triedCount > 3) {
            uploadDirs.clear();
        }
        mLocker.unlock();

        // JobFinished is called only here, so the early returns above skip it.
        if (mTextUpdater != null) {
            mTextUpdater.UpdateText();
            mTextUpdater.JobFinished();
        }
        return null;
    }


    /**
     * Runs logout or disconnect on a one-thread executor and waits at most timeout ms. Returns
     * true when the call finished without an exception, and false on an exception, a timeout or an
     * interrupted wait; an unknown command does nothing and returns true. shutdown does not
     * interrupt a call still running after a timeout, so it may finish later in the background.
     */
    Boolean executeCommand(FTPClient client, String command, long timeout)
    {
        ExecutorService service = Executors.newFixedThreadPool(1);
        Callable<Boolean> call = () -> {
            if(command.equalsIgnoreCase("logout")) {
                try {
                    client.logout();
                } catch (IOException e) {
                    e.printStackTrace();
                    return false;
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            }else if(command.equalsIgnoreCase("close")) {
                try {
                    client.disconnect();
                } catch (IOException e) {
                    e.printStackTrace();
                    return false;
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            }
            return true;
        };
        Boolean result = false;
        Future<Boolean> future = service.submit(call);
        try
        {
            result = future.get(timeout, TimeUnit.MILLISECONDS);
        }
        catch (TimeoutException e) {
            System.out.println("handle timeout....");
            e.printStackTrace();
        } catch (Exception e) {
            System.out.println("other exception");
            e.printStackTrace();
        }
        service.shutdown();

        return  result;
    }

    /**
     * Sends MFMT with the timestamp before the name. The reply code is ignored and an IOException
     * is only printed, so this call never fails the upload.
     */
    private void ChangeModifyTime(FTPClient client, String fileName, String ftimestamp)
    {
        String newCommand = ftimestamp +" "+fileName;
        try {

            client.sendCommand("MFMT "+newCommand);

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the success message with the current time formatted by the watermark format, at most
     * once per 100 ms under the throttle shared with showInfo. When CoreParams.WithInternetIssue
     * is set, CameraService.lastCheckRefreshTime is reset to 0. When
     * CoreParams.playButtonStateWithNoUILock() is false, a "Tap_red_start" hint follows and the
     * second text line is cleared.
     */
    private void ShowUploadInfo()
    {
        long now = System.currentTimeMillis();
        if (now - lastUploadedTime > 100) {
            lastUploadedTime = now;
            String optInfo = StringUtil.getWaterTimeStr(mSettings.watermark_format, "", AppBase.getAppBaseInstance());
            optInfo = String
                    .format(LocalResource.getInstance().GetString(
                                    "cameraprev_ftp_succtip"),
                            LocalResource.getInstance().GetString(
                                    "cameraprev_ftp_succtip_firstPart"),
                            optInfo);
            if (CoreParams.WithInternetIssue) {
                CameraService.lastCheckRefreshTime = 0;
            }
            if (mTextUpdater != null) {
                mTextUpdater
                        .Toast2(optInfo, 0, 2);

                if (!CoreParams.playButtonStateWithNoUILock()) {
                    mTextUpdater
                            .Toast(LocalResource.getInstance()
                                            .GetString("Tap_red_start"),
                                    0);
                    mTextUpdater
                            .Toast2("", 0, 0);
                }
            }
        }
    }

    /**
     * Shows infoStr under the same 100 ms throttle, so a message arriving right after another one
     * is dropped.
     */
    private void showInfo(String infoStr)
    {
        long now = System.currentTimeMillis();
        if (now - lastUploadedTime > 100) {
            lastUploadedTime = now;
            if (mTextUpdater != null) {
                mTextUpdater.Toast(infoStr, 0);
            }
        }
    }

    /**
     * Shows the first progress string; doInBackground in this class never publishes progress.
     */
    @Override
    protected void onProgressUpdate(String... progress) {
        if(mTextUpdater != null) {
            mTextUpdater.Toast(progress[0], 0);
        }
    }


    /**
     * Starts the task with no parameters, which doInBackground does not read anyway.
     */
    public void toUpExecute() {
        execute(new String[0]);
    }
}
