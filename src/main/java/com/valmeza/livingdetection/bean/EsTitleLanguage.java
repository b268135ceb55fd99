/*
 * Lists two language choices, JP and CN, with no behaviour attached.
 */
package com.valmeza.livingdetection.bean;

public enum EsTitleLanguage {
    JP,
    CN,
}
