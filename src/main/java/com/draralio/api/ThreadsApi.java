package com.draralio.api;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadsApi {

    /**
     * A cached pool makes a new thread only when none is idle, and reuses idle threads.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    /**
     * Runs the work on a background thread.
     */
    public static void run(Runnable runnable) {
        executor.execute(runnable);
    }
}
