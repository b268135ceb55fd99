/*
 * Runs the library's liveness detection end to end under Robolectric, with Phone acting as the
 * device. The detection type and token come from system properties. Detection starts only when
 * verifyInit succeeds. The phone steps then feed frames until the callback gets a result, and that
 * result's data is used to look up the recorded video.
 */
package com.valmeza.livingdetection;

import com.valmeza.livingdetection.bean.EsLivingDetectResult;
import com.valmeza.livingdetection.constants.EsLivingDetectErrorCode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * An app's use of the library, with Robolectric as the phone:
 * mvn -B test -Dtest=LivingDetectionExample -Dtype=12 -Dtoken=abc
 */
@RunWith(RobolectricTestRunner.class)
public class LivingDetectionExample {

    @Test
    public void run() {
        // Each decimal digit of type is one detection step, so the default 12 sets up two steps.
        int type = Integer.parseInt(System.getProperty("type", "12"));
        String token = System.getProperty("token", "example-token");
        Phone phone = new Phone();

        // The app's part.
        EsLivingDetectionManager manager = new EsLivingDetectionManager(phone.app);
        manager.setUploadLogFlag(true);
        EsLivingDetectionManager.LivingViewStyleInstance().setProgressColor("#2e7d32");
        EsLivingDetectionManager.Init();
        EsLivingDetectResult init = manager.verifyInit(type);
        print("verifyInit(" + type + ")", init);
        if (init.getCode() != EsLivingDetectErrorCode.ELD_SUCCESS) {
            return;
        }
        // The phone steps must come after this call, since openScreen takes the activity intent
        // from the next started activity.
        manager.startLivingDetect(token, phone.callback);

        // The phone's part: permissions, front camera, the screen and its preview frames.
        phone.grantPermissions();
        phone.addFrontCamera();
        phone.openScreen();
        phone.showPreview();
        phone.framesUntilResult(100);

        // get(0) throws if no result arrived within the frame limit.
        EsLivingDetectResult result = phone.results.get(0);
        print("startLivingDetect", result);
        String video = manager.getLivingDetectVideo(result.getData());
        System.out.println("getLivingDetectVideo: " + video + (video == null ? "" : " (exists: " + new File(video).exists() + ")"));
    }

    private static void print(String call, EsLivingDetectResult result) {
        System.out.println(call + ": code=" + result.getCode() + " msg=" + result.getMsg()
                + " data=" + result.getData() + " token=" + result.getToken());
    }
}
