package dhq.service.localplay.playbase;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.media.Image;
import android.util.Base64;

import dhq.common.util.PathUtil;
import dhq.data.CommonParams;
import dhq.service.webrtc.WebRTCUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;

/**
 * Helpers of the local playback: finding the local recordings (clips "video/<name>.mp4" and
 * minute folders of photos "image/<minute>.img", either with ".no." while not yet uploaded), the
 * thumbnail index ("thumb/yyyy-MM-dd-HH/mm.jpg"), times from the file names, and frame/audio
 * conversions for the WebRTC sender (NV21 video, 48 kHz mono 16-bit audio).
 */
public class LocalPlayUtils {
    public static final SimpleDateFormat dateMinFormat = new SimpleDateFormat("yyyy-MM-dd-HH_mm", Locale.US);
    public static final SimpleDateFormat dateHourFormat = new SimpleDateFormat("yyyy-MM-dd-HH", Locale.US);
    /** Marks a sample read only to be dropped (the stream is thinned to the sender's rate). */
    public static final int dropFrameTag = 1;

    private static final String[] NAME_PREFIXES = {"Alarm_motion_", "Alarm_audio_", "Alarm_viewer_", "Alarm_call_",
            "Local_record_", "Periodical_", "Alarm_"};
    private static final String[] TIME_FORMATS = {"yyyy-MM-dd-HH_mm_ss_SSS", "yyyy-MM-dd-HH_mm_ss", "yyyy-MM-dd-HH_mm", "yyyy-MM-dd-HH"};
    private static final int TARGET_SAMPLE_RATE = 48000;

