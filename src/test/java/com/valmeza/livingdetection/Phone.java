package com.valmeza.livingdetection;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.util.Size;
import android.view.TextureView;

import com.valmeza.livingdetection.activity.FaceAuthActivity;
import com.valmeza.livingdetection.bean.EsLivingDetectResult;
import com.valmeza.livingdetection.biz.EsLivingDetectCallback;
import com.zenletra.esfaceauth.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays the phone's part for the detection screen under Robolectric: permissions, the front
 * camera "1", the screen that the library asked for and the preview frames.
 */
public class Phone {

    /** Every result that reached the app's callback. */
    public final List<EsLivingDetectResult> results = new ArrayList<>();
    /**
     * Results are recorded, never acted on. The test reads them from results after the frames have
     * run.
     */
    public final EsLivingDetectCallback callback = new EsLivingDetectCallback() {
        @Override
        public void onFinish(EsLivingDetectResult result) {
            results.add(result);
        }
    };
    public final Application app = RuntimeEnvironment.getApplication();
    public ActivityController<FaceAuthActivity> screen;

    public void grantPermissions() {
        // Granted before openScreen, so the screen starts with both permissions already held.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public void addFrontCamera() {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 270);
        // Two output sizes, 640x480 and 1280x720, are the only stream sizes this camera offers.
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(new Size(640, 480)).addOutputSize(new Size(1280, 720)).build());
        // The camera is registered under id "1", the front camera named in the class comment.
        shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).addCamera("1", characteristics);
    }

    /** Starts the screen that startLivingDetect asked for and lets it lay out. */
    public FaceAuthActivity openScreen() {
        // This is null when no activity was started since the last call. Each call consumes one
        // started intent, so startLivingDetect must come first.
        Intent intent = shadowOf(app).getNextStartedActivity();
        // setup drives the activity through create, start, resume and visible.
        screen = Robolectric.buildActivity(FaceAuthActivity.class, intent).setup();
        idle();
        return screen.get();
    }

    /** The preview's surface becomes available, so the camera opens and previews. */
    public void showPreview() {
        TextureView preview = screen.get().findViewById(R.id.texture_preview);
        // The surface is set by hand. The listener is then called directly, the way a device would
        // report it, with a 1x1 size.
        preview.setSurfaceTexture(new SurfaceTexture(0));
        // This needs the listener that the screen attached to the view. Without it this throws
        // NullPointerException.
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(preview.getSurfaceTexture(), 1, 1);
        idle();
    }

    /** One preview frame from the camera. */
    public void frame() {
        TextureView preview = screen.get().findViewById(R.id.texture_preview);
        preview.getSurfaceTextureListener().onSurfaceTextureUpdated(preview.getSurfaceTexture());
        idle();
    }

    /** Frames until the callback has a result, at most limit of them. */
    public void framesUntilResult(int limit) {
        // Stops at the first result or after limit frames, whichever comes first. A limit of 0
        // sends no frames.
        for (int i = 0; i < limit && results.isEmpty(); i++) {
            frame();
        }
    }

    public static void idle() {
        // Runs the tasks due on the main looper, so work posted by the previous step finishes
        // before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
