package dhq.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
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

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPFile;

/**
 * The photo twin of UploadFTPVideoTask: uploads the head of uploadDirs ("x.no.jpg" is stored as
 * "x.jpg") into /<camera name>/<yyyy-MM-dd>/<HH>/ of the account's FTP space, or /<yyyy-MM-dd>/<HH>/
 * with a licence's own FTP account, resuming a partial file through SIZE and APPE. Up to four
 * attempts 6 s apart; the local file loses its ".no" after the upload.
 */
public class UploadFTPPhotoTask extends AsyncTask<String, String, String> {
    public static LimitQueue<String> uploadDirs = new LimitQueue<String>(4);
    public static long uploadedCount = 0;
    public static boolean isLogged = false;
    public static boolean StopUploading = false;
    private static String uploadDir = "/";
    private static String last_ftp_pwd = "";
    private static long lastUploadedTime = 0;

    private final IMSGUpdater mTextUpdater;
    private final PhotoSettings mSettings;
    private final SharedPreferences mPrefs;
    private int connectTime = 0;

    public static void StopFTP() {
        StopUploading = true;
        uploadDir = "/";
        isLogged = false;
    }

    public static void StartFTP() {
        StopUploading = false;
    }

    UploadFTPPhotoTask(IMSGUpdater updater, PhotoSettings settings) {
        mTextUpdater = updater;
        mSettings = settings;
        mPrefs = mSettings.getMSharedPrefs();
    }

    public void toUpExecute() {
        execute(new String[0]);
    }

