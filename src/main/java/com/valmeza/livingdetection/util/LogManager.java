package com.valmeza.livingdetection.util;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Keeps the library's log lines for upload: while upload is on, each MyLog line is appended to
 * a file in the app's files dir, tagged with the current business id.
 */
public class LogManager {

    static final String LOG_FILE_NAME = "living_detection.log";

    private static boolean upload = false;
    private static File logFile;
    /**
     * Empty until setBusinessId, so earlier lines carry "[]".
     */
    private static String businessId = "";

    /**
     * Nothing is written before init. The file stays across runs and is appended to, not
     * truncated.
     */
    public static synchronized void init(Context context, boolean upload) {
        LogManager.upload = upload;
        logFile = new File(context.getFilesDir(), LOG_FILE_NAME);
    }

    public static synchronized void setBusinessId(String businessId) {
        LogManager.businessId = businessId;
    }

    /**
     * Opens and closes the file for each line; synchronized keeps lines whole. An IOException only
     * prints a trace and never reaches the logging caller.
     */
    static synchronized void write(String line) {
        if (!upload || logFile == null) {
            return;
        }
        try (FileWriter writer = new FileWriter(logFile, true)) {
            writer.write(System.currentTimeMillis() + " [" + businessId + "] " + line + "\n");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
