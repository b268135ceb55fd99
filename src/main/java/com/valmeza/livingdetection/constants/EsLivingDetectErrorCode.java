package com.valmeza.livingdetection.constants;

/**
 * Result codes of a living detection, as handed to EsLivingDetectCallback.
 */
public enum EsLivingDetectErrorCode {
    // 成功
    ELD_SUCCESS,
    // 失败
    ELD_FAILED,
    // 异常（引擎或摄像头）
    ELD_EXCEPTION,
    // 权限被拒绝
    ELD_PERMISSION,
    // 超时
    ELD_TIMEOUT,
    // 用户取消
    ELD_CANCLE,
}
