/*
 * Holds one process-wide pair of executors: a pool of three threads for background work, and one
 * that runs tasks on the main looper.
 */
package com.valmeza.livingdetection.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Shared executors: networkIO for slow work off the calling thread, mainThread for the UI.
 */
public class AppExecutors {

    private static AppExecutors instance;

    private final Executor networkIO = Executors.newFixedThreadPool(3);
    private final Executor mainThread = new MainThreadExecutor();

    /**
     * Created lazily under the class lock, so concurrent first calls still share one instance.
     */
    public static synchronized AppExecutors getInstance() {
        if (instance == null) {
            instance = new AppExecutors();
        }
        return instance;
    }

    public Executor networkIO() {
        return networkIO;
    }

    public Executor mainThread() {
        return mainThread;
    }

    private static class MainThreadExecutor implements Executor {
        private final Handler mainThreadHandler = new Handler(Looper.getMainLooper());

        @Override
        public void execute(Runnable command) {
            // post queues the command even when called on the main thread, so it runs later and
            // never inline.
            mainThreadHandler.post(command);
        }
    }
}
