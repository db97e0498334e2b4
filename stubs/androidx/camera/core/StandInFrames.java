// Part of the CameraX stand-in (the device): the scene the camera sees, read from the picture files (JPEG/PNG) in the folder that the system property standin.camera.frames names, else plain grey.
package androidx.camera.core;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

public final class StandInFrames {
    /** Folder of the pictures; they are shown in name order, one per frame period, round and round. */
    public static final String FOLDER_PROPERTY = "standin.camera.frames";
    /** Frames a second that the camera delivers (default 10). */
    public static final String FPS_PROPERTY = "standin.camera.fps";

    private static final int GREY = 0xFF808080;
    private static final Map<String, int[]> cache = new LinkedHashMap<String, int[]>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, int[]> eldest) {
            return size() > 8;
        }
    };

    private StandInFrames() {
    }

    static long framePeriodMs() {
        int fps = 10;
        try {
            fps = Integer.parseInt(System.getProperty(FPS_PROPERTY, "10").trim());
        } catch (NumberFormatException ignored) {
            // default
        }
        return 1000L / Math.max(1, Math.min(fps, 60));
    }

    /** The scene at this moment as ARGB pixels of the given size (shared: callers copy, never write). */
    static int[] argb(int width, int height) {
        List<File> pictures = pictures();
        if (!pictures.isEmpty()) {
            File picture = pictures.get((int) ((System.currentTimeMillis() / framePeriodMs()) % pictures.size()));
            int[] pixels = scaled(picture, width, height);
            if (pixels != null) return pixels;
        }
        String key = "grey|" + width + "x" + height;
        synchronized (cache) {
            int[] grey = cache.get(key);
            if (grey == null) {
                grey = new int[width * height];
                Arrays.fill(grey, GREY);
                cache.put(key, grey);
            }
            return grey;
        }
    }

    private static List<File> pictures() {
        List<File> out = new ArrayList<>();
        String folder = System.getProperty(FOLDER_PROPERTY);
        if (folder == null || folder.isEmpty()) return out;
        File[] files = new File(folder).listFiles();
        if (files == null) return out;
        Arrays.sort(files);
        for (File f : files) {
            String name = f.getName().toLowerCase(Locale.ROOT);
            if (f.isFile() && (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png"))) out.add(f);
        }
        return out;
    }

    private static int[] scaled(File picture, int width, int height) {
        String key = picture.getPath() + "|" + picture.lastModified() + "|" + picture.length() + "|" + width + "x" + height;
        synchronized (cache) {
            int[] hit = cache.get(key);
            if (hit != null) return hit;
        }
        try {
            BufferedImage source = ImageIO.read(picture);
            if (source == null) return null;
            BufferedImage target = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = target.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(source, 0, 0, width, height, null);
            g.dispose();
            int[] pixels = target.getRGB(0, 0, width, height, null, 0, width);
            synchronized (cache) {
                cache.put(key, pixels);
            }
            return pixels;
        } catch (Exception e) {
            return null;
        }
    }

    /** BT.601 YUV 4:2:0 as NV21: the Y plane, then V and U interleaved (chroma averaged over 2x2 blocks). */
    static byte[] nv21(int[] argb, int width, int height) {
        int chromaWidth = (width + 1) / 2;
        int chromaHeight = (height + 1) / 2;
        byte[] out = new byte[width * height + 2 * chromaWidth * chromaHeight];
        for (int i = 0; i < width * height; i++) {
            int c = argb[i];
            int r = (c >> 16) & 0xFF, g = (c >> 8) & 0xFF, b = c & 0xFF;
            out[i] = (byte) clamp(((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
        }
        int p = width * height;
        for (int cy = 0; cy < chromaHeight; cy++) {
            for (int cx = 0; cx < chromaWidth; cx++) {
                int r = 0, g = 0, b = 0;
                for (int dy = 0; dy < 2; dy++) {
                    for (int dx = 0; dx < 2; dx++) {
                        int x = Math.min(2 * cx + dx, width - 1);
                        int y = Math.min(2 * cy + dy, height - 1);
                        int c = argb[y * width + x];
                        r += (c >> 16) & 0xFF;
                        g += (c >> 8) & 0xFF;
                        b += c & 0xFF;
                    }
                }
                r /= 4;
                g /= 4;
                b /= 4;
                out[p++] = (byte) clamp(((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                out[p++] = (byte) clamp(((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
            }
        }
        return out;
    }

    static byte[] jpeg(int[] argb, int width, int height) throws java.io.IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, width, height, argb, 0, width);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        if (!ImageIO.write(image, "jpg", out)) throw new java.io.IOException("no JPEG writer");
        return out.toByteArray();
    }

    private static int clamp(int v) {
        return v < 0 ? 0 : Math.min(v, 255);
    }
}
