package app.network;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs tasks off the UI thread. run() with no task drops the tasks not yet done, as on a
 * session that has to start over.
 */
public class BackgroundRunner {
    private static ExecutorService executor = Executors.newSingleThreadExecutor();

    public static synchronized void run(Callable<?> task) {
        executor.submit(task);
    }

    public static synchronized void cancelAll() {
        executor.shutdownNow();
        executor = Executors.newSingleThreadExecutor();
    }

    public static void run() {
        cancelAll();
    }
}