    public static void runnableExc(Runnable runnable, String name) {
        Thread thread = new Thread(runnable, name);
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * The recording as it is now on disk: the uploader drops ".no." from a name once it is up
     * (x.no.mp4 -> x.mp4, m.no.img -> m.img). Null when neither exists.
     */
    public static File getRealPathWithNoSignal(File file) {
        if (file == null) {
            return null;
        }
        if (file.exists()) {
            return file;
        }
        String name = file.getName();
        File other;
        if (name.contains(".no.")) {
            other = new File(file.getParentFile(), name.replace(".no.", "."));
        } else {
            int dot = name.lastIndexOf('.');
            if (dot < 0) {
                return null;
            }
            other = new File(file.getParentFile(), name.substring(0, dot) + ".no" + name.substring(dot));
        }
        return other.exists() ? other : null;
    }

    /** The name without its alarm/local/periodical prefix and without its extensions. */
    private static String timePart(String name) {
        for (String prefix : NAME_PREFIXES) {
            if (name.startsWith(prefix)) {
                name = name.substring(prefix.length());
                break;
            }
        }
        int dot = name.indexOf('.');
        return dot >= 0 ? name.substring(0, dot) : name;
    }

    /**
     * The time a recording starts, from its name ("yyyy-MM-dd-HH_mm[_ss[_SSS]]" or
     * "yyyy-MM-dd-HH", with or without prefix and extension); the epoch when it has none.
     */
    public static Date getFileCreateTime(String name) {
        if (name == null) {
            return new Date(0);
        }
        String time = timePart(new File(name).getName());
        for (String format : TIME_FORMATS) {
            if (time.length() == format.length()) {
                try {
                    return new SimpleDateFormat(format, Locale.US).parse(time);
                } catch (ParseException ignored) {
                }
            }
        }
        return new Date(0);
    }

    /** ss * 1000 + SSS of a photo named "yyyy-MM-dd-HH_mm_ss_SSS...". */
    public static int extractMilliseconds(String jpgName) {
        String[] parts = timePart(jpgName).split("_");
        try {
            if (parts.length >= 4) {
                return Integer.parseInt(parts[2]) * 1000 + Integer.parseInt(parts[3]);
            }
        } catch (NumberFormatException ignored) {
        }
        return 0;
    }

    /** The local recordings, oldest first. */
    private static List<File> allRecordings() {
        List<File> files = new ArrayList<>();
        File[] videos = new File(PathUtil.GetTemporaryFolder("video")).listFiles(
                f -> f.isFile() && f.getName().endsWith(".mp4"));
        File[] images = new File(PathUtil.GetTemporaryFolder("image")).listFiles(
                f -> f.isDirectory() && f.getName().endsWith(".img"));
        if (videos != null) files.addAll(Arrays.asList(videos));
        if (images != null) files.addAll(Arrays.asList(images));
        files.removeIf(f -> getFileCreateTime(f.getName()).getTime() == 0);
        files.sort((a, b) -> Long.compare(getFileCreateTime(a.getName()).getTime(), getFileCreateTime(b.getName()).getTime()));
        return files;
    }

    /**
     * Recordings to play from a time: with after, from the one running at that time (or the
     * first later one); otherwise from the last one that started at or before it. All of them
     * when the time is null.
     */
    public static File[] getFilesAfterTime(Date time, boolean after) {
        List<File> files = allRecordings();
        if (time == null || files.isEmpty()) {
            return files.toArray(new File[0]);
        }
        int start = -1;
        for (int i = 0; i < files.size(); i++) {
            if (getFileCreateTime(files.get(i).getName()).getTime() <= time.getTime()) {
                start = i;
            }
        }
        if (after) {
            if (start >= 0 && !isRunningAt(files.get(start), time)) {
                start++;
            }
            if (start < 0) {
                start = 0;
            }
        } else if (start < 0) {
            return new File[0];
        }
        return files.subList(start, files.size()).toArray(new File[0]);
    }

    private static boolean isRunningAt(File file, Date time) {
        long begin = getFileCreateTime(file.getName()).getTime();
        long end = file.isDirectory() ? begin + 60 * 1000 : begin + Math.max(60 * 1000, file.lastModified() - begin);
        return time.getTime() < end;
    }

    /** Recordings after the given one; with include, the given one comes first. */
    public static File[] getFilesAfterName(String path, boolean include) {
        List<File> files = allRecordings();
        String name = timePart(new File(path).getName());
        List<File> result = new ArrayList<>();
        boolean found = false;
        for (File f : files) {
            if (found) {
                result.add(f);
            } else if (timePart(f.getName()).equals(name)) {
                found = true;
                if (include) result.add(f);
            }
        }
        if (!found) {
            return getFilesAfterTime(getFileCreateTime(path), true);
        }
        return result.toArray(new File[0]);
    }

    /**
     * Times with recordings, from the thumbnail index: "days" every hour folder
     * ("yyyy-MM-dd-HH"), "hours" the hour folders between from and to, "mins" the minutes
     * ("yyyy-MM-dd-HH_mm") between from and to.
     */
    public static String[] getRecordedFiles(Date from, Date to, String type) {
        File[] hours = new File(PathUtil.GetTemporaryFolder("thumb")).listFiles(File::isDirectory);
        if (hours == null) {
            return new String[0];
        }
        Arrays.sort(hours, (a, b) -> a.getName().compareTo(b.getName()));
        List<String> result = new ArrayList<>();
        for (File hour : hours) {
            Date hourTime;
            try {
                hourTime = dateHourFormat.parse(hour.getName());
            } catch (ParseException e) {
                continue;
            }
            if ("mins".equalsIgnoreCase(type)) {
                String[] mins = hour.list((dir, n) -> n.endsWith(".jpg"));
                if (mins == null) continue;
                Arrays.sort(mins);
                for (String m : mins) {
                    String minute = hour.getName() + "_" + m.substring(0, m.length() - 4);
                    try {
                        Date t = dateMinFormat.parse(minute);
                        if ((from == null || t.getTime() >= from.getTime() - 59 * 1000) && (to == null || t.getTime() <= to.getTime())) {
                            result.add(minute);
                        }
                    } catch (ParseException ignored) {
                    }
                }
            } else if ("hours".equalsIgnoreCase(type)) {
                if ((from == null || hourTime.getTime() >= from.getTime() - 3599 * 1000) && (to == null || hourTime.getTime() <= to.getTime())) {
                    result.add(hour.getName());
                }
            } else {
                result.add(hour.getName());
            }
        }
        return result.toArray(new String[0]);
    }

    /** The photo names ("*.jpg") of a minute folder in time order. */
    public static Queue<String> scanImagesInDirectory(String dir) {
        String[] names = new File(dir).list((d, n) -> n.endsWith(".jpg"));
        LinkedList<String> queue = new LinkedList<>();
        if (names != null) {
            Arrays.sort(names, (a, b) -> timePart(a).compareTo(timePart(b)));
            queue.addAll(Arrays.asList(names));
        }
        return queue;
    }

    /** The thumbnail in the folder nearest to the minute "mm.jpg", or null. */
    public static String findClosestFile(String folder, String minuteName) {
        String[] names = new File(folder).list((d, n) -> n.endsWith(".jpg"));
        if (names == null || names.length == 0) {
            return null;
        }
        int wanted;
        try {
            wanted = Integer.parseInt(minuteName.replace(".jpg", ""));
        } catch (NumberFormatException e) {
            wanted = 0;
        }
        String best = null;
        int bestGap = Integer.MAX_VALUE;
        for (String n : names) {
            try {
                int gap = Math.abs(Integer.parseInt(n.replace(".jpg", "")) - wanted);
                if (gap < bestGap) {
                    bestGap = gap;
                    best = n;
                }
            } catch (NumberFormatException ignored) {
            }
        }
        return best == null ? null : new File(folder, best).getAbsolutePath();
    }

    /** The file's bytes in Base64, "" when it cannot be read. */
    public static String encodeImageToBase64(String path) {
        if (path == null) {
            return "";
        }
        File file = new File(path);
        if (!file.exists()) {
            return "";
        }
        try (FileInputStream in = new FileInputStream(file)) {
            byte[] data = new byte[(int) file.length()];
            int read = 0;
            while (read < data.length) {
                int n = in.read(data, read, data.length - read);
                if (n < 0) break;
                read += n;
            }
            return Base64.encodeToString(data, 0, read, Base64.NO_WRAP);
        } catch (IOException e) {
            WebRTCUtil.logE("encodeImageToBase64: " + e.getMessage());
            return "";
        }
    }

    /** NV21 of the bitmap (cropped to even width and height). */
    public static byte[] convertBitmapToNV21(Bitmap bitmap) {
        int width = bitmap.getWidth() & ~1;
        int height = bitmap.getHeight() & ~1;
        int[] argb = new int[width * height];
        bitmap.getPixels(argb, 0, width, 0, 0, width, height);
        byte[] nv21 = new byte[width * height * 3 / 2];
        int uvIndex = width * height;
        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
                int c = argb[j * width + i];
                int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
                int y = ((66 * r + 129 * g + 25 * b + 128) >> 8) + 16;
                nv21[j * width + i] = (byte) Math.max(0, Math.min(255, y));
                if ((j & 1) == 0 && (i & 1) == 0) {
                    int u = ((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128;
                    int v = ((112 * r - 94 * g - 18 * b + 128) >> 8) + 128;
                    nv21[uvIndex++] = (byte) Math.max(0, Math.min(255, v));
                    nv21[uvIndex++] = (byte) Math.max(0, Math.min(255, u));
                }
            }
        }
        return nv21;
    }

    /**
     * The YUV_420_888 image's crop as one array: colorFormat 1 gives I420 (Y, U, V planes), 2
     * gives NV21 (Y, then V and U interleaved).
     */
    public static byte[] getDataFromImage(Image image, int colorFormat) {
        Rect crop = image.getCropRect();
        int width = crop.width();
        int height = crop.height();
        Image.Plane[] planes = image.getPlanes();
        byte[] data = new byte[width * height * ImageFormat.getBitsPerPixel(ImageFormat.YUV_420_888) / 8];
        int ySize = width * height;
        for (int p = 0; p < planes.length; p++) {
            ByteBuffer buffer = planes[p].getBuffer();
            int rowStride = planes[p].getRowStride();
            int pixelStride = planes[p].getPixelStride();
            int shift = p == 0 ? 0 : 1;
            int w = width >> shift;
            int h = height >> shift;
            int offset;
            int step;
            if (p == 0) {
                offset = 0;
                step = 1;
            } else if (colorFormat == 1) {
                offset = p == 1 ? ySize : ySize + ySize / 4;
                step = 1;
            } else {
                offset = p == 1 ? ySize + 1 : ySize;
                step = 2;
            }
            for (int row = 0; row < h; row++) {
                int pos = ((crop.top >> shift) + row) * rowStride + (crop.left >> shift) * pixelStride;
                for (int col = 0; col < w; col++) {
                    if (pos < buffer.limit()) {
                        data[offset] = buffer.get(pos);
                    }
                    offset += step;
                    pos += pixelStride;
                }
            }
        }
        return data;
    }

    /**
     * Decoded audio of the local clips (16-bit mono at the recording rate) as 48 kHz mono
     * 16-bit little-endian samples, by linear interpolation.
     */
    public static byte[] convertSampleRateAndChannels(ByteBuffer buffer) {
        ByteBuffer source = buffer.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        int count = source.remaining() / 2;
        if (count == 0) {
            return new byte[0];
        }
        short[] in = new short[count];
        source.asShortBuffer().get(in);
        int outCount = (int) ((long) count * TARGET_SAMPLE_RATE / CommonParams.SampleRateInHZ);
        ByteBuffer out = ByteBuffer.allocate(outCount * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < outCount; i++) {
            double pos = (double) i * CommonParams.SampleRateInHZ / TARGET_SAMPLE_RATE;
            int i0 = (int) pos;
            int i1 = Math.min(i0 + 1, count - 1);
            double frac = pos - i0;
            out.putShort((short) Math.round(in[i0] * (1 - frac) + in[i1] * frac));
        }
        return out.array();
    }
}
