package com.valmeza.livingdetection.camera;

import android.graphics.Bitmap;
import android.hardware.camera2.CameraDevice;
import android.util.Size;

import com.valmeza.livingdetection.jni.LDTResult;

/**
 * What CameraHelper reports: the opened camera, the engine's answer for each preview frame, the
 * frame itself, errors and the closed camera.
 */
public interface CameraListener {

    /**
     * Called on the main thread once the device opens; displayOrientation is in degrees.
     */
    void onCameraOpened(CameraDevice camera, String cameraId, Size previewSize, int displayOrientation, boolean isMirror);

    /**
     * The engine's answer for one frame, reported after onPreview.
     */
    void onStatus(LDTResult ldtResult);

    void onCameraError(Exception e);

    void onCameraClosed();

    void onPreview(Bitmap bitmap);
}
