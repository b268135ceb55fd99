/*
 * Runs one camera2 device from open to close and turns each preview update into an engine call.
 * start() opens the camera at once when the TextureView's surface exists; otherwise it sets
 * waitingForSurface, and onSurfaceTextureAvailable opens it later. openCamera picks a preview size
 * and orientation. The device callback then stores the CameraDevice and builds a repeating preview
 * session on the view's surface. Each redrawn frame is copied to a Bitmap and passed to the
 * listener and to EsLivingDetection.detectFrame, whose LDTResult goes to onStatus. The opening
 * flag and the device and session fields are read and written under the instance lock, so that
 * stop() wins over an open or a configure that is still in flight.
 */
package com.valmeza.livingdetection.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;

import com.valmeza.livingdetection.jni.EsLivingDetection;
import com.valmeza.livingdetection.util.MyLog;

import java.util.Arrays;
import java.util.Collections;

/**
 * Opens one camera with camera2, previews it on a TextureView and hands every preview frame to the
 * liveness engine, reporting to a CameraListener.
 */
public class CameraHelper implements TextureView.SurfaceTextureListener {

    private final CameraListener cameraListener;
    private final String specificCameraId;
    private final Context context;
    private final TextureView previewView;
    private final Point previewViewSize;
    private final int rotation;
    /**
     * Device and session callbacks, and the repeating request, are delivered through this
     * main-looper handler, so the listener hears from them on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private CameraDevice cameraDevice;
    private CameraCaptureSession captureSession;
    private Surface previewSurface;
    private Size previewSize;
    private int displayOrientation;
    private boolean isMirror;
    /**
     * Set just before the manager is asked to open, and cleared by onOpened or stop(). start()
     * refuses while it is set, and onOpened closes a device that arrives after stop() has cleared
     * it.
     */
    private boolean opening = false;
    /**
     * Set by start() when the surface isn't ready yet. onSurfaceTextureAvailable consumes it once,
     * and stop() clears it so a later surface won't reopen the camera.
     */
    private boolean waitingForSurface = false;

    private CameraHelper(Builder builder) {
        cameraListener = builder.cameraListener;
        specificCameraId = builder.specificCameraId;
        context = builder.context;
        previewView = builder.previewView;
        previewViewSize = builder.previewViewSize;
        rotation = builder.rotation;
        // Registering here lets surface callbacks reach this helper from construction on, before
        // start() is called.
        previewView.setSurfaceTextureListener(this);
    }

    /**
     * True when the camera with this id exists on the device.
     */
    public static boolean isCameraCanUse(Context context, String cameraId) {
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        try {
            // The id must be one the manager lists; a null manager and an access error both count
            // as not usable.
            return manager != null && Arrays.asList(manager.getCameraIdList()).contains(cameraId);
        } catch (CameraAccessException e) {
            return false;
        }
    }

    /**
     * Opens the camera now if the preview surface is there, else once it becomes available.
     * Does nothing while the camera is open or opening.
     */
    public synchronized void start() {
        if (cameraDevice != null || opening) {
            return;
        }
        if (previewView.isAvailable()) {
            openCamera();
        } else {
            waitingForSurface = true;
        }
    }

    /**
     * Tears down in reverse order of setup: the session, then the device, then the Surface that
     * was built for the session. Clearing opening first makes a still-pending open close itself in
     * onOpened. Clearing waitingForSurface stops a later surface from opening the camera.
     * onCameraClosed fires only when a device was held, so a second stop() reports nothing.
     */
    public synchronized void stop() {
        waitingForSurface = false;
        opening = false;
        if (captureSession != null) {
            captureSession.close();
            captureSession = null;
        }
        if (cameraDevice != null) {
            cameraDevice.close();
            cameraDevice = null;
            cameraListener.onCameraClosed();
        }
        if (previewSurface != null) {
            previewSurface.release();
            previewSurface = null;
        }
    }

