/*
 * Receives the outcome of a living detection from the library.
 */
package com.valmeza.livingdetection.biz;

import com.valmeza.livingdetection.bean.EsLivingDetectResult;

/**
 * 活体检测结果回调
 */
public interface EsLivingDetectCallback {

    void onFinish(EsLivingDetectResult result);
}
