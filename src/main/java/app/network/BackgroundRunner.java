package app.network;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Holds the work to do when the member's session expires: run(task) keeps a task (sign-in and
 * sign-up keep the logout), run() with no task runs the kept tasks off the UI thread once, and
 * cancelAll() drops them, as on a logout.
 */
public class BackgroundRunner {
    private static final List<Callable<?>> tasks = new ArrayList<>();
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static synchronized void run(Callable<?> task) {
        tasks.add(task);
    }

    public static synchronized void cancelAll() {
        tasks.clear();
    }

    public static synchronized void run() {
        for (Callable<?> task : tasks) {
            executor.submit(task);
        }
        tasks.clear();
    }
}
