package com.melvero.common.event;

/** A task that runs once when its event happens. */
public interface EventTask {
    void onEvent();
}
