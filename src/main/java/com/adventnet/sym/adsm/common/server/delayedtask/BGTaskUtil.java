package com.adventnet.sym.adsm.common.server.delayedtask;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** The background queue: one worker thread runs the queued tasks in the order they were queued. */
public class BGTaskUtil {

    private static final ExecutorService QUEUE = Executors.newSingleThreadExecutor(task -> {
        Thread worker = new Thread(task, "BGTaskQueue");
        // As a daemon, the worker does not keep the JVM alive. Tasks still queued at exit never
        // run.
        worker.setDaemon(true);
        return worker;
    });

    public static void addToQueue(DelayedTask task) {
        QUEUE.execute(task);
    }

    /** Waits until every task queued so far has run. */
    public static void waitForQueuedTasks() throws Exception {
        // The empty task runs after every earlier one because the single worker keeps queue order.
        QUEUE.submit(() -> { }).get();
    }
}
