package com.melvero.common.event;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Named events with one-shot tasks. An event that has happened stays happened until it is
 * cleared: a task added after it runs at once, unless it is added with runIfHappened false,
 * in which case it waits for the event's next execution. A task that one of the event's own
 * tasks adds while they run (a task registering itself again) also waits for the next one.
 * Clearing an event also drops the tasks still waiting for it.
 */
public final class EventManager {
    private static final Map<String, List<EventTask>> tasks = new HashMap<>();
    private static final Set<String> happened = new HashSet<>();
    /** The events whose tasks this thread is running. */
    private static final ThreadLocal<Set<String>> running = ThreadLocal.withInitial(HashSet::new);

    private EventManager() {
    }

    public static void addEventTask(String event, EventTask task) {
        addEventTask(event, task, true);
    }

    public static void addEventTask(String event, EventTask task, Boolean runIfHappened) {
        synchronized (tasks) {
            if (!(runIfHappened && happened.contains(event)) || running.get().contains(event)) {
                List<EventTask> list = tasks.get(event);
                if (list == null) {
                    list = new ArrayList<>();
                    tasks.put(event, list);
                }
                list.add(task);
                return;
            }
        }
        task.onEvent();
    }

    public static void executeEvent(String event) {
        List<EventTask> list;
        synchronized (tasks) {
            happened.add(event);
            list = tasks.remove(event);
        }
        boolean outer = running.get().add(event);
        try {
            if (list != null) {
                for (EventTask task : list) {
                    task.onEvent();
                }
            }
        } finally {
            if (outer) {
                running.get().remove(event);
            }
        }
    }

    public static void clearEvent(String event) {
        synchronized (tasks) {
            happened.remove(event);
            tasks.remove(event);
        }
    }
}
