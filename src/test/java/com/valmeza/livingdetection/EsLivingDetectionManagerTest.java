/*
 * Checks EsLivingDetectionManager under Robolectric: verifyInit's answer for a taken and a refused
 * type, which prompt language it selects, when log lines reach the log file, and that
 * getLivingDetectVideo gives null for data without a recording. Each test uses the real
 * Application and a manager built on it.
 */
package com.valmeza.livingdetection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.util.Base64;

import com.valmeza.livingdetection.bean.EsLivingDetectResult;
import com.valmeza.livingdetection.bean.EsLivingTitle;
import com.valmeza.livingdetection.bean.EsTitleLanguage;
import com.valmeza.livingdetection.constants.EsLivingDetectErrorCode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class EsLivingDetectionManagerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final EsLivingDetectionManager manager = new EsLivingDetectionManager(app);

    @Test
    public void verifyInitReportsWhetherTheEngineTakesTheType() {
        // Init runs first so the engine can judge the type. 1234 is taken and 5 is not, and the
        // failure message names the refused type.
        EsLivingDetectionManager.Init();

        assertEquals(EsLivingDetectErrorCode.ELD_SUCCESS, manager.verifyInit(1234).getCode());
        EsLivingDetectResult unsupported = manager.verifyInit(5);
        assertEquals(EsLivingDetectErrorCode.ELD_FAILED, unsupported.getCode());
        assertTrue(unsupported.getMsg(), unsupported.getMsg().contains("5"));
    }

    @Test
    public void promptFollowsTheCodeAndTheChosenLanguage() {
        // Without a language, the default prompts apply. Passing EsTitleLanguage.JP switches the
        // same codes to the Japanese text.
        manager.verifyInit(1);
        assertEquals("请眨眨眼", EsLivingTitle.getTitleWithTitleEnum(app, "10"));
        assertEquals("检测出错，请重试", EsLivingTitle.getTitleWithTitleEnum(app, "15"));

        manager.verifyInit(1, EsTitleLanguage.JP);
        assertEquals("まばたきしてください", EsLivingTitle.getTitleWithTitleEnum(app, "10"));
    }

    @Test
    public void logLinesAreKeptTaggedWithTheTokenOnlyWhileUploadIsOn() throws Exception {
        File log = new File(app.getFilesDir(), "living_detection.log");

        // With upload off, starting a detection must leave no log file behind.
        manager.setUploadLogFlag(false);
        new EsLivingDetectionManager(app).startLivingDetect("token-off", new Phone().callback);
        assertFalse(log.exists());

        manager.setUploadLogFlag(true);
        // With upload on, the expected line carries the token in the bracketed business-id slot
        // that LogManager writes.
        manager.startLivingDetect("token-on", new Phone().callback);
        String lines = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        assertTrue(lines, lines.contains("[token-on] FaceAuthActivity startFaceAuthActivity"));
        assertFalse(lines.contains("token-off"));
        // Turned off again because LogManager keeps the flag in a static field, which later tests
        // in the same process would see.
        manager.setUploadLogFlag(false);
    }

    @Test
    public void noVideoForDataWithoutARecording() {
        // The data is valid Base64 of plain text, so only the lack of a recording can make the
        // result null.
        String data = Base64.encodeToString("no recording".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        assertNull(manager.getLivingDetectVideo(data));
    }
}
