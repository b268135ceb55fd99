/*
 * Turns a numeric status code, passed as a string from "0" to "14", into prompt text looked up in
 * the app's string resources, falling back to an error prompt for anything else.
 */
package com.valmeza.livingdetection.bean;

import android.content.Context;

import com.zenletra.esfaceauth.R;

public class EsLivingTitle {

    /**
     * The title must not be null, because a switch on a null String throws NullPointerException.
     */
    public static String getTitleWithTitleEnum(Context context, String title) {
        // This error prompt is the fallback, so any unmatched code such as "15", "01" or " 1"
        // returns it.
        int stringId = R.string.living_title_error;
        switch (title) {
            case "0":
                stringId = R.string.living_title_initializing;
                break;
            case "1":
                stringId = R.string.living_title_stay;
                break;
            case "2":
                stringId = R.string.living_title_no_face;
                break;
            case "3":
                stringId = R.string.living_title_much_face;
                break;
            case "4":
                stringId = R.string.living_title_more_light;
                break;
            case "5":
                stringId = R.string.living_title_less_light;
                break;
            case "6":
                stringId = R.string.living_title_face_screen;
                break;
            case "7":
                stringId = R.string.living_title_detecting;
                break;
            case "8":
                stringId = R.string.living_title_close_screen;
                break;
            case "9":
                stringId = R.string.living_title_faraway_screen;
                break;
            case "10":
                stringId = R.string.living_title_blink;
                break;
            case "11":
                stringId = R.string.living_title_shake_head;
                break;
            case "12":
                stringId = R.string.living_title_nod;
                break;
            case "13":
                stringId = R.string.living_title_open_mouse;
                break;
            case "14":
                stringId = R.string.living_title_living_success;
                break;
            default:
                break;
        }
        // The text comes from the given Context's resources, so it follows that Context's resource
        // configuration, such as its locale.
        return context.getResources().getString(stringId);

    }

}
