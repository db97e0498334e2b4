package dhq;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.ImageFormat;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import dhq.cloudcamera.Host;
import dhq.data.CommonParams;
import dhq.detection.SensitivePolicySets;

/** The app's JNI libraries (ffmpeg-jni, OpenCV-jni, yuvlib-jni) as the app calls them. */
@RunWith(RobolectricTestRunner.class)
public class NativeLibrariesTest {

    @Before
    public void load() {
        Host.loadNative();
        Host.device();
    }

    @Test
    public void framesAndAudioWrittenAsTheServiceWritesThemReadBackFromTheMp4() throws Exception {
        File mp4 = new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip.mp4");
        ffmpegwrapper wrapper = new ffmpegwrapper(RuntimeEnvironment.getApplication());
        wrapper.setIncludeAudio(true);
        // As WorkVideoFile.openClip: height before width, 8 kHz mono audio, watermark on.
        wrapper.Open(mp4.getPath(), 10, 240, 320, 320 * 240 * 2, CommonParams.SampleRateInHZ, 1, 32000,
                20, 320, 240, true, true, true);
        long t0 = 1_000_000;
        for (int i = 0; i <= 12; i++) {
            wrapper.queueAudioData(new byte[1600], 1600, t0 + i * 100L);
        }
        for (int i = 0; i < 10; i++) {
            byte[] i420 = new byte[320 * 240 * 3 / 2];
            java.util.Arrays.fill(i420, (byte) (40 + i * 20));
            wrapper.queueVideoData(i420, t0 + i * 100L, 0, "2026-01-01 10:00:0" + i, ImageFormat.YV12);
        }
        Host.waitFor(() -> wrapper.recordedTime() == 900, 10000);
        Thread.sleep(200);
        wrapper.Close();

        List<long[]> tracks = tracks(ByteBuffer.wrap(Files.readAllBytes(mp4.toPath())), new ArrayList<>());
        assertEquals(2, tracks.size());
        long[] video = tracks.get(0)[0] == 'v' ? tracks.get(0) : tracks.get(1);
        long[] audio = tracks.get(0)[0] == 's' ? tracks.get(0) : tracks.get(1);
        assertEquals('v', video[0]);
        assertEquals('s', audio[0]);
        assertEquals(320, video[1]);
        assertEquals(240, video[2]);
        assertEquals(10, video[3]);
        assertTrue("audio frames " + audio[3], audio[3] >= 5);
    }

    @Test
    public void stillFramesShowNoMotionAndAMovedBlockShowsMotionWhileTwoSizesComeInTurn() {
        SensitivePolicySets.OpenCVSensitivePolicySet p = SensitivePolicySets.getOpenCVSensitivePolicySet2(50);
        OpenCVUtil util = new OpenCVUtil();
        for (int i = 0; i < 6; i++) {
            for (int w : new int[]{64, 32}) {   // as CameraServiceX's scaled frames and WorkImageII's preview frames
                double motion = motion(util, p, scene(w, w / 8), w);
                assertTrue(w + " still frame " + motion, motion >= 0 && motion < p.SensitiveValue);
            }
        }
        for (int w : new int[]{64, 32}) {
            double moved = motion(util, p, scene(w, w / 2), w);
            assertTrue(w + " moved block " + moved, moved >= p.SensitiveValue);
        }
        assertEquals(-1, motion(util, p, new byte[10], 64), 0);
    }

    private static double motion(OpenCVUtil util, SensitivePolicySets.OpenCVSensitivePolicySet p, byte[] frame, int w) {
        return util.motionDetect(frame, w, w * 3 / 4, p.HistoryNum, p.ThresholdVar, p.ThresholdColor, p.UseShadow,
                p.SensitiveValue, p.LearningRate, p.ThresholdDistance, p.KNNSamples, p.NSamples, p.ReturnType);
    }

    @Test
    public void nv21BecomesTheExpectedI420PlanesAndBackAndRotates() {
        // 4x2: Y 0..7, one chroma row of two V/U pairs.
        byte[] nv21 = {0, 1, 2, 3, 4, 5, 6, 7, 100, 50, 101, 51};
        byte[] i420 = LibYUVUtil.NV21ToI420(nv21, 4, 2);
        assertArrayEquals(new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 50, 51, 100, 101}, i420);
        assertArrayEquals(nv21, LibYUVUtil.I420ToNV21(i420, 4, 2));
        assertArrayEquals(new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 50, 100, 51, 101}, LibYUVUtil.I420ToNV12(i420, 4, 2));
        // Clockwise 90: 2 wide, 4 high, the first column read bottom up.
        assertArrayEquals(new byte[]{4, 0, 5, 1, 6, 2, 7, 3, 50, 51, 100, 101}, LibYUVUtil.I420Rotate(i420, 4, 2, 90));
    }

    /** A w x (w * 3 / 4) I420 frame: a grey ramp with a white w / 4 square whose left edge is at x. */
    private static byte[] scene(int w, int x) {
        int h = w * 3 / 4;
        byte[] y = new byte[w * h * 3 / 2];
        for (int i = 0; i < w * h; i++) y[i] = (byte) (20 + (i % w) * 16 / w);
        for (int r = h / 3; r < h / 3 + w / 4; r++) for (int c = x; c < x + w / 4; c++) y[r * w + c] = (byte) 230;
        return y;
    }

    /** Per track of the MP4: handler's first letter, tkhd width, tkhd height, stsz sample count. */
    public static List<long[]> tracks(ByteBuffer b, List<long[]> out) {
        while (b.remaining() >= 8) {
            int start = b.position();
            int size = b.getInt();
            String type = new String(new byte[]{b.get(), b.get(), b.get(), b.get()});
            ByteBuffer body = b.duplicate();
            body.limit(start + size);
            if (type.equals("trak")) out.add(new long[4]);
            long[] t = out.isEmpty() ? null : out.get(out.size() - 1);
            if ("moov trak mdia minf stbl".contains(type)) {
                tracks(body, out);
            } else if (type.equals("tkhd")) {
                t[1] = body.getInt(start + size - 8) >>> 16;
                t[2] = body.getInt(start + size - 4) >>> 16;
            } else if (type.equals("hdlr")) {
                t[0] = body.get(start + 16);
            } else if (type.equals("stsz")) {
                t[3] = body.getInt(start + 16);
            }
            b.position(start + size);
        }
        return out;
    }
}