    @Override
    protected String doInBackground(String... params) {
        String sourceFile = uploadDirs.peek();
        if (TextUtils.isEmpty(sourceFile)) {
            return null;
        }
        String ftpLogin = mSettings.mFTPLogin;
        String ftpPassword = mSettings.mFTPPassword;
        boolean isTrueLicenseMode = false;
        if (LicenseBindManager.selectedLicense != null && !TextUtils.isEmpty(LicenseBindManager.selectedLicense.mFTPName)
                && !TextUtils.isEmpty(LicenseBindManager.selectedLicense.mFTPPwd)) {
            ftpLogin = LicenseBindManager.selectedLicense.mFTPName;
            ftpPassword = LicenseBindManager.selectedLicense.mFTPPwd;
            isTrueLicenseMode = !LicenseBindManager.selectedLicense.isTempPlan_all;
            if (!(ftpLogin + ftpPassword).equalsIgnoreCase(last_ftp_pwd) && isLogged) {
                isLogged = false;
            }
            last_ftp_pwd = ftpLogin + ftpPassword;
        }
        if (TextUtils.isEmpty(ftpLogin) || TextUtils.isEmpty(ftpPassword)) {
            UploadFTPBase.logUtil("photo: FTP username or password is empty.");
            return null;
        }

        String remoteName = sourceFile.substring(sourceFile.lastIndexOf("/") + 1);
        if (remoteName.endsWith(".no.jpg")) {
            remoteName = remoteName.substring(0, remoteName.length() - ".no.jpg".length()) + ".jpg";
        }
        String dateName = remoteName;
        for (String prefix : new String[]{"Alarm_motion_", "Alarm_audio_", "Alarm_viewer_", "Alarm_call_", "Periodical_", "Alarm_"}) {
            if (dateName.startsWith(prefix)) {
                dateName = dateName.substring(prefix.length());
                break;
            }
        }
        if (dateName.length() < 13) {
            uploadDirs.poll();
            return null;
        }
        String ftpDir = mPrefs.getString("ftp_dir", mSettings.mFTPDir);
        if (TextUtils.isEmpty(ftpDir)) {
            ftpDir = mSettings.mFTPDir;
        }
        String tempDir = (isTrueLicenseMode ? "/" : "/" + ftpDir + "/")
                + dateName.substring(0, 10) + "/" + dateName.substring(11, 13) + "/";

        int triedCount = 1;
        while (!StopUploading) {
            boolean isTryAgainNeeded = false;
            String errorMessage = "";
            CustomFTPSClient client = FTPClientManager.getInstance(UploadFTPVideoTask.portUse);
            try {
                if (!client.isConnected()) {
                    String ftpURL = LocalResource.getInstance().GetString("API_FTPHost");
                    InetAddress address = InetAddress.getByName(FTPClientManager.getHost(ftpURL));
                    mSettings.SavePreferSettings("ipFTP", address.getHostAddress());
                    client.setConnectTimeout(UploadFTPBase.connectTimeout);
                    client.setDataTimeout(UploadFTPBase.dataTimeout);
                    connectTime++;
                    client.connect(address, FTPClientManager.getPort(UploadFTPVideoTask.portUse));
                    connectTime--;
                    client.setSoTimeout(UploadFTPBase.soTimeout * triedCount);
                    client.setBufferSize(UploadFTPBase.bufferSize);
                    isLogged = false;
                }
                client.enterLocalPassiveMode();
                int socketBufferSize = UploadFTPBase.getSocketSendBufferSize(triedCount);
                client.setSendDataSocketBufferSize(socketBufferSize);
                client.setSendBufferSize(socketBufferSize);

                if (!isLogged) {
                    uploadDir = "/";
                    isLogged = client.login(ftpLogin, ftpPassword);
                    if (!isLogged) {
                        UploadFTPBase.logUtil("photo: login failed " + client.getReplyString());
                        if (mTextUpdater != null) {
                            mTextUpdater.Toast(LocalResource.getInstance().GetString("PhotoService_logFTPFailed"), 0);
                        }
                        return null;
                    }
                }
                if (!tempDir.equals(uploadDir)) {
                    if (!client.changeWorkingDirectory(tempDir)) {
                        // MKD of the whole path, or level by level where the server needs it
                        boolean made = client.makeDirectory(tempDir);
                        if (!made) {
                            String level = "/";
                            for (String part : tempDir.split("/")) {
                                if (part.isEmpty()) continue;
                                level += part + "/";
                                made = client.makeDirectory(level);
                            }
                        }
                        if (!client.changeWorkingDirectory(tempDir)) {
                            UploadFTPBase.logUtil("photo: folder not made " + tempDir + " " + client.getReplyString());
                            if (mTextUpdater != null) mTextUpdater.UpdateText();
                            return null;
                        }
                    }
                    uploadDir = tempDir;
                } else {
                    client.changeWorkingDirectory(uploadDir);
                }
                client.setFileType(FTP.BINARY_FILE_TYPE);

                File uploadFile = new File(sourceFile);
                if (!uploadFile.exists()) {
                    uploadDirs.poll();
                    if (mTextUpdater != null) mTextUpdater.UpdateText();
                    return null;
                }
                Date creationTime = StringUtil.LocalDateToUTC(new Date(uploadFile.lastModified()));
                long remoteSize = 0;
                if (client.sendCommand("SIZE " + uploadDir + remoteName) == 213) {
                    String reply = client.getReplyString().replaceAll("213 ", "");
                    remoteSize = Long.parseLong(reply.replaceAll("[^0-9]", ""));
                } else if (!client.getReplyString().contains("File not found")) {
                    FTPFile[] files = client.listFiles(uploadDir + remoteName);
                    if (files != null && files.length > 0) remoteSize = Math.max(0, files[0].getSize());
                }

                long totalSize = uploadFile.length();
                long startTime = System.currentTimeMillis();
                boolean uploadResult;
                if (remoteSize == totalSize) {
                    totalSize = 0;
                    uploadResult = true;
                } else if (remoteSize > 0 && remoteSize < totalSize) {
                    InputStream in = new FileInputStream(uploadFile);
                    if (in.skip(remoteSize) != remoteSize) {
                        in.close();
                        throw new IOException("InStream skip failed!! ");
                    }
                    totalSize -= remoteSize;
                    uploadResult = client.appendFile(remoteName, in);
                    in.close();
                } else {
                    InputStream in = new BufferedInputStream(new FileInputStream(uploadFile));
                    uploadResult = client.storeFile(remoteName, in);
                    in.close();
                }
                String reply = client.getReplyString();
                UploadFTPBase.logUtil("photo: " + remoteName + " -> " + uploadResult + " " + reply);
                if (!uploadResult && !reply.contains("226")) {
                    if (reply.contains("530")) {
                        isTryAgainNeeded = true;
                    } else {
                        if (reply.contains("550") && reply.contains("reached maximum storage")) {
                            showMaxStorageOnce();
                        }
                        showInfo("Ftp error: " + reply);
                        uploadDir = "/";
                        if (reply.contains("550") && reply.contains("denied")) {
                            isTryAgainNeeded = true;
                        }
                    }
                } else {
                    if (totalSize != 0) {
                        UploadFTPBase.setCurrentSpeed((int) UploadFTPBase.calculateSpeedInKBps(totalSize, System.currentTimeMillis() - startTime));
                    }
                    try {
                        client.sendCommand("MFMT " + new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(creationTime) + " " + remoteName);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    uploadedCount++;
                    if (CoreParams.gUploadingCount > 0) {
                        CoreParams.gUploadingCount--;
                    }
                    String path = uploadFile.getAbsolutePath();
                    if (path.endsWith(".no.jpg")) {
                        uploadFile.renameTo(new File(path.substring(0, path.length() - ".no.jpg".length()) + ".jpg"));
                    }
                    uploadDirs.poll();
                    ShowUploadInfo();
                }
            } catch (IOException e) {
                UploadFTPBase.logUtil("photo: Ftp IOException, try " + triedCount + ": " + e);
                errorMessage = LocalResource.getInstance().GetString("failed_connect");
                isTryAgainNeeded = true;
            } catch (Exception e) {
                UploadFTPBase.logUtil("photo: Ftp error, try " + triedCount + ": " + e);
                errorMessage = e.toString();
                isTryAgainNeeded = true;
            }

            if (!TextUtils.isEmpty(errorMessage) && mTextUpdater != null && !mSettings.accountInIssues) {
                XLog.logINFOToFile("UploadFTPPhotoTask", errorMessage);
                mTextUpdater.ToastError(errorMessage);
            }
            if (isTryAgainNeeded && connectTime >= 3) {
                // switch between the plain and the implicit TLS port after repeated connect failures
                connectTime = 0;
                if (UploadFTPVideoTask.portUse == FTPClientManager.PORT_EXPLICIT)
                    UploadFTPVideoTask.portUse = FTPClientManager.PORT_IMPLICIT;
                else if (UploadFTPVideoTask.portUse == FTPClientManager.PORT_IMPLICIT)
                    UploadFTPVideoTask.portUse = FTPClientManager.PORT_EXPLICIT;
                mSettings.SavePreferSettings("FTPPortUse", UploadFTPVideoTask.portUse);
            }
            if (!isTryAgainNeeded) {
                break;
            }
            uploadDir = "/";
            isLogged = false;
            try {
                client.logout();
            } catch (Exception ignored) {
            }
            try {
                client.disconnect();
            } catch (Exception ignored) {
            }
            triedCount++;
            if (triedCount > 4 || StopUploading || mSettings.accountInIssues) {
                break;
            }
            try {
                Thread.sleep(6000);
            } catch (InterruptedException e) {
                break;
            }
        }
        if (triedCount > 3) {
            uploadDirs.clear();
        }
        if (mTextUpdater != null) {
            mTextUpdater.UpdateText();
            mTextUpdater.JobFinished();
        }
        return null;
    }

    /** The storage-full notification, shown once until "show_maxinum_reached" is set again. */
    private void showMaxStorageOnce() {
        if (!mPrefs.getBoolean("show_maxinum_reached", false)) {
            return;
        }
        NotificationManager nm = (NotificationManager) AppBase.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationUtil.createNotificationChannel(ApplicationBase.getInstance());
        NotificationCompat.Builder builder = new NotificationCompat.Builder(AppBase.getInstance(), "CloudCamera");
        builder.setContentTitle(LocalResource.getInstance().GetString("display_name_locale_cftp_mobile"))
                .setChannelId("CloudCamera")
                .setContentText(LocalResource.getInstance().GetString("reached_maximum_storage"))
                .setWhen(System.currentTimeMillis())
                .setSound(Uri.parse("android.resource://" + AppBase.getInstance().getPackageName() + "/" + R.raw.onehos))
                .setSmallIcon(LocalResource.getInstance().GetDrawableID("icon_notification2"))
                .setAutoCancel(true);
        Notification nf = builder.build();
        nm.notify(CommonParams.notificationNOSPACE, nf);
        mPrefs.edit().putBoolean("show_maxinum_reached", false).commit();
    }

    private void ShowUploadInfo() {
        long now = System.currentTimeMillis();
        if (now - lastUploadedTime > 100) {
            lastUploadedTime = now;
            String optInfo = StringUtil.getWaterTimeStr(mSettings.watermark_format, "", AppBase.getAppBaseInstance());
            optInfo = String.format(LocalResource.getInstance().GetString("cameraprev_ftp_succtip"),
                    LocalResource.getInstance().GetString("cameraprev_ftp_succtip_firstPart"), optInfo);
            if (CoreParams.WithInternetIssue) {
                CameraService.lastCheckRefreshTime = 0;
            }
            if (mTextUpdater != null) {
                mTextUpdater.Toast2(optInfo, 0, 2);
                if (!CoreParams.playButtonStateWithNoUILock()) {
                    mTextUpdater.Toast(LocalResource.getInstance().GetString("Tap_red_start"), 0);
                    mTextUpdater.Toast2("", 0, 0);
                }
            }
        }
    }

    private void showInfo(String infoStr) {
        long now = System.currentTimeMillis();
        if (now - lastUploadedTime > 100) {
            lastUploadedTime = now;
            if (mTextUpdater != null) {
                mTextUpdater.Toast(infoStr, 0);
            }
        }
    }
}
