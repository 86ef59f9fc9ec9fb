package app.action;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * One static ConcurrentLinkedQueue is shared by every caller, so any thread may enqueue without
 * locking.
 */
public abstract class MessageQueue {
    private static final Queue queue = new ConcurrentLinkedQueue();

    public static void enqueue(String action) {
        queue.add(action);
    }
}
