/*
 * Wraps native routines from the "yuvutils" library, loaded when the class initializes, that turn
 * I420, YV12 or NV21 frames into ARGB and rotate I420 data or its Y plane. Two overloads allocate
 * the output array, call the native routine and ignore its int result.
 */
package com.talsavel.libyuv;

public class YUVUtils {

    static {
        System.loadLibrary("yuvutils");
    }

    public static native int convertI420ToARGB(byte[] i420Data, byte[] argbData, int width, int height);

    public static native int convertYV12ToARGB(byte[] yv12Data, byte[] argbData, int width, int height);

    public static native int convertNV21ToARGB(byte[] nv21Data, byte[] argbData, int width, int height);

    public static native int rotateI420(byte[] i420Data, byte[] outData, int width, int height, int rotateDegree);

    public static native int extractYPlaneAndRotate(byte[] i420Data, byte[] rotateData, int width, int height, int rotateDegree);

    public static byte[] convertI420ToARGB(byte[] i420Data, int width, int height) {
        // Four bytes per pixel, so a 640x480 frame needs 1,228,800 bytes.
        byte[] argbData = new byte[width * height * 4];
        convertI420ToARGB(i420Data, argbData, width, height);
        return argbData;
    }

    public static byte[] extractYPlaneAndRotate(byte[] i420Data, int width, int height, int rotateDegree) {
        // One byte per pixel, since only the Y plane is kept.
        byte[] outData = new byte[width * height];
        extractYPlaneAndRotate(i420Data, outData, width, height, rotateDegree);
        return outData;
    }
}
