package dhq.service;

import android.content.Context;
import android.util.Log;

import dhq.Iface.IMSGUpdater;
import dhq.common.util.PathUtil;
import dhq.data.CoreParams;
import dhq.detection.DetectionCoreSets;
import dhq.util.PhotoSettings;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The photo uploads of the camera service: scans the per-minute folders "image/<minute>.no.img"
 * for photos not yet uploaded ("*.no.jpg", not the local-only "Local_record_" ones), queues them
 * for UploadFTPPhotoTask, and renames a folder to "<minute>.img" once all its photos are up.
 */
public class WorkImageFile {
    private static final String TAG = "WorkImageFile";
    private final PhotoSettings mSettings;
    private static volatile IMSGUpdater mTextUpdater;
    private static volatile boolean uploadStopped = false;
    private static Thread uploadThread;
    private static final AtomicBoolean uploadRunning = new AtomicBoolean(false);

    public WorkImageFile(Context context) {
        mSettings = new PhotoSettings(context);
    }

    public void setITextUpdater(IMSGUpdater updater) {
        mTextUpdater = updater;
    }

    public void startUpload() {
        uploadStopped = false;
        UploadFTPPhotoTask.StartFTP();
    }

    public void stopUpload() {
        uploadStopped = true;
        UploadFTPPhotoTask.StopFTP();
    }

    /** Nothing to end here: the scanner runs while CoreParams.Scan_Up_ImageThread is set. */
    public void Destroy() {
    }

    /** The newest per-minute photo folder, or null when there is none. */
    public static File getLatestFolderFromDir() {
        File[] dirs = new File(PathUtil.GetTemporaryFolder("image")).listFiles(File::isDirectory);
        if (dirs == null || dirs.length == 0) {
            return null;
        }
        Arrays.sort(dirs, (a, b) -> a.getName().compareTo(b.getName()));
        return dirs[dirs.length - 1];
    }

    /** Photos waiting for upload, oldest first; emptied folders of past minutes are marked done. */
    private static List<String> pendingPhotos(int max) {
        List<String> result = new ArrayList<>();
        File[] dirs = new File(PathUtil.GetTemporaryFolder("image")).listFiles(
                f -> f.isDirectory() && f.getName().endsWith(".no.img"));
        if (dirs == null) {
            return result;
        }
        Arrays.sort(dirs, (a, b) -> a.getName().compareTo(b.getName()));
        for (File dir : dirs) {
            File[] photos = dir.listFiles(f -> f.isFile() && f.getName().endsWith(".no.jpg")
                    && !f.getName().startsWith(DetectionCoreSets.DetectSuffix.LocalStr));
            if (photos == null || photos.length == 0) {
                if (System.currentTimeMillis() - dir.lastModified() > 60 * 1000) {
                    String path = dir.getAbsolutePath();
                    dir.renameTo(new File(path.substring(0, path.length() - ".no.img".length()) + ".img"));
                }
                continue;
            }
            Arrays.sort(photos, (a, b) -> a.getName().compareTo(b.getName()));
            for (File photo : photos) {
                if (result.size() >= max) {
                    return result;
                }
                result.add(photo.getAbsolutePath());
            }
        }
        return result;
    }

    /**
     * Uploads the waiting photos one at a time, while CoreParams.Scan_Up_ImageThread stays set. Starting it (as a
     * restart of the camera does) lifts an earlier stopUpload.
     */
    public void startTdUploadImageFile() {
        uploadStopped = false;
        synchronized (WorkImageFile.class) {
            if (uploadThread != null && uploadThread.isAlive()) {
                return;
            }
            uploadThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (CoreParams.Scan_Up_ImageThread) {
                        try {
                            if (!uploadStopped && !UploadFTPPhotoTask.StopUploading && !uploadRunning.get()) {
                                if (UploadFTPPhotoTask.uploadDirs.peek() == null) {
                                    List<String> photos = pendingPhotos(4);
                                    for (String photo : photos) {
                                        UploadFTPPhotoTask.uploadDirs.offer(photo);
                                    }
                                }
                                if (UploadFTPPhotoTask.uploadDirs.peek() != null) {
                                    uploadRunning.set(true);
                                    new UploadFTPPhotoTask(mTextUpdater, mSettings) {
                                        @Override
                                        protected String doInBackground(String... params) {
                                            try {
                                                return super.doInBackground(params);
                                            } finally {
                                                uploadRunning.set(false);
                                            }
                                        }
                                    }.toUpExecute();
                                }
                            }
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            break;
                        } catch (Exception e) {
                            uploadRunning.set(false);
                            Log.e(TAG, "startTdUploadImageFile: " + e);
                        }
                    }
                }
            }, "WorkImageFile-upload");
            uploadThread.start();
        }
    }
}
