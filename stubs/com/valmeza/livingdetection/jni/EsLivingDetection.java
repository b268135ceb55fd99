/*
 * Stand-in for the native liveness engine. The real EsLivingDetection is the Java face of a
 * native (.so) library that cannot be had here; this plain Java class takes its place so that the
 * library's own code runs. It checks no real face: each decimal digit of the detection type is one
 * step (1 blink, 2 shake head, 3 nod, 4 open mouth), a step completes after a few preview frames,
 * and the frames seen are kept as the recording of the detection.
 */
package com.valmeza.livingdetection.jni;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Base64;

import com.valmeza.livingdetection.device.ByteUtils;
import com.valmeza.livingdetection.device.HashUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;

public class EsLivingDetection {

    /** Frames it takes to complete one step. */
    private static final int FRAMES_PER_STEP = 3;
    /** Answer when a step that is not the last one completes. */
    private static final int NEXT_STEP = -98;

    private static volatile boolean ready = false;
    private static Context context;
    /** Prompt number (title_N) of each step, or null while no type is set up. */
    private static int[] steps;
    private static int currentStep;
    private static int stepFrames;
    private static ByteArrayOutputStream recording = new ByteArrayOutputStream();

    public static void init() {
        ready = true;
    }

    /**
     * Sets up the detection type: process 100 when every decimal digit of type is a known step.
     */
    public static synchronized LDTResult verifyInit(Context context, int type) {
        EsLivingDetection.context = context;
        steps = null;
        String digits = String.valueOf(type);
        int[] prompts = new int[digits.length()];
        for (int i = 0; i < digits.length(); i++) {
            int step = digits.charAt(i) - '0';
            if (step < 1 || step > 4) {
                return new LDTResult(-1, "不支持的活体检测类型: " + type, "");
            }
            prompts[i] = 9 + step;
        }
        steps = prompts;
        restart();
        return new LDTResult(100, "初始化成功", "");
    }

    /**
     * Takes one preview frame and answers the progress of the detection.
     */
    public static synchronized LDTResult detectFrame(Bitmap frame) {
        if (!ready || steps == null) {
            return new LDTResult(0, "活体检测引擎未初始化", "");
        }
        frame.compress(Bitmap.CompressFormat.JPEG, 80, recording);
        stepFrames++;
        if (stepFrames < FRAMES_PER_STEP) {
            int seen = currentStep * FRAMES_PER_STEP + stepFrames;
            int progress = Math.max(1, 100 * seen / (steps.length * FRAMES_PER_STEP));
            return new LDTResult(progress, "title_" + steps[currentStep], "");
        }
        if (currentStep < steps.length - 1) {
            currentStep++;
            stepFrames = 0;
            return new LDTResult(NEXT_STEP, "title_" + steps[currentStep], "");
        }
        try {
            byte[] video = recording.toByteArray();
            String data = Base64.encodeToString(HashUtils.digest("SHA-256", video), Base64.NO_WRAP);
            String name = ByteUtils.toHexString(HashUtils.digest(HashUtils.HashAlgorithm.MD5.getAlgorithm(),
                    Base64.decode(data, Base64.DEFAULT))) + ".es";
            File dir = context.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
            try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
                out.write(video);
            }
            return new LDTResult(100, "检测完成", data);
        } catch (IOException | NoSuchAlgorithmException e) {
            return new LDTResult(0, "保存录像失败: " + e.getMessage(), "");
        } finally {
            restart();
        }
    }

    private static void restart() {
        currentStep = 0;
        stepFrames = 0;
        recording = new ByteArrayOutputStream();
    }
}
