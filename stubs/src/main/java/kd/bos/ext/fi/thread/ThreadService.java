/*
 * Plain stand-in of the host platform, written so that the plug-ins run here: one shared pool of
 * daemon threads runs every task.
 */
package kd.bos.ext.fi.thread;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class ThreadService {
    private static final ExecutorService POOL = Executors.newFixedThreadPool(4, task -> {
        Thread thread = new Thread(task, "pmgt-task");
        thread.setDaemon(true);
        return thread;
    });

    public static <T> Future<T> submit(Callable<T> task, TaskType taskType) {
        return POOL.submit(task);
    }
}
