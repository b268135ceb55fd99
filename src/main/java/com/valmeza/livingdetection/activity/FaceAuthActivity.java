/*
 * Runs a face liveness check screen: a static launcher stores the detection type and the result
 * callback, then onCreate styles the views and waits for the first layout pass. That pass sizes a
 * round camera preview, asks for camera and storage permissions if they are missing, and opens the
 * camera through CameraHelper. Status results from the camera listener drive the progress ring,
 * the status text and the step bar until a failure, timeout or success is sent to the callback.
 * The isCheck flag, shared by onStatus, onStop and close, keeps onStatus and onStop from reporting
 * again after a result, and close stops the camera and finishes the activity one second later.
 */
package com.valmeza.livingdetection.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.hardware.camera2.CameraDevice;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Size;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.valmeza.livingdetection.EsLivingDetectionManager;
import com.valmeza.livingdetection.bean.EsLivingDetectResult;
import com.valmeza.livingdetection.bean.EsLivingTitle;
import com.valmeza.livingdetection.bean.LivingViewStyle;
import com.valmeza.livingdetection.biz.EsLivingDetectCallback;
import com.valmeza.livingdetection.camera.CameraHelper;
import com.valmeza.livingdetection.camera.CameraListener;
import com.valmeza.livingdetection.constants.EsLivingDetectErrorCode;
import com.valmeza.livingdetection.jni.LDTResult;
import com.valmeza.livingdetection.util.AppExecutors;
import com.valmeza.livingdetection.util.MyLog;
import com.valmeza.livingdetection.widget.BreadcrumbsView;
import com.valmeza.livingdetection.widget.CircularProgressView;
import com.valmeza.livingdetection.widget.RoundTextureView;
import com.zenletra.esfaceauth.R;

public class FaceAuthActivity extends Activity implements ViewTreeObserver.OnGlobalLayoutListener,CameraListener {


    /**
     * Request code passed to requestPermissions; onRequestPermissionResult ignores answers
     * carrying any other code.
     */
    private static final int ACTION_REQUEST_PERMISSIONS = 1;

    private static final String[] NEEDED_PERMISSIONS = {
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Held in a static field, so every instance shares it and each launch replaces the previous
     * one; every failure, timeout, success and cancel path calls onFinish on it.
     */
    private static EsLivingDetectCallback esLivingDetectCallback;

    //活体类型列表
    private static int sg_livingTypeList;


    private LivingViewStyle livingViewStyle;
    //界面ui
    BreadcrumbsView breadcrumbsView ;
    CircularProgressView m_CircularProgressView;

    private RoundTextureView textureView;
    private LinearLayout linearLayout;
    private ImageView callback_image;
    private TextView textView;
    private LinearLayout livingNavigationBar;
    private ImageButton btn_back;

    private CameraHelper cameraHelper;
    /**
     * Same camera ID string for the availability check and the CameraHelper builder, so both refer
     * to one device.
     */
    private static final String CAMERA_ID = "1";

    // 检测开始时间
    long startTime;

    /**
     * True from initCamera until close or onStop clears it; onStatus and onStop read it so that no
     * result is sent after one has already been reported.
     */
    private boolean isCheck = true;

    int progressAnimTime = 500; // 进度条动画时间

    Bitmap backInversedBipmap = null;

    /**
     * FLAG_ACTIVITY_NEW_TASK lets a non-Activity context, such as an application context, start
     * this screen. The type and callback are written to static fields rather than Intent extras,
     * so onCreate and later callbacks read them from there.
     */
    public static void startFaceAuthActivity(Context context, int livingTypeList,EsLivingDetectCallback callback) {
        MyLog.debug("FaceAuthActivity startFaceAuthActivity");
        Intent intent = new Intent(context, FaceAuthActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        sg_livingTypeList = livingTypeList;
        esLivingDetectCallback = callback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        MyLog.debug("FaceAuthActivity onCreate");

        super.onCreate(savedInstanceState);

        livingViewStyle = EsLivingDetectionManager.LivingViewStyleInstance();
        setContentView(R.layout.activity_face_living_auth);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);

        initView();

    }

    /**
     * A null or empty array counts as granted; otherwise the &= fold makes the result true only
     * when every listed permission is granted, e.g. camera granted but storage denied gives false.
     */
    protected boolean checkPermissions(String[] neededPermissions) {
        MyLog.debug("BaseActivity checkPermissions");
        if (neededPermissions == null || neededPermissions.length == 0) {
            return true;
        }
        boolean allGranted = true;
        for (String neededPermission : neededPermissions) {
            allGranted &= ContextCompat.checkSelfPermission(this, neededPermission) == PackageManager.PERMISSION_GRANTED;
        }
        return allGranted;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        MyLog.debug("BaseActivity onRequestPermissionsResult");
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grantResults array, as when the request is interrupted, counts as refused.
        boolean isAllGranted = grantResults.length > 0;
        for (int grantResult : grantResults) {
            isAllGranted &= (grantResult == PackageManager.PERMISSION_GRANTED);
        }
        // Collapses the per-permission results into one flag, so a single denial among several
        // requests is treated as a refusal of the whole set.
        onRequestPermissionResult(requestCode, isAllGranted);
    }


    private void initView() {
        MyLog.debug("FaceAuthActivity initView");

        linearLayout = findViewById(R.id.linearLayout);
        textureView = findViewById(R.id.texture_preview);
        //在布局结束后才做初始化操作
        textureView.getViewTreeObserver().addOnGlobalLayoutListener(this);

        callback_image = findViewById(R.id.callback_image);
        m_CircularProgressView = findViewById(R.id.m_CircularProgressView);
        livingNavigationBar = findViewById(R.id.LivingNavigationBar);
        textView = findViewById(R.id.tv_face_status);
        btn_back = findViewById(R.id.btn_back);

        textView.getPaint().setFakeBoldText(true);


        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });



