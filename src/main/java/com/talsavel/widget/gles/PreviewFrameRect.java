/*
 * Draws a textured rectangle covering the whole viewport with a PreviewProgram shader, using a
 * texture object that program creates. The constructor builds the program and client-side vertex
 * and texture-coordinate buffers. draw binds them each frame as a four-vertex triangle strip and
 * unbinds them afterwards. Every call needs a current GL context on the calling thread.
 */
package com.talsavel.widget.gles;

import android.opengl.GLES20;

import java.nio.FloatBuffer;

public class PreviewFrameRect {
    private static final  int SIZEOF_FLOAT = 4;

    private static final float RECTANGLE_POSITION[] = {
            -1, -1,
             1, -1,
            -1,  1,
             1,  1
    };

    /**
     * Each texture coordinate pairs with the position at the same index, so texture (0,0) is
     * placed at clip-space (-1,-1) and (1,1) at (1,1).
     */
    private static final float RECTANGLE_TEX_COORDS[] = {
            0, 0,
            1, 0,
            0, 1,
            1, 1
    };

    private FloatBuffer mVertexArray;
    private FloatBuffer mTexCoordArray;
    private int mVertexCount;
    private int mTextureId;
    private PreviewProgram mProgram;

    public PreviewFrameRect() {
        mProgram = new PreviewProgram();
        mTextureId = mProgram.createTextureObject();

        mVertexArray = GlUtil.createFloatBuffer(RECTANGLE_POSITION);
        mTexCoordArray = GlUtil.createFloatBuffer(RECTANGLE_TEX_COORDS);
        // Eight floats at two per vertex give four vertices, the count glDrawArrays draws.
        mVertexCount = RECTANGLE_POSITION.length / 2;
    }

    public int getTextureId() {
        return mTextureId;
    }

    public void release() {
        if (mProgram != null) {
            mProgram.release();
            mProgram = null;
        }
    }

    public void draw(float[] projectionMatrix, float[] texMatrix) {
        mProgram.useProgram();

        mProgram.setUniforms(mTextureId, projectionMatrix, texMatrix);

        int position = mProgram.getPositionAttributeLocation();
        int coord = mProgram.getTextureCoordinatesAttributeLocation();

        // Enable generic vertex attribute array
        GLES20.glEnableVertexAttribArray(mProgram.getPositionAttributeLocation());
        // The stride is two floats, 8 bytes, matching the tightly packed x,y pairs in both
        // buffers.
        GLES20.glVertexAttribPointer(position,
                2, GLES20.GL_FLOAT, false,
                2 * SIZEOF_FLOAT, mVertexArray);

        GLES20.glEnableVertexAttribArray(coord);
        GLES20.glVertexAttribPointer(coord,
                2, GLES20.GL_FLOAT, false,
                2 * SIZEOF_FLOAT, mTexCoordArray);

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, mVertexCount);

        // Disabling both arrays after drawing keeps later draw calls that reuse these attribute
        // locations from reading this class's client-side buffers.
        GLES20.glDisableVertexAttribArray(position);
        GLES20.glDisableVertexAttribArray(coord);
        mProgram.unUseProgram();
    }
}
