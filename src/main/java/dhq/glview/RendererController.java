package dhq.glview;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;

import dhq.views.DirectDrawer;

/**
 * The preview's GL drawing: one external (OES) camera texture drawn over the whole screen. Its
 * calls run on the GL thread.
 */
public class RendererController {
    private static final RendererController controller = new RendererController();

    private DirectDrawer drawer;
    private final float[] identity = new float[16];

    public static RendererController getController() {
        return controller;
    }

    /** Makes the camera texture and its drawer for the new GL context. */
    public void init() {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textures[0]);
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        drawer = new DirectDrawer(textures[0]);
        Matrix.setIdentityM(identity, 0);
    }

    public void configScreen(int width, int height) {
        GLES20.glViewport(0, 0, width, height);
    }

    public void drawVideoBackground() {
        if (drawer != null) {
            drawer.draw(identity);
        }
    }
}
