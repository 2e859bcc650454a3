/*
 * Contract that a scanning host implements so decoding code can reach its camera manager, result
 * handler, framing rectangle in the preview, context and optional custom decoder.
 */
package com.talsavel.widget;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;

import com.talsavel.widget.camera.CameraManager;
import com.talsavel.widget.decoder.Decoder;

public interface Scanner {

    void handleResult(String result);

    CameraManager getCameraManager();
    
    Handler getHandler();
    
    Rect getFramingRectInPreview();
    
    Context context();

    /**
     * 解码器:
     * 1、外部可传入自定义解码器(默认使用ZXing解码器);
     *
     */
    Decoder getDecoder();
}