    private void openCamera() {
        MyLog.debug("CameraHelper openCamera " + specificCameraId);
        try {
            CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            // Characteristics are read before the open because size, mirroring and orientation
            // must be known when onCameraOpened reports them.
            CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(specificCameraId);
            StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            if (map == null) {
                // Thrown as a RuntimeException so that the catch below reports it through
                // onCameraError, like an access failure.
                throw new IllegalStateException("camera " + specificCameraId + " has no stream configuration");
            }
            previewSize = getBestSupportedSize(map.getOutputSizes(SurfaceTexture.class));
            Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
            // Only a front-facing lens counts as mirrored, and an unknown facing is taken as not
            // mirrored. isMirror has to be set here, before getDisplayOrientation runs, because
            // that method branches on it.
            isMirror = facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT;
            Integer sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
            // A missing sensor orientation is taken as 0 degrees.
            displayOrientation = getDisplayOrientation(sensorOrientation == null ? 0 : sensorOrientation);
            // Set before the call so that onOpened, arriving later on the handler, finds it. If
            // the call throws, the catch clears it again.
            opening = true;
            cameraManager.openCamera(specificCameraId, deviceStateCallback, handler);
        } catch (CameraAccessException | RuntimeException e) {
            opening = false;
            cameraListener.onCameraError(e);
        }
    }

    /**
     * The size whose longer and shorter sides are nearest to those of the preview view.
     */
    private Size getBestSupportedSize(Size[] sizes) {
        // An empty or missing size list throws, and openCamera reports that as a camera error.
        if (sizes == null || sizes.length == 0) {
            throw new IllegalStateException("camera " + specificCameraId + " has no preview size");
        }
        // The long side is compared with the long side and the short with the short, so a
        // landscape size can match a portrait view. For a 1080x1920 view, 1920x1080 scores 0,
        // while 1280x720 scores 640 + 360 = 1000.
        int viewLong = Math.max(previewViewSize.x, previewViewSize.y);
        int viewShort = Math.min(previewViewSize.x, previewViewSize.y);
        Size best = sizes[0];
        // Starting at Long.MAX_VALUE makes the first size replace best. Because the comparison is
        // strict, a tie keeps the size listed first.
        long bestDistance = Long.MAX_VALUE;
        for (Size size : sizes) {
            long distance = Math.abs(Math.max(size.getWidth(), size.getHeight()) - viewLong)
                    + Math.abs(Math.min(size.getWidth(), size.getHeight()) - viewShort);
            if (distance < bestDistance) {
                best = size;
                bestDistance = distance;
            }
        }
        return best;
    }

    /**
     * Combines the sensor's mounting angle with the display rotation, given as 0 to 3 quarter
     * turns. Back lens with sensor 90 and rotation 1: (90 - 90 + 360) % 360 = 0. Front lens with
     * sensor 270 and rotation 0: (360 - 270) % 360 = 90. The mirrored branch counts the other way
     * because the front image is flipped.
     */
    private int getDisplayOrientation(int sensorOrientation) {
        int degrees = rotation * 90;
        if (isMirror) {
            return (360 - (sensorOrientation + degrees) % 360) % 360;
        }
        return (sensorOrientation - degrees + 360) % 360;
    }

