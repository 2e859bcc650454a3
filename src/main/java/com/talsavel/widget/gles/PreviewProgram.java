/*
 * Wraps one GL program for drawing the camera preview. The constructor builds it and looks up its
 * uniform and attribute locations, and createTextureObject makes the external texture the camera
 * writes into. A draw then needs useProgram, setUniforms with the two matrices and the texture,
 * vertex data fed to the two attribute locations, and a draw call; release deletes both the
 * texture and the program. Every call needs the GL context the object was created on.
 */
package com.talsavel.widget.gles;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

/**
 * Shader program drawing an external (camera) texture: positions go through the projection
 * matrix, texture coordinates through the SurfaceTexture's transform matrix.
 */
public class PreviewProgram {

    private static final String VERTEX_SHADER =
            "uniform mat4 uProjectionMatrix;\n"
            + "uniform mat4 uTexMatrix;\n"
            + "attribute vec4 aPosition;\n"
            + "attribute vec4 aTextureCoord;\n"
            + "varying vec2 vTextureCoord;\n"
            + "void main() {\n"
            + "    gl_Position = uProjectionMatrix * aPosition;\n"
            + "    vTextureCoord = (uTexMatrix * aTextureCoord).xy;\n"
            + "}\n";

    /**
     * The extension line must come first, and samplerExternalOES is needed because camera frames
     * arrive as an external OES texture, not a plain 2D one.
     */
    private static final String FRAGMENT_SHADER =
            "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float;\n"
            + "varying vec2 vTextureCoord;\n"
            + "uniform samplerExternalOES sTexture;\n"
            + "void main() {\n"
            + "    gl_FragColor = texture2D(sTexture, vTextureCoord);\n"
            + "}\n";

    private final int mProgram;
    /**
     * Not final: createTextureObject sets it, and it stays 0 until then.
     */
    private int mTextureId;
    private final int mProjectionMatrixLocation;
    private final int mTexMatrixLocation;
    private final int mTextureLocation;
    private final int mPositionLocation;
    private final int mTextureCoordLocation;

    public PreviewProgram() {
        mProgram = GlUtil.createProgram(VERTEX_SHADER, FRAGMENT_SHADER);
        // If linking failed, mProgram is 0 and each lookup returns -1.
        mProjectionMatrixLocation = GLES20.glGetUniformLocation(mProgram, "uProjectionMatrix");
        mTexMatrixLocation = GLES20.glGetUniformLocation(mProgram, "uTexMatrix");
        mTextureLocation = GLES20.glGetUniformLocation(mProgram, "sTexture");
        mPositionLocation = GLES20.glGetAttribLocation(mProgram, "aPosition");
        mTextureCoordLocation = GLES20.glGetAttribLocation(mProgram, "aTextureCoord");
    }

    /**
     * Creates the external texture the camera's SurfaceTexture fills; release() deletes it.
     */
    public int createTextureObject() {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        mTextureId = textures[0];
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mTextureId);
        // External textures allow only linear or nearest filtering and clamp-to-edge wrapping, and
        // have no mipmaps.
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        return mTextureId;
    }

    public void useProgram() {
        GLES20.glUseProgram(mProgram);
    }

    public void unUseProgram() {
        GLES20.glUseProgram(0);
    }

    public void setUniforms(int textureId, float[] projectionMatrix, float[] texMatrix) {
        GLES20.glUniformMatrix4fv(mProjectionMatrixLocation, 1, false, projectionMatrix, 0);
        GLES20.glUniformMatrix4fv(mTexMatrixLocation, 1, false, texMatrix, 0);
        // Unit 0 is bound and the sampler is pointed at 0 to match; using another unit here needs
        // the same number in glUniform1i.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        GLES20.glUniform1i(mTextureLocation, 0);
    }

    public int getPositionAttributeLocation() {
        return mPositionLocation;
    }

    public int getTextureCoordinatesAttributeLocation() {
        return mTextureCoordLocation;
    }

    public void release() {
        // Deletes the id made by createTextureObject, whatever id was passed to setUniforms.
        GLES20.glDeleteTextures(1, new int[]{mTextureId}, 0);
        GLES20.glDeleteProgram(mProgram);
    }
}
