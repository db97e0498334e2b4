package dhq.views;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws the camera's external (OES) texture over the whole viewport, transformed by the
 * SurfaceTexture's matrix. Must be built and used on the GL thread.
 */
public class DirectDrawer {
    private static final String VERTEX_SHADER =
            "attribute vec4 vPosition;\n" +
            "attribute vec4 inputTextureCoordinate;\n" +
            "uniform mat4 uTexMatrix;\n" +
            "varying vec2 textureCoordinate;\n" +
            "void main() {\n" +
            "  gl_Position = vPosition;\n" +
            "  textureCoordinate = (uTexMatrix * inputTextureCoordinate).xy;\n" +
            "}";
    private static final String FRAGMENT_SHADER =
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "varying vec2 textureCoordinate;\n" +
            "uniform samplerExternalOES s_texture;\n" +
            "void main() {\n" +
            "  gl_FragColor = texture2D(s_texture, textureCoordinate);\n" +
            "}";
    private static final float[] SQUARE = {-1f, 1f, -1f, -1f, 1f, -1f, 1f, 1f};
    private static final float[] TEXTURE = {0f, 1f, 0f, 0f, 1f, 0f, 1f, 1f};

    private final int texture;
    private final int program;
    private final FloatBuffer vertexBuffer;
    private final FloatBuffer textureBuffer;

    public DirectDrawer(int texture) {
        this.texture = texture;
        vertexBuffer = toBuffer(SQUARE);
        textureBuffer = toBuffer(TEXTURE);
        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(program, loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        GLES20.glLinkProgram(program);
    }

    public void draw(float[] mtx) {
        GLES20.glUseProgram(program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture);
        int position = GLES20.glGetAttribLocation(program, "vPosition");
        GLES20.glEnableVertexAttribArray(position);
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 8, vertexBuffer);
        int coordinate = GLES20.glGetAttribLocation(program, "inputTextureCoordinate");
        GLES20.glEnableVertexAttribArray(coordinate);
        GLES20.glVertexAttribPointer(coordinate, 2, GLES20.GL_FLOAT, false, 8, textureBuffer);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uTexMatrix"), 1, false, mtx, 0);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, 4);
        GLES20.glDisableVertexAttribArray(position);
        GLES20.glDisableVertexAttribArray(coordinate);
    }

    private static FloatBuffer toBuffer(float[] values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }

    private static int loadShader(int type, String code) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, code);
        GLES20.glCompileShader(shader);
        return shader;
    }
}
