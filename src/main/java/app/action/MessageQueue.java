package app.action;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * One static ConcurrentLinkedQueue is shared by every caller, so any thread may enqueue without
 * locking. Nothing reads it, so only the latest messages are kept.
 */
public abstract class MessageQueue {
    private static final int MAX_MESSAGES = 100;
    private static final Queue queue = new ConcurrentLinkedQueue();

    public static void enqueue(String action) {
        queue.add(action);
        while (queue.size() > MAX_MESSAGES) {
            queue.poll();
        }
    }
}
