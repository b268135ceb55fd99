/*
 * Runs whole detections on FaceAuthActivity under Robolectric. A Phone helper grants permissions,
 * adds a front camera, opens the screen, shows the preview, feeds frames and collects results from
 * its callback. Each outcome path checks that exactly one result arrives with the expected code:
 * success with token and video, back, camera error, refused permission, missing camera, a frame
 * for a refused type, timeout and a second start. Other tests check the step bar and prompt, and
 * how style colours reach the screen. Init runs before every test.
 */
package com.valmeza.livingdetection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valmeza.livingdetection.activity.FaceAuthActivity;
import com.valmeza.livingdetection.bean.EsLivingDetectResult;
import com.valmeza.livingdetection.bean.LivingViewStyle;
import com.valmeza.livingdetection.constants.EsLivingDetectErrorCode;
import com.valmeza.livingdetection.jni.LDTResult;
import com.valmeza.livingdetection.widget.BreadcrumbsView;
import com.zenletra.esfaceauth.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class FaceAuthActivityTest {

    private final Phone phone = new Phone();
    private final EsLivingDetectionManager manager = new EsLivingDetectionManager(phone.app);

    @Before
    public void initEngine() {
        EsLivingDetectionManager.Init();
    }

    /** Starts a detection of the type on a phone with permissions and the front camera. */
    private FaceAuthActivity detect(int type) {
        // Follows the order of a real start: type and token first, then permissions and the
        // camera, then the screen, then its preview.
        manager.verifyInit(type);
        manager.startLivingDetect("token-1", phone.callback);
        phone.grantPermissions();
        phone.addFrontCamera();
        FaceAuthActivity screen = phone.openScreen();
        phone.showPreview();
        return screen;
    }

    private EsLivingDetectResult onlyResult() {
        // Exactly one result is required, so a duplicate sent by a late event fails here.
        assertEquals(1, phone.results.size());
        return phone.results.get(0);
    }

    @Test
    public void wholeDetectionSucceedsWithDataTokenAndVideo() {
        detect(1);
        phone.framesUntilResult(20);

        EsLivingDetectResult result = onlyResult();
        assertEquals(EsLivingDetectErrorCode.ELD_SUCCESS, result.getCode());
        assertEquals("token-1", result.getToken());
        // The path obtained from the result data must name an existing .mp4 file.
        String video = manager.getLivingDetectVideo(result.getData());
        assertTrue(video, video.endsWith(".mp4") && new File(video).exists());
    }

    @Test
    public void stepsShowOnTheBreadcrumbBarAndPromptAndAdvance() {
        // Type 12 has two decimal digits, so the bar holds two step marks. The BreadcrumbsView is
        // the bar's second child.
        FaceAuthActivity screen = detect(12);
        LinearLayout bar = screen.findViewById(R.id.LivingNavigationBar);
        BreadcrumbsView steps = (BreadcrumbsView) bar.getChildAt(1);
        assertEquals(2, steps.getChildCount());

        // The first frame shows the first step's prompt.
        phone.frame();
        assertEquals("请眨眨眼", ((TextView) screen.findViewById(R.id.tv_face_status)).getText().toString());
        // After two more frames, the first mark has the progress colour, the second still has the
        // background colour, and no result has been sent yet.
        phone.frame();
        phone.frame();
        LivingViewStyle style = LivingViewStyle.Instance();
        assertEquals(style.getProgressColor(), ((ColorDrawable) steps.getChildAt(0).getBackground()).getColor());
        assertEquals(style.getProgressBgColor(), ((ColorDrawable) steps.getChildAt(1).getBackground()).getColor());
        assertTrue(phone.results.isEmpty());
    }

    @Test
    public void answersQueuedAfterTheResultAreDropped() {
        FaceAuthActivity screen = detect(1);
        // Two final answers are queued before the main looper runs; only the first may produce a
        // result.
        screen.onStatus(new LDTResult(100, "", "d"));
        screen.onStatus(new LDTResult(100, "", "d"));
        Phone.idle();

        assertEquals(EsLivingDetectErrorCode.ELD_SUCCESS, onlyResult().getCode());
    }

    @Test
    public void cameraErrorIsReportedOnce() {
        FaceAuthActivity screen = detect(1);
        // Neither the error nor the later teardown may add a second result.
        screen.onCameraError(new Exception("camera 1 error 4"));
        phone.screen.pause().stop().destroy();

        assertEquals(EsLivingDetectErrorCode.ELD_EXCEPTION, onlyResult().getCode());
    }

    @Test
    public void backButtonCancelsOnce() {
        FaceAuthActivity screen = detect(1);
        // Back yields a cancel, and closing the screen afterwards must not report again.
        screen.findViewById(R.id.btn_back).performClick();
        phone.screen.pause().stop().destroy();

        assertEquals(EsLivingDetectErrorCode.ELD_CANCLE, onlyResult().getCode());
    }

    @Test
    public void refusedPermissionEndsTheDetection() {
        manager.verifyInit(1);
        manager.startLivingDetect("token-1", phone.callback);
        phone.addFrontCamera();
        FaceAuthActivity screen = phone.openScreen();
        String[] asked = shadowOf(screen).getLastRequestedPermission().requestedPermissions;
        // Every requested permission is refused. The result arrives at once, and the screen
        // finishes within one second of main-looper time.
        screen.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});

        assertEquals(EsLivingDetectErrorCode.ELD_PERMISSION, onlyResult().getCode());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void missingFrontCameraIsReportedOnce() {
        manager.verifyInit(1);
        manager.startLivingDetect("token-1", phone.callback);
        phone.grantPermissions();
        // No front camera was added, so the screen ends with an exception, and teardown adds no
        // second result.
        phone.openScreen();
        phone.screen.pause().stop().destroy();

        assertEquals(EsLivingDetectErrorCode.ELD_EXCEPTION, onlyResult().getCode());
    }

    @Test
    public void frameBeforeTheEngineIsSetUpIsAnException() {
        // verifyInit refuses type 5, so the first frame gives an exception carrying the expected
        // message.
        detect(5);
        phone.frame();

        EsLivingDetectResult result = onlyResult();
        assertEquals(EsLivingDetectErrorCode.ELD_EXCEPTION, result.getCode());
        assertEquals("活体检测引擎未初始化", result.getMsg());
    }

    /** Instrumenting the screen lets Robolectric's clock stand in for System.currentTimeMillis. */
    @Test
    @Config(instrumentedPackages = "com.valmeza.livingdetection.activity")
    public void frameAfterThirtySecondsTimesOut() {
        detect(1);
        // 30001 ms is just past 30 seconds of looper time, so the next frame times out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30001));
        phone.frame();

        assertEquals(EsLivingDetectErrorCode.ELD_TIMEOUT, onlyResult().getCode());
    }

    @Test
    public void secondStartWhileOneRunsIsRefused() {
        detect(1);
        // A start while one is running is refused through the callback, and that refusal is the
        // only result.
        manager.startLivingDetect("token-2", phone.callback);

        assertEquals(EsLivingDetectErrorCode.ELD_FAILED, onlyResult().getCode());
    }

    @Test
    public void styleColourReachesTheScreenAndMalformedOnesAreIgnored() {
        LivingViewStyle.Instance().setTextColor("#123456");
        // Both calls reach the same style. The second value lacks the leading '#' and must leave
        // the first colour in place.
        EsLivingDetectionManager.LivingViewStyleInstance().setTextColor("123456");
        FaceAuthActivity screen = detect(1);

        // The screen shows the style's colour as opaque 0xFF123456.
        assertEquals(0xFF123456, ((TextView) screen.findViewById(R.id.tv_face_status)).getCurrentTextColor());
        LivingViewStyle.Instance().setTextColor("#abc");
        // The three-digit form doubles each digit: #abc becomes 0xFFAABBCC.
        assertEquals(0xFFAABBCC, LivingViewStyle.Instance().getTextColor());
        // Set to a fixed colour so later tests don't inherit #abc from the shared style.
        LivingViewStyle.Instance().setTextColor("#222222");
    }
}
