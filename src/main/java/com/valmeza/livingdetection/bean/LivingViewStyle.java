/*
 * Holds one shared set of colours and a stroke width, starting from fixed defaults. Callers reach
 * it through Instance() and chain setters that take "#rgb" or "#rrggbb" hex strings. They read the
 * values back from the getters as packed colour ints. A setter given a string that fails the
 * pattern leaves the previous value untouched. The state lives in a single static object, so a
 * change made by one caller is seen by every later reader.
 */
package com.valmeza.livingdetection.bean;

import android.graphics.Color;

import java.util.regex.Pattern;

public class LivingViewStyle {


    /**
     * This is the only shared object, created on the first Instance() call.
     */
    private static LivingViewStyle   instance;

    // 渐变色起始色值
    int progressStaGradient = Color.parseColor("#1781b5");

    // 渐变色结束色值
    int progressEndGradient = Color.parseColor("#66a9c9");
    // 用户未播放部分进度条颜色
    int progressBgColor     = Color.parseColor("#DDDDDD");
    // 背景色
    int backGroundColor     = Color.parseColor("#FFFFFF");
    // 标题颜色
    int textColor           = Color.parseColor("#222222");
    // 播放进度色
    int progressColor       = Color.parseColor("#0000FF");
    // 播放进度底色宽度
    int circleBackWidth     = 5;


    /**
     * Builds the instance on the first call and returns that same object on every later call.
     */
    public static LivingViewStyle Instance() {
        if (instance == null) {
            instance = new LivingViewStyle();
        }
        return instance;
    }

    public int getCircleBackWidth() {
        return circleBackWidth;
    }

    public int getProgressBgColor() {
        return progressBgColor;
    }

    public int getProgressStaGradient() {
        return progressStaGradient;
    }

    public int getProgressEndGradient() {
        return progressEndGradient;
    }

    public int getBackGroundColor() {
        return backGroundColor;
    }

    public int getTextColor() {
        return textColor;
    }

    public int getProgressColor() {
        return progressColor;
    }

    /**
     * Each colour setter returns this for chaining and keeps the old value when the string does
     * not match, so a bad input fails silently.
     */
    public  LivingViewStyle setProgressEndGradient(String progressEndGradient) {
        if (checkColorLegal(progressEndGradient)) {
            this.progressEndGradient = parseColor(progressEndGradient);
        }
        return this;
    }

    public  LivingViewStyle setProgressStaGradient(String progressStaGradient) {
        if (checkColorLegal(progressStaGradient)) {
            this.progressStaGradient = parseColor(progressStaGradient);
        }
        return this;
    }

    public  LivingViewStyle setProgressBgColor(String progressBgColor) {
        if (checkColorLegal(progressBgColor)) {
            this.progressBgColor = parseColor(progressBgColor);
        }
       return this;
    }

    public  LivingViewStyle setBackGroundColor(String backGroundColor) {
        if (checkColorLegal(backGroundColor)) {
            this.backGroundColor = parseColor(backGroundColor);
        }
        return this;
    }

    public  LivingViewStyle setTextColor(String textColor) {
        if (checkColorLegal(textColor)) {
            this.textColor = parseColor(textColor);
        }
        return this;
    }

    public  LivingViewStyle setProgressColor(String progressColor) {
        if (checkColorLegal(progressColor)) {
            this.progressColor = parseColor(progressColor);
        }
        return this;
    }

    /**
     * The width is stored unchecked, so zero or negative values pass through.
     */
    public  LivingViewStyle setCircleBackWidth(int circleBackWidth) {
        this.circleBackWidth = circleBackWidth;
        return this;
    }

    /**
     * Color.parseColor takes only six or eight digits, so the short form "#abc" is first widened
     * to "#aabbcc".
     */
    private static int parseColor(String color) {
        // Length 4 can only be "#" plus three hex digits, since the pattern check ran first. For
        // example, "#1a2" becomes "#11aa22".
        if (color.length() == 4) {
            color = "#" + color.charAt(1) + color.charAt(1) + color.charAt(2) + color.charAt(2) + color.charAt(3) + color.charAt(3);
        }
        return Color.parseColor(color);
    }

    private boolean checkColorLegal(String color) {
        // Only "#" followed by exactly three or six hex digits passes, so eight-digit forms with
        // alpha, such as "#801781b5", are rejected. A null string throws NullPointerException
        // inside the matcher rather than being ignored.
        String regex = "^#(([0-9a-fA-F]{6})|([0-9a-fA-F]{3}))$";
        return Pattern.matches(regex, color);
    }
}