    private final CameraDevice.StateCallback deviceStateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice camera) {
            // The check and the assignment share the lock with stop(). Either stop() sees the
            // stored device and closes it, or stop() has already cleared opening and the branch
            // below closes the device.
            synchronized (CameraHelper.this) {
                if (!opening) {
                    // stop() ran while the camera was opening.
                    camera.close();
                    return;
                }
                opening = false;
                cameraDevice = camera;
            }
            // onCameraOpened is sent only after the session was requested. On failure only the
            // error is reported, and the device stays in cameraDevice for stop() to close.
            try {
                createPreviewSession(camera);
            } catch (CameraAccessException | RuntimeException e) {
                cameraListener.onCameraError(e);
                return;
            }
            cameraListener.onCameraOpened(camera, specificCameraId, previewSize, displayOrientation, isMirror);
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            // stop() releases the session and the Surface, and reports onCameraClosed if a device
            // was stored. The extra close covers a device that was never stored, such as one that
            // disconnects while still opening.
            stop();
            camera.close();
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            // Unlike a disconnect, an error is also reported, with the camera2 error number in the
            // message.
            stop();
            camera.close();
            cameraListener.onCameraError(new Exception("camera " + specificCameraId + " error " + error));
        }
    };

    private void createPreviewSession(CameraDevice camera) throws CameraAccessException {
        SurfaceTexture texture = previewView.getSurfaceTexture();
        // The buffer is sized to the chosen preview size so the camera fills it without scaling.
        // The Surface is kept in a field so stop() can release it.
        texture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
        previewSurface = new Surface(texture);
        // The request targets only this one Surface, the same single output the session is created
        // with.
        final CaptureRequest.Builder requestBuilder = camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
        requestBuilder.addTarget(previewSurface);
        camera.createCaptureSession(Collections.singletonList(previewSurface), new CameraCaptureSession.StateCallback() {
            @Override
            public void onConfigured(CameraCaptureSession session) {
                synchronized (CameraHelper.this) {
                    // A null device here means stop() ran while the session was being configured,
                    // so the new session is closed instead of kept.
                    if (cameraDevice == null) {
                        session.close();
                        return;
                    }
                    captureSession = session;
                }
                try {
                    // The repeating request keeps frames flowing into the TextureView, and each
                    // redraw triggers onSurfaceTextureUpdated, so no capture callback is passed.
                    session.setRepeatingRequest(requestBuilder.build(), null, handler);
                } catch (CameraAccessException | RuntimeException e) {
                    cameraListener.onCameraError(e);
                }
            }

            @Override
            public void onConfigureFailed(CameraCaptureSession session) {
                // Only reported here; the device stays open until stop() runs.
                cameraListener.onCameraError(new Exception("camera " + specificCameraId + " preview configuration failed"));
            }
        }, handler);
    }

    @Override
    public synchronized void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // The camera opens only if start() asked for it, so a surface that appears without a
        // start() leaves the camera closed.
        if (waitingForSurface) {
            waitingForSurface = false;
            openCamera();
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // The camera is stopped before the surface goes away. Returning true lets the TextureView
        // release the SurfaceTexture itself.
        stop();
        return true;
    }

    /**
     * Each new preview frame goes to the listener and to the engine, whose answer is reported.
     */
    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        // Updates can still arrive after stop() has cleared the device; those frames are skipped.
        if (cameraDevice == null) {
            return;
        }
        // getBitmap copies the current frame into a new Bitmap at the view's size, so every update
        // costs a full copy on the UI thread.
        Bitmap frame = previewView.getBitmap();
        if (frame == null) {
            return;
        }
        // The listener gets the frame before the engine's answer for it. detectFrame returns its
        // result directly, so it runs right here on the UI thread.
        cameraListener.onPreview(frame);
        cameraListener.onStatus(EsLivingDetection.detectFrame(frame));
    }

    /**
     * The listener, camera id, context, view and view size must all be set before build(); the
     * constructor uses the view at once. Rotation defaults to 0.
     */
    public static final class Builder {
        private CameraListener cameraListener;
        private String specificCameraId;
        private Context context;
        private TextureView previewView;
        private Point previewViewSize;
        private int rotation;

        public Builder cameraListener(CameraListener cameraListener) {
            this.cameraListener = cameraListener;
            return this;
        }

        public Builder specificCameraId(String specificCameraId) {
            this.specificCameraId = specificCameraId;
            return this;
        }

        public Builder context(Context context) {
            this.context = context;
            return this;
        }

        public Builder previewOn(TextureView previewView) {
            this.previewView = previewView;
            return this;
        }

        public Builder previewViewSize(Point previewViewSize) {
            this.previewViewSize = previewViewSize;
            return this;
        }

        /**
         * Display rotation as a count of quarter turns, 0 to 3, which getDisplayOrientation
         * multiplies by 90.
         */
        public Builder rotation(int rotation) {
            this.rotation = rotation;
            return this;
        }

        public CameraHelper build() {
            return new CameraHelper(this);
        }
    }
}
