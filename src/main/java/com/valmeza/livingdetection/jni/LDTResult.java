package com.valmeza.livingdetection.jni;

/**
 * One answer of the liveness engine: process is the progress (100 done, 0 failed, negative for
 * events such as -98, next step), msg a message or a "title_N" prompt, data the engine's result.
 */
public class LDTResult {

    public int process;
    public String msg;
    public String data;

    /**
     * Fields are public and mutable and are stored as given, nulls included.
     */
    public LDTResult(int process, String msg, String data) {
        this.process = process;
        this.msg = msg;
        this.data = data;
    }
}
