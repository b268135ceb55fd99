/*
 * Wraps a native liveness-detection library for the host app. Init starts the native setup on a
 * background executor and returns at once. verifyInit prepares one detection type and switches the
 * app's resource locale. startLivingDetect then opens the face-auth screen with the type that
 * verifyInit stored, so verifyInit should run first. isRunning lets only one detection run per
 * instance, and getLivingDetectVideo later finds the recorded video file from the result data.
 */
package com.valmeza.livingdetection;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Environment;
import android.util.Base64;
import android.util.DisplayMetrics;

import com.valmeza.livingdetection.activity.FaceAuthActivity;
import com.valmeza.livingdetection.bean.EsLivingDetectResult;
import com.valmeza.livingdetection.bean.EsTitleLanguage;
import com.valmeza.livingdetection.bean.LivingViewStyle;
import com.valmeza.livingdetection.biz.EsLivingDetectCallback;
import com.valmeza.livingdetection.constants.EsLivingDetectErrorCode;
import com.valmeza.livingdetection.device.ByteUtils;
import com.valmeza.livingdetection.device.HashUtils;
import com.valmeza.livingdetection.jni.EsLivingDetection;
import com.valmeza.livingdetection.jni.LDTResult;
import com.valmeza.livingdetection.util.AppExecutors;
import com.valmeza.livingdetection.util.LogManager;

import java.io.File;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public class EsLivingDetectionManager {

    private boolean isRunning = false;
    private Context context = null;

    /**
     * Used by startLivingDetect if verifyInit was never called on this instance.
     */
    private int sg_currentLivingType = 2;

    /**
     * Static, so each startLivingDetect call on any instance overwrites it, including calls that
     * are then rejected.
     */
    public static String _token;

    public static void Init() {

        AppExecutors.getInstance().networkIO().execute(new Runnable() {
            @Override
            public void run() {
                EsLivingDetection.init();
            }
        });
    }

    private static LivingViewStyle livingViewStyleInstance;

    /**
     * The shared LivingViewStyle.Instance(), so a style set through either call reaches the screen.
     */
    public static LivingViewStyle LivingViewStyleInstance() {
        if (null == livingViewStyleInstance) {
            livingViewStyleInstance = LivingViewStyle.Instance();
        }
        return livingViewStyleInstance;
    }

    public EsLivingDetectionManager(Context context) {
        this.context = context;
    }

    /**
     * 设置是否上传日志
     *
     * @param b true-上传，false-不上传
     */
    public void setUploadLogFlag(boolean b) {
        LogManager.init(context, b);
    }

    /**
     * 初始化数据
     * @param type   需要进行的活体检测类型
     * @param titleLang 界面语言
     * @return  初始化结果及错误状态
     */
    public EsLivingDetectResult verifyInit(int type, EsTitleLanguage titleLang) {
        EsLivingDetectResult result = new EsLivingDetectResult();
        LDTResult ldtResult = EsLivingDetection.verifyInit(context, type);
        // The type is kept even when native init fails, so a later start still uses it.
        sg_currentLivingType = type;
        // A process value of 100 counts as success and any other value as failure. msg and data
        // are passed through unchanged in both cases.
        if (ldtResult.process == 100) {
            result.initWithCode(EsLivingDetectErrorCode.ELD_SUCCESS, ldtResult.msg, ldtResult.data);
        } else {
            result.initWithCode(EsLivingDetectErrorCode.ELD_FAILED, ldtResult.msg, ldtResult.data);
        }

        //切换应用语言
        Resources resources = context.getResources();//获得res资源对象
        Configuration config = resources.getConfiguration();//获得设置对象
        DisplayMetrics dm = resources.getDisplayMetrics();//获得屏幕参数：主要是分辨率，像素等。
        // Any language other than CN or JP, including null, falls to the device default locale.
        if (titleLang == EsTitleLanguage.CN) {
            config.locale = Locale.SIMPLIFIED_CHINESE;
        } else if (titleLang == EsTitleLanguage.JP) {
            config.locale = Locale.JAPANESE;
        } else {
            config.locale = Locale.getDefault();
        }
        resources.updateConfiguration(config, dm);
        return result;
    }

    /**
     * 初始化数据，界面语言默认为中文
     * @param type   需要进行的活体检测类型
     * @return  初始化结果及错误状态
     */
    public EsLivingDetectResult verifyInit(int type) {
        return verifyInit(type, EsTitleLanguage.CN);
    }


    /**
     * 开始活体检测
     *
     * @param callback 结果回调
     */
    public void startLivingDetect(String token, EsLivingDetectCallback callback) {
        _token = token;
        LogManager.setBusinessId(token);
        // A call made while a detection is active gets an immediate failure callback. Note that
        // _token and the log business id were already replaced above.
        if (isRunning) {
            callback.onFinish(new EsLivingDetectResult(EsLivingDetectErrorCode.ELD_FAILED, "活体检测正在执行", ""));
            return;
        }
        isRunning = true;
        FaceAuthActivity.startFaceAuthActivity(context, sg_currentLivingType, new EsLivingDetectCallback() {
            @Override
            public void onFinish(EsLivingDetectResult result) {
                callback.onFinish(result);
                // The flag is cleared only after the caller's callback returns, so starting again
                // from inside that callback is still rejected.
                isRunning = false;
            }
        });
    }

    /**
     * 以传入的Base64数据的MD5为文件名查找视频文件，改名为mp4后返回其路径
     * @return mp4文件路径，文件不存在时返回null
     */
    public String getLivingDetectVideo(String data) {
        String videoPath = null;
        try {
            // The file name is the hex MD5 of the Base64-decoded bytes plus ".es". Invalid Base64
            // makes decode throw, and this catch does not handle it.
            String esFileName = ByteUtils.toHexString(HashUtils.digest(HashUtils.HashAlgorithm.MD5.getAlgorithm(),
                    Base64.decode(data, Base64.DEFAULT))) + ".es";

            String path = context.getExternalFilesDir(Environment.DIRECTORY_MOVIES).getPath() + "/" + esFileName;

            File esMp4File = new File(path);

            if (esMp4File.exists()) {
                // Drops the last two characters ("es") and appends "mp4", so "ab12.es" becomes
                // "ab12.mp4".
                File mp4 = new File(path.substring(0, path.length() - 2) + "mp4");
                esMp4File.renameTo(mp4);
                videoPath = mp4.getPath();
            }
        } catch (NoSuchAlgorithmException e) {
            // If MD5 is unavailable, the method falls through and returns null.
            e.printStackTrace();
        }

        return videoPath;
    }

}