        // 修改画面样式
        textView.setTextColor(livingViewStyle.getTextColor());
        textView.setText(R.string.living_title_initializing);

        linearLayout.setBackgroundColor(livingViewStyle.getBackGroundColor());

        btn_back.setBackgroundColor(livingViewStyle.getBackGroundColor());

        //初始化 顶部指引条
        if(sg_livingTypeList >=10 ){
            breadcrumbsView = new BreadcrumbsView(FaceAuthActivity.this,sg_livingTypeList);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setLayoutDirection(LinearLayout.HORIZONTAL);
            params.gravity = Gravity.CENTER;
            breadcrumbsView.setLayoutParams(params);
            livingNavigationBar.addView(breadcrumbsView);
        }

    }



    /**
     * Needs the square size set by onGlobalLayout, since the preview size given to the builder and
     * the progress ring size both read textureView's layout params. Each failure sends
     * ELD_EXCEPTION and closes, so the caller always receives a result.
     */
    void initCamera() {
        MyLog.debug("FaceAuthActivity initCamera");
        try{

            //是否可用前置摄像头
            boolean cameraCanUse = CameraHelper.isCameraCanUse(getApplicationContext(),CAMERA_ID);
            MyLog.debug("cameraCanUse ： " + cameraCanUse);
            if(!cameraCanUse){
                EsLivingDetectResult callResult = new EsLivingDetectResult(EsLivingDetectErrorCode.ELD_EXCEPTION,"前置摄像头不可用","");
                esLivingDetectCallback.onFinish(callResult);
                close();
                return;
            }

            //初始化camera
            cameraHelper = new CameraHelper.Builder()
                    .cameraListener(this)
                    .specificCameraId(CAMERA_ID)
                    .context(getApplicationContext())
                    .previewOn(textureView)
                    .previewViewSize(new Point(textureView.getLayoutParams().width, textureView.getLayoutParams().height))
                    .rotation(getWindowManager().getDefaultDisplay().getRotation())
                    .build();

            MyLog.debug("即将打开摄像头");
            cameraHelper.start();

            // Gives the progress ring the same width and height as the preview so the ring draws
            // around the round preview.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)m_CircularProgressView.getLayoutParams();
            params.width = textureView.getLayoutParams().width;
            params.height = textureView.getLayoutParams().height;
            m_CircularProgressView.setLayoutParams(params);
            // Resets the guard and the timeout clock; OVER_TIME in onStatus is measured from this
            // moment.
            isCheck = true;
            startTime = System.currentTimeMillis();

        }catch (Exception e){
            EsLivingDetectResult callResult = new EsLivingDetectResult(EsLivingDetectErrorCode.ELD_EXCEPTION,"打开摄像头失败: "+ e.getMessage(),"");
            esLivingDetectCallback.onFinish(callResult);
            close();
        }

    }

    /**
     * Only the request made in onGlobalLayout is handled; granting opens the camera, refusing
     * reports ELD_PERMISSION and closes the screen.
     */
    protected void onRequestPermissionResult(int requestCode, boolean isAllGranted) {
        MyLog.debug("FaceAuthActivity onRequestPermissionResult");
        if (requestCode == ACTION_REQUEST_PERMISSIONS) {
            if (isAllGranted) {
                initCamera();
            }else{
                //权限问题
                EsLivingDetectResult callResult = new EsLivingDetectResult(EsLivingDetectErrorCode.ELD_PERMISSION,"申请摄像头权限被拒绝","");

                esLivingDetectCallback.onFinish(callResult);
                close();
            }

        }
    }

    @Override
    public void onGlobalLayout() {

        MyLog.debug("FaceAuthActivity onGlobalLayout");
        //在布局结束后才做初始化操作
        textureView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        ViewGroup.LayoutParams params = textureView.getLayoutParams();
        // Makes the preview a square three quarters of its shorter side, e.g. a 1080 by 1600 view
        // becomes 810 by 810.
        params.width = Math.min(textureView.getWidth(), textureView.getHeight()) * 3 / 4;
        params.height = params.width;
        textureView.setLayoutParams(params);
        textureView.turnRound();

        if (!checkPermissions(NEEDED_PERMISSIONS)) {
            ActivityCompat.requestPermissions(FaceAuthActivity.this, NEEDED_PERMISSIONS, ACTION_REQUEST_PERMISSIONS);
        } else {
            initCamera();
        }

    }

    @Override
    public void onCameraOpened(CameraDevice camera, String cameraId, final Size previewSize, final int displayOrientation, boolean isMirror) {
        MyLog.debug("FaceAuthActivity onCameraOpened");

        // Posted to the UI thread because it changes view layout params.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ViewGroup.LayoutParams params = textureView.getLayoutParams();
                // Keeps the preview's aspect ratio: with width 810 and a 1280 by 720 preview,
                // orientation 0 or 180 gives height 810 * 720 / 1280 = 455 (integer division),
                // while 90 or 270 swaps the sides and gives 810 * 1280 / 720 = 1440.
                if (displayOrientation % 180 == 0) {
                    params.height = params.width * previewSize.getHeight() / previewSize.getWidth();
                } else {
                    params.height = params.width * previewSize.getWidth() / previewSize.getHeight();
                }
                textureView.setLayoutParams(params);

                // 近景效果图片位置布局设置
                DisplayMetrics dm = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(dm);
                int width = dm.widthPixels;
                int height = dm.heightPixels / 4;

                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, height);
                layoutParams.gravity = Gravity.BOTTOM;

                // 预览窗口设置边框
                int textureViewWidth = Math.min(textureView.getWidth(), textureView.getHeight());
                // The corner radius is half the smaller current side, which makes the rounded
                // preview a circle.
                int radius = textureViewWidth / 2;
                textureView.setRadius(radius);
                textureView.turnRound();
            }

        });
    }


    @Override
    public void onStatus(final LDTResult ldtResult) {

        // isCheck is cleared by close and onStop so no further callback fires once a result has
        // been reported; the posted runnable checks it again.
        if(!isCheck){
            return;
        }

        // This negative value advances the step bar before the general check below drops every
        // negative status.
        if(ldtResult.process == -98){
            breadcrumbsView.nextStep();
        }

        if(ldtResult.process < 0){
            return;
        }

        // The callback and the view updates run on the main thread through AppExecutors; isCheck
        // is read both before posting and inside the runnable.
        AppExecutors.getInstance().mainThread().execute(new Runnable() {
            @Override
            public void run() {
                // Several answers can be queued before the first result's close runs.
                if(!isCheck){
                    return;
                }

                EsLivingDetectResult callResult = new EsLivingDetectResult();
                // Order of checks matters: a zero process is reported as an exception first, then
                // the timeout is tested before success, so a status of 100 that arrives 31000 ms
                // after startTime is reported as ELD_TIMEOUT, not success. The timeout is checked
                // only when a non-negative status arrives.
                if(ldtResult.process == 0){
                    callResult.initWithCode(EsLivingDetectErrorCode.ELD_EXCEPTION,ldtResult.msg,"");
                    esLivingDetectCallback.onFinish(callResult);
                    close();
                }else if((System.currentTimeMillis() - startTime > OVER_TIME)){
                    callResult.initWithCode(EsLivingDetectErrorCode.ELD_TIMEOUT,"检测超时, 超时时间为："+ OVER_TIME,"");
                    esLivingDetectCallback.onFinish(callResult);
                    close();
                }else if(ldtResult.process >= 100){
                    m_CircularProgressView.setProgress(100,progressAnimTime);
                    textView.setText(R.string.living_title_living_success);
                    callResult.initWithCode(EsLivingDetectErrorCode.ELD_SUCCESS,"前端活体检测完成",ldtResult.data);
                    callResult.setToken(EsLivingDetectionManager._token);
                    esLivingDetectCallback.onFinish(callResult);

                    close();
                }else{
                    m_CircularProgressView.setProgress(ldtResult.process,progressAnimTime);
                    // Messages prefixed with "title_" are turned into display text by cutting at
                    // the first underscore, e.g. "title_face_left" passes "face_left" to
                    // EsLivingTitle; any other message is shown as it is.
                    if(ldtResult.msg.startsWith("title_")){
                        String titleEnum = ldtResult.msg.substring(ldtResult.msg.indexOf("_")+1);
                        String title = EsLivingTitle.getTitleWithTitleEnum(FaceAuthActivity.this,titleEnum);
                        textView.setText(title);
                    }else{
                        textView.setText(ldtResult.msg);
                    }
                }

            }
        });


    }

    @Override
    public void onCameraError(Exception e) {
        // Unlike onStatus, this path does not read isCheck before reporting.
        e.printStackTrace();
        MyLog.debug("FaceAuthActivity onCameraError:"+e.getMessage());
        // The error is reported once, then the screen closes like after any other result.
        EsLivingDetectResult callResult = new EsLivingDetectResult(EsLivingDetectErrorCode.ELD_EXCEPTION,e.getMessage(),"");
        esLivingDetectCallback.onFinish(callResult);
        close();
    }

    @Override
    public void onCameraClosed() {
    }

    @Override
    public void onPreview(Bitmap bitmap) {
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {

    }




    /**
     * Clears isCheck first so queued status runnables and the onStop triggered by finishing report
     * nothing more. The Handler is tied to the calling thread's Looper, and the one-second delay
     * keeps the final status text and progress on screen before finish.
     */
    private void close(){
        isCheck = false;
        // 关摄像头
        if (cameraHelper != null) {
            cameraHelper.stop();
        }

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 1000L);
    }

    /**
     * Timeout in milliseconds, compared with the time elapsed since startTime.
     */
    long OVER_TIME = 30000L; // 活体检测过程中,　如果超过该时间返回超时

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Sends a cancel only while detection is still running, e.g. when the back button calls
        // finish before any result; after close has run isCheck is false and no second result is
        // sent.
        if(isCheck) {
            EsLivingDetectResult callResult = new EsLivingDetectResult(EsLivingDetectErrorCode.ELD_CANCLE,"用户主动取消","");
            esLivingDetectCallback.onFinish(callResult);
            isCheck = false;
            close();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // On the first resume cameraHelper is still null because the camera is opened only after
        // layout; on later resumes the existing helper is started again.
        if (cameraHelper !=  null) {
            cameraHelper.start();
        }


    }

}
