package com.valmeza.livingdetection.bean;

import com.valmeza.livingdetection.constants.EsLivingDetectErrorCode;

/**
 * Result of verifyInit and of a living detection: code, message, the engine's data and, on
 * success, the token that the detection was started with.
 */
public class EsLivingDetectResult {

    private EsLivingDetectErrorCode code;
    private String msg;
    private String data;
    private String token;

    public EsLivingDetectResult() {
    }

    public EsLivingDetectResult(EsLivingDetectErrorCode code, String msg, String data) {
        initWithCode(code, msg, data);
    }

    /**
     * Sets code, msg and data together; the token is left as it was, so a reused result keeps any
     * earlier token.
     */
    public void initWithCode(EsLivingDetectErrorCode code, String msg, String data) {
        this.code = code;
        this.msg = msg;
        this.data = data;
    }

    /**
     * Kept apart from initWithCode; getToken returns null until this is called.
     */
    public void setToken(String token) {
        this.token = token;
    }

    public EsLivingDetectErrorCode getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public String getData() {
        return data;
    }

    public String getToken() {
        return token;
    }
}
